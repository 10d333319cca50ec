/*
 * Parses the 32-bit ELF file header at the fixed byte offsets the ELF standard gives for that
 * class, in the byte order chosen by the caller. It keeps the reader so its factory methods can
 * build 32-bit address ranges, program entries and section entries. Those objects read from the
 * same source and take their byte order and table offsets from this header.
 */
package com.igexin.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Header extends ElfHeader
{
    
    /**
     * Shared with every entry built by the factory methods below, so they all read the same file.
     */
    private final ElfReader reader;
    
    public Elf32Header(boolean bigEndian, ElfReader reader) throws IOException
    {
        this.bigEndian = bigEndian;
        this.reader = reader;
        ByteBuffer wordBuffer = ByteBuffer.allocate(4);
        wordBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // e_type follows the 16-byte e_ident block.
        type = reader.readShort(wordBuffer, 16);
        // In the 32-bit layout, e_phoff and e_shoff are 4-byte offsets at 28 and 32, after the
        // 4-byte e_entry at 24.
        programHeaderOffset = reader.readInt(wordBuffer, 28);
        sectionHeaderOffset = reader.readInt(wordBuffer, 32);
        // e_flags and e_ehsize at 36 to 41 are skipped. The 2-byte e_phentsize, e_phnum,
        // e_shentsize and e_shnum follow at 42 to 48, then e_shstrndx at 50.
        programHeaderEntrySize = reader.readShort(wordBuffer, 42);
        programHeaderCount = reader.readShort(wordBuffer, 44);
        sectionHeaderEntrySize = reader.readShort(wordBuffer, 46);
        sectionHeaderCount = reader.readShort(wordBuffer, 48);
        sectionNameIndex = reader.readShort(wordBuffer, 50);
    }
    
    @Override
    public ElfAddressRange getAddressRange(long offset, int n) throws IOException
    {
        return new Elf32AddressRange(reader, this, offset, n);
    }
    
    @Override
    public ElfProgramEntry getProgramEntry(long n) throws IOException
    {
        return new Elf32ProgramEntry(reader, this, n);
    }
    
    @Override
    public ElfSectionEntry getSectionEntry(int n) throws IOException
    {
        return new Elf32SectionEntry(reader, this, n);
    }
    
}
