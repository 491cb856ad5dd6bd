/*
 * Builds an ESC/POS byte job line by line in memory. Every text method goes through wrap and
 * ascii, so lines never exceed the width and hold only printable ASCII; raw writes each line with
 * a newline. bold brackets a block with style-on and style-off commands. bytes() appends the feed
 * and cut each time it is called, so it is called once, after all content.
 */
package com.pos.core.printing

import java.io.ByteArrayOutputStream

/**
 * An ESC/POS job being written: lines of at most [columns] printable ASCII characters in the printer's normal
 * font (thermal printers have no Devanagari or ₹ glyphs), with bold and double-height runs, ended by a feed and cut.
 */
internal class Ticket(val columns: Int) {
    /**
     * The job starts with ESC @, the ESC/POS initialise command, so no style is left over from an
     * earlier job.
     */
    private val out = ByteArrayOutputStream().apply { write(byteArrayOf(ESC, '@'.code.toByte())) }

    /** [text] wrapped at word boundaries to the line width. */
    fun line(text: String = "") = wrap(text, columns).forEach(::raw)

    /**
     * The left padding is half the spare width, rounded down: 10 characters on 32 columns get 11
     * spaces.
     */
    fun center(text: String) = wrap(text, columns).forEach { raw(" ".repeat((columns - it.length) / 2) + it) }

    /** [left] and [right] on one line, [right] flush right; a long [left] wraps above it. */
    fun pair(left: String, right: String) {
        val r = ascii(right)
        // Keeps at least one space between the sides; the width is at least 1, so a very wide
        // right side still lets the loop in wrap progress.
        val parts = wrap(left, (columns - r.length - 1).coerceAtLeast(1))
        parts.dropLast(1).forEach(::raw)
        // The right side pads to fill the line: "Subtotal" and "150.00" on 32 columns give 8 + 24
        // characters. trimEnd drops the padding when the right side is empty.
        raw((parts.last() + r.padStart(columns - parts.last().length)).trimEnd())
    }

    fun rule(c: Char = '-') = raw(c.toString().repeat(columns))

    /** Runs [block] in bold, double height when [tall]. */
    fun bold(tall: Boolean = false, block: Ticket.() -> Unit) {
        cmd(ESC, 'E'.code.toByte(), 1)
        if (tall) cmd(GS, '!'.code.toByte(), 0x01)
        block()
        // Height is reset before bold, so the block leaves normal text behind.
        if (tall) cmd(GS, '!'.code.toByte(), 0)
        cmd(ESC, 'E'.code.toByte(), 0)
    }

    /** Pulses the cash drawer on the printer's drawer port (pin 2, 50 ms on, 500 ms off). */
    fun kickDrawer() = cmd(ESC, 'p'.code.toByte(), 0, 25, 250.toByte())

    /** The job: feeds past the cutter and cuts. */
    fun bytes(): ByteArray {
        cmd(ESC, 'd'.code.toByte(), 4)
        cmd(GS, 'V'.code.toByte(), 1)
        return out.toByteArray()
    }

    private fun raw(text: String) {
        out.write(ascii(text).toByteArray(Charsets.US_ASCII))
        out.write('\n'.code)
    }

    private fun cmd(vararg b: Byte) = out.write(b)

    companion object {
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D

        /** What the printer's font can show: ₹ as "Rs", × as x, other characters outside printable ASCII as "?". */
        fun ascii(text: String): String = buildString {
            for (ch in text) when {
                ch == '₹' -> append("Rs")
                ch == '×' -> append('x')
                ch == '–' || ch == '—' -> append('-')
                ch == '\t' -> append(' ')
                ch == '\r' -> Unit
                ch in ' '..'~' -> append(ch)
                else -> append('?')
            }
        }

        /** [text] cut into lines of at most [width], at a space where it can; spacing inside a line is kept. */
        fun wrap(text: String, width: Int): List<String> = text.split('\n').flatMap { para ->
            val lines = mutableListOf<String>()
            var rest = ascii(para).trimEnd()
            while (rest.length > width) {
                // Cuts at the last space at or before width, unless that leaves a blank start;
                // otherwise it hard-cuts at width. "hello big world" at width 10 cuts at index 9,
                // giving "hello big" and "world".
                val cut = rest.lastIndexOf(' ', width).takeIf { it > 0 && rest.substring(0, it).isNotBlank() } ?: width
                lines += rest.substring(0, cut).trimEnd()
                rest = rest.substring(cut).trimStart()
            }
            // An empty paragraph still gives one empty line.
            lines + rest
        }

        /** Paise as rupees with two decimals, e.g. -1.05. */
        fun money(paise: Long): String = (if (paise < 0) "-" else "") + "${Math.abs(paise) / 100}." +
            (Math.abs(paise) % 100).toString().padStart(2, '0')
    }
}
