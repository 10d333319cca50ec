/*
 * Checks ElfReader in two ways. First it reads the host's /bin/ls and compares each header field
 * and program entry with the text printed by readelf. Then it reads a 180-byte 32-bit big-endian
 * image built here with known offsets, plus a 64-byte all-zero file that must be rejected. Each
 * reader is opened inside use, so it is closed when the block ends. Program entries, section
 * entries and address ranges are all read through the header object that parseHeader returns.
 */
package com.brivono.palm.elf

import com.igexin.elf.ElfReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ElfExampleTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Reads /bin/ls, prints its header and program entries, and compares them with `readelf -h -l -W`. */
    @Test
    fun readsAnElfFileOfThisMachineAsReadelfDoes() {
        val file = File("/bin/ls")
        ElfReader(file).use { reader ->
            val header = reader.parseHeader()
            println("ELF ${header.javaClass.simpleName} bigEndian=${header.bigEndian} type=${header.type} " +
                "phoff=${header.programHeaderOffset} shoff=${header.sectionHeaderOffset} phentsize=${header.programHeaderEntrySize} " +
                "phnum=${header.programHeaderCount} shentsize=${header.sectionHeaderEntrySize} shnum=${header.sectionHeaderCount} " +
                "shstrndx=${header.sectionNameIndex}")
            // One entry per index from 0 up to the header's count, read in file order so they can
            // be paired with readelf's rows.
            val entries = (0 until header.programHeaderCount).map { header.getProgramEntry(it.toLong()) }
            entries.forEach { println("  type=${it.type} offset=0x%x vaddr=0x%x memsz=0x%x".format(it.offset, it.virtualAddress, it.memorySize)) }

            // Needs readelf on the PATH. Its stderr is merged into the text, so a failure message
            // shows up in the parsed output.
            val out = ProcessBuilder("readelf", "-h", "-l", "-W", file.path).redirectErrorStream(true).start()
                .inputStream.bufferedReader().readText()
            // Takes the first non-space token after "name:" at the start of a line; the !! makes a
            // missing field fail the test.
            fun field(name: String) = Regex("^\\s*" + Regex.escape(name) + ":\\s+(\\S+)", RegexOption.MULTILINE).find(out)!!.groupValues[1]
            assertEquals(if (field("Class") == "ELF64") "Elf64Header" else "Elf32Header", header.javaClass.simpleName)
            assertEquals(out.contains("big endian"), header.bigEndian)
            // readelf's type name is mapped to its number; a name outside the map gives null and
            // fails the comparison.
            assertEquals(mapOf("REL" to 1, "EXEC" to 2, "DYN" to 3, "CORE" to 4)[field("Type")], header.type)
            assertEquals(field("Start of program headers").toLong(), header.programHeaderOffset)
            assertEquals(field("Start of section headers").toLong(), header.sectionHeaderOffset)
            assertEquals(field("Size of program headers").toInt(), header.programHeaderEntrySize)
            assertEquals(field("Number of program headers").toInt(), header.programHeaderCount)
            assertEquals(field("Size of section headers").toInt(), header.sectionHeaderEntrySize)
            assertEquals(field("Number of section headers").toInt(), header.sectionHeaderCount)
            assertEquals(field("Section header string table index").toInt(), header.sectionNameIndex)

            // Only these segment types are compared by number; other readelf type names are
            // skipped at the lookup below.
            val types = mapOf("NULL" to 0L, "LOAD" to 1L, "DYNAMIC" to 2L, "INTERP" to 3L, "NOTE" to 4L, "PHDR" to 6L)
            // Each program header row gives Type, Offset, VirtAddr, PhysAddr, FileSiz and MemSiz.
            // The groups capture type, offset, virtual address and memory size, and skip the
            // physical address and file size.
            val rows = Regex("^\\s+([A-Z_]+)\\s+0x(\\p{XDigit}+)\\s+0x(\\p{XDigit}+)\\s+0x\\p{XDigit}+\\s+0x\\p{XDigit}+\\s+0x(\\p{XDigit}+)",
                RegexOption.MULTILINE).findAll(out).map { it.groupValues }.toList()
            // The counts must match, or zip would quietly drop unmatched entries.
            assertEquals(header.programHeaderCount, rows.size)
            rows.zip(entries).forEach { (row, e) ->
                types[row[1]]?.let { assertEquals(it, e.type) }
                assertEquals(row[2].toLong(16), e.offset)
                assertEquals(row[3].toLong(16), e.virtualAddress)
                assertEquals(row[4].toLong(16), e.memorySize)
            }
        }
    }

    /** A 32-bit big-endian file: header, one DYNAMIC program entry, its two dynamic entries, two section headers. */
    @Test
    fun readsASmall32BitBigEndianFile() {
        // The size ends exactly where section entry 1 ends: 100 + 40 + 40 = 180.
        val b = ByteBuffer.allocate(180).order(ByteOrder.BIG_ENDIAN)
        // The magic, then the ident bytes for 32-bit class and big-endian data, which the
        // bigEndian assert below checks.
        b.put(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 1, 2, 1))
        // The header fields sit at the offsets parseHeader reads, and the asserts below list them
        // back: type 2, program headers at 52, sections at 100, sizes 32 and 40, one program
        // entry, two sections, name index 1.
        b.putShort(16, 2).putShort(18, 8).putInt(20, 1).putInt(24, 0x400000)
        b.putInt(28, 52).putInt(32, 100).putShort(40, 52).putShort(42, 32).putShort(44, 1)
            .putShort(46, 40).putShort(48, 2).putShort(50, 1)
        // The single program entry at offset 52 is DYNAMIC (2) and points at offset 84, with a
        // memory size of 0x10, room for two 8-byte dynamic entries.
        b.putInt(52, 2).putInt(56, 84).putInt(60, 0x80010084.toInt()).putInt(64, 0x80010084.toInt())
            .putInt(68, 16).putInt(72, 0x10)
        // Dynamic entry 0 holds the words 5 and 0x80001234. Entry 1, at 92, is all zero, and
        // getAddressRange returns both words as start and end.
        b.putInt(84, 5).putInt(88, 0x80001234.toInt()).putInt(92, 0).putInt(96, 0)
        // Section entry 1 starts at 100 + 40 = 140, and its info word is 28 bytes in; section 0 is
        // left zero.
        b.putInt(140 + 28, 7)
        val file = tmp.newFile("small.so").apply { writeBytes(b.array()) }

        ElfReader(file).use { reader ->
            val h = reader.parseHeader()
            assertTrue(h.bigEndian)
            assertEquals("[2, 52, 100, 32, 1, 40, 2, 1]", listOf(h.type, h.programHeaderOffset, h.sectionHeaderOffset,
                h.programHeaderEntrySize, h.programHeaderCount, h.sectionHeaderEntrySize, h.sectionHeaderCount, h.sectionNameIndex).toString())
            val p = h.getProgramEntry(0)
            assertEquals(listOf(2L, 84L, 0x80010084L, 0x10L), listOf(p.type, p.offset, p.virtualAddress, p.memorySize))
            val dyn = h.getAddressRange(p.offset, 0)
            assertEquals(5L to 0x80001234L, dyn.start to dyn.end)
            val end = h.getAddressRange(p.offset, 1)
            assertEquals(0L to 0L, end.start to end.end)
            assertEquals(7L, h.getSectionEntry(1).info)
            assertEquals(0L, h.getSectionEntry(0).info)
            // entries past the end of the file
            try {
                // Section 5 would start at 100 + 5 * 40 = 300, past the 180-byte file, so the read
                // must end in EOFException.
                h.getSectionEntry(5); throw AssertionError("read past the end")
            } catch (expected: EOFException) {
            }
        }
        // Zero bytes where the magic belongs, so parseHeader must fail with an IOException whose
        // message mentions the magic.
        val notElf = tmp.newFile("not.elf").apply { writeBytes(ByteArray(64)) }
        try {
            ElfReader(notElf).use { it.parseHeader() }; throw AssertionError("not an ELF file")
        } catch (expected: IOException) {
            assertTrue(expected.message!!.contains("magic"))
        }
    }
}
