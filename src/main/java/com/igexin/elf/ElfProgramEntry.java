package com.igexin.elf;

/**
 * One program header: p_type, p_offset, p_vaddr and p_memsz.
 */
public abstract class ElfProgramEntry
{
    public long type;
    public long offset;
    public long virtualAddress;
    public long memorySize;
}
