/*
 * Reads one pair of 4-byte address words, start and end, from a table of 8-byte pairs in a 32-bit
 * ELF file, using the header's byte order.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32AddressRange extends ElfAddressRange
{
    public Elf32AddressRange(ElfReader reader, ElfHeader header, long offset, int n) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        
        // Entry n sits n * 8 bytes past offset. For example, offset 256 and n 3 give 280, so start
        // is read at 280 and end at 284.
        long addrOffset = offset + n * 8;
        
        start = reader.readInt(buffer, addrOffset);
        end = reader.readInt(buffer, addrOffset + 4);
    }
    
}
