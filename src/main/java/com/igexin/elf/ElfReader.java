package com.igexin.elf;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads an ELF file through a FileChannel. Each read fills the given buffer from a file offset and decodes it in
 * the buffer's byte order, which the header and entry classes set from the file's e_ident[EI_DATA].
 */
public class ElfReader implements Closeable
{
    private static final long ELF_MAGIC = 0x7F454C46L; // 0x7F 'E' 'L' 'F'
    private static final int ELFCLASS32 = 1;
    private static final int ELFCLASS64 = 2;
    private static final int ELFDATA2LSB = 1;
    private static final int ELFDATA2MSB = 2;
    
    private final FileInputStream input;
    private final FileChannel channel;
    
    public ElfReader(File file) throws IOException
    {
        input = new FileInputStream(file);
        channel = input.getChannel();
    }
    
    /**
     * Checks e_ident (magic, class, data encoding) and returns the 32-bit or 64-bit header.
     */
    public ElfHeader parseHeader() throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        if (readInt(buffer, 0) != ELF_MAGIC)
        {
            throw new IOException("Not an ELF file: bad magic");
        }
        int elfClass = readByte(buffer, 4);
        int data = readByte(buffer, 5);
        if (data != ELFDATA2LSB && data != ELFDATA2MSB)
        {
            throw new IOException("Unknown ELF data encoding: " + data);
        }
        boolean bigEndian = data == ELFDATA2MSB;
        if (elfClass == ELFCLASS32)
        {
            return new Elf32Header(bigEndian, this);
        }
        if (elfClass == ELFCLASS64)
        {
            return new Elf64Header(bigEndian, this);
        }
        throw new IOException("Unknown ELF class: " + elfClass);
    }
    
    /** An unsigned 16-bit value (Elf32_Half / Elf64_Half). */
    int readShort(ByteBuffer buffer, long offset) throws IOException
    {
        fill(buffer, offset, 2);
        return buffer.getShort() & 0xFFFF;
    }
    
    /** An unsigned 32-bit value (Elf32_Word, Elf32_Addr, Elf32_Off, Elf64_Word). */
    long readInt(ByteBuffer buffer, long offset) throws IOException
    {
        fill(buffer, offset, 4);
        return buffer.getInt() & 0xFFFFFFFFL;
    }
    
    /** A 64-bit value (Elf64_Addr, Elf64_Off, Elf64_Xword). */
    long readLong(ByteBuffer buffer, long offset) throws IOException
    {
        fill(buffer, offset, 8);
        return buffer.getLong();
    }
    
    private int readByte(ByteBuffer buffer, long offset) throws IOException
    {
        fill(buffer, offset, 1);
        return buffer.get() & 0xFF;
    }
    
    /** Reads length bytes at offset into the start of buffer and leaves it ready to decode them. */
    private void fill(ByteBuffer buffer, long offset, int length) throws IOException
    {
        buffer.clear();
        buffer.limit(length);
        long position = offset;
        while (buffer.hasRemaining())
        {
            int read = channel.read(buffer, position);
            if (read < 0)
            {
                throw new EOFException("ELF file ends before offset " + (offset + length));
            }
            position += read;
        }
        buffer.flip();
    }
    
    @Override
    public void close() throws IOException
    {
        input.close();
    }
}
