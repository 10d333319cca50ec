/*
 * Parses the 64-bit ELF file header at the fixed byte offsets the ELF standard gives for that
 * class, in the byte order chosen by the caller. It keeps the reader so its factory methods can
 * build 64-bit address ranges, program entries and section entries. Those objects read from the
 * same source and take their byte order and table offsets from this header.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64Header extends ElfHeader
{
    
    /**
     * Shared with every entry built by the factory methods below, so they all read the same file.
     */
    private final ElfReader reader;
    
    public Elf64Header(boolean bigEndian, ElfReader reader) throws IOException
    {
        this.bigEndian = bigEndian;
        this.reader = reader;
        // Sized to 8 bytes because e_phoff and e_shoff are 8 bytes wide in the 64-bit layout. The
        // same buffer also serves the 2-byte reads.
        ByteBuffer addressBuffer = ByteBuffer.allocate(8);
        addressBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        type = reader.readShort(addressBuffer, 16);
        // The 8-byte e_entry at 24 pushes e_phoff to 32 and e_shoff to 40.
        programHeaderOffset = reader.readLong(addressBuffer, 32);
        sectionHeaderOffset = reader.readLong(addressBuffer, 40);
        // e_flags at 48 and e_ehsize at 52 are skipped. The 2-byte table fields run from 54 to 60,
        // with e_shstrndx at 62.
        programHeaderEntrySize = reader.readShort(addressBuffer, 54);
        programHeaderCount = reader.readShort(addressBuffer, 56);
        sectionHeaderEntrySize = reader.readShort(addressBuffer, 58);
        sectionHeaderCount = reader.readShort(addressBuffer, 60);
        sectionNameIndex = reader.readShort(addressBuffer, 62);
    }
    
    @Override
    public ElfAddressRange getAddressRange(long offset, int n) throws IOException
    {
        return new Elf64AddressRange(reader, this, offset, n);
    }
    
    @Override
    public ElfProgramEntry getProgramEntry(long n) throws IOException
    {
        return new Elf64ProgramEntry(reader, this, n);
    }
    
    @Override
    public ElfSectionEntry getSectionEntry(int n) throws IOException
    {
        return new Elf64SectionEntry(reader, this, n);
    }
    
}
