package com.igexin.elf;

/**
 * One section header; only sh_info is read.
 */
public abstract class ElfSectionEntry
{
    public long info;
}
