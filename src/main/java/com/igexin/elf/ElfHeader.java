package com.igexin.elf;

import java.io.IOException;

/**
 * The ELF file header fields this reader uses. Program and section entries are read on demand through the
 * 32-bit or 64-bit subclass.
 */
public abstract class ElfHeader
{
    public boolean bigEndian;
    public int type;
    public long programHeaderOffset;
    public long sectionHeaderOffset;
    public int programHeaderEntrySize;
    public int programHeaderCount;
    public int sectionHeaderEntrySize;
    public int sectionHeaderCount;
    public int sectionNameIndex;
    
    public abstract ElfAddressRange getAddressRange(long offset, int n) throws IOException;
    
    public abstract ElfProgramEntry getProgramEntry(long n) throws IOException;
    
    public abstract ElfSectionEntry getSectionEntry(int n) throws IOException;
}
