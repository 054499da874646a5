/*
 * Builds a UART text frame: a fixed prefix, then command, sendval and serialNumber as four letters
 * each, ending with "Y".
 */
package com.pelvevan.linc.core.uart

data class LincUartMessage(val serialNumber:Int, val command:Int, val sendval:Int) {
    fun toUartMessage(): String {
        return ("XHPOJCGJ${charAdjustedString(command)}" +
               "${charAdjustedString(sendval)}${charAdjustedString(serialNumber)}Y")
    }
}

internal fun charAdjustedString(i:Int): String {
    // Negative ints give eight digits; for example, 26 gives "001A", which maps to "AABK".
    return String.format("%04X", i).map { c ->
        //shift hex digits 0-9 to A-J and A-F to K-P
        if (c.toInt() > 57) c + 10 else c + 17
    }.joinToString("")
}
