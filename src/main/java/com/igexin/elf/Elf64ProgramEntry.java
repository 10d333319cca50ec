/*
 * Reads the fields of one 64-bit ELF program header entry that the rest of the code uses: type,
 * file offset, virtual address and memory size.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64ProgramEntry extends ElfProgramEntry
{
    public Elf64ProgramEntry(ElfReader reader, ElfHeader header, long n) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        
        // For example, a table at offset 64 with 56-byte entries puts entry 1 at 120.
        long pos = header.programHeaderOffset + n * header.programHeaderEntrySize;
        
        type = reader.readInt(buffer, pos);
        // In the 64-bit layout p_flags sits at 4, right after the type, so the 8-byte p_offset
        // starts at 8.
        offset = reader.readLong(buffer, pos + 8);
        virtualAddress = reader.readLong(buffer, pos + 16);
        // p_memsz is at 40, after p_paddr at 24 and p_filesz at 32, which are not read.
        memorySize = reader.readLong(buffer, pos + 40);
    }
}
