/*
 * Big-endian helpers: u16 and u32 read unsigned values, while put16 writes only an Int's low 16
 * bits.
 */
package dev.melbetia.vpn

fun u16(b: ByteArray, i: Int): Int =
    ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

fun u32(b: ByteArray, i: Int): Long =
    (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()

fun put16(b: ByteArray, i: Int, v: Int) {
    b[i] = (v shr 8).toByte()
    b[i + 1] = v.toByte()
}
