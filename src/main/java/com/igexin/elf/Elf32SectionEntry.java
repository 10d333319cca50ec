/*
 * Reads only the sh_info word of one 32-bit ELF section header entry, located through the header's
 * table offset and entry size.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32SectionEntry extends ElfSectionEntry
{
    public Elf32SectionEntry(ElfReader reader, ElfHeader header, int n) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        
        long pos = header.sectionHeaderOffset + n * header.sectionHeaderEntrySize;
        
        // In the 32-bit layout sh_info is at 28. For example, a table at 1000 with 40-byte entries
        // reads entry 3's value at 1148.
        info = reader.readInt(buffer, pos + 28);
    }
}
