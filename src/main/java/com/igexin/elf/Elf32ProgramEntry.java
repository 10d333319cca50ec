/*
 * Reads the fields of one 32-bit ELF program header entry that the rest of the code uses: type,
 * file offset, virtual address and memory size.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32ProgramEntry extends ElfProgramEntry
{
    public Elf32ProgramEntry(ElfReader reader, ElfHeader header, long n) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        
        // For example, a table at offset 52 with 32-byte entries puts entry 2 at 116.
        long pos = header.programHeaderOffset + n * header.programHeaderEntrySize;
        
        type = reader.readInt(buffer, pos);
        offset = reader.readInt(buffer, pos + 4);
        virtualAddress = reader.readInt(buffer, pos + 8);
        // p_memsz is at 20, after p_paddr at 12 and p_filesz at 16, which are not read.
        memorySize = reader.readInt(buffer, pos + 20);
    }
}
