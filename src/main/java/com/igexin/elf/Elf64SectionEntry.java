/*
 * Reads only the sh_info word of one 64-bit ELF section header entry, located through the header's
 * table offset and entry size.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64SectionEntry extends ElfSectionEntry
{
    public Elf64SectionEntry(ElfReader reader, ElfHeader header, int n) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        
        long pos = header.sectionHeaderOffset + n * header.sectionHeaderEntrySize;
        
        // sh_info stays 4 bytes wide in the 64-bit layout, hence readInt, at offset 44. For
        // example, a table at 1000 with 64-byte entries reads entry 3's value at 1236.
        info = reader.readInt(buffer, pos + 44);
    }
}
