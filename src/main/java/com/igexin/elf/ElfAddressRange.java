package com.igexin.elf;

/**
 * One two-value entry of a table (for the dynamic section: the tag and its value).
 */
public abstract class ElfAddressRange
{
    public long start;
    public long end;
}
