/*
 * Reads one pair of 8-byte address words, start and end, from a table of 16-byte pairs in a 64-bit
 * ELF file, using the header's byte order.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64AddressRange extends ElfAddressRange
{
    public Elf64AddressRange(ElfReader reader, ElfHeader header, long offset, int n) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        
        // Entry n sits n * 16 bytes past offset. For example, offset 256 and n 3 give 304, so
        // start is read at 304 and end at 312.
        long addrOffset = offset + n * 16;
        
        start = reader.readLong(buffer, addrOffset);
        end = reader.readLong(buffer, addrOffset + 8);
    }
}
