/*
 * Checks the three calibration-block builders on byte arrays alone, with no logger involved. Each
 * builder takes a block as read plus the user's values and returns the block to write. The result
 * is parsed back through DeviceAdjustPT or DeviceAdjustK, or read at raw offsets, and then checked
 * with LegacyAdjustVerify's CRC test for its device type.
 */
package com.garvimex.calibration

import com.garvimex.build2PtBlock
import com.garvimex.buildKBlock
import com.garvimex.buildPBlock
import com.garvimex.device.DeviceType
import com.garvimex.device.LegacyAdjustVerify
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustPT
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CalibrationBlocksTest {
    @Test
    fun `2PT block takes the user offsets and slopes, keeps the read block and seals it as the logger checks`() {
        // Byte 0 is set to 38, the array's size, and the rest stays zero, so only the builder's
        // writes and its seal can differ.
        val block0 = ByteArray(38).also { it[0] = 38 }
        val out = build2PtBlock(block0, 1.5f, 1.01f, -0.5f, 0.99f)
        // udata gives the four values back in the order they were passed, which shows each one
        // landed where the parser reads it.
        assertEquals(listOf(1.5f, 1.01f, -0.5f, 0.99f), DeviceAdjustPT(DeviceType.ECLERK_M_2PT, out).udata)
        assertTrue(LegacyAdjustVerify.calibrBlockCrcOk(DeviceType.ECLERK_M_2PT, out))
        // The input is compared with a freshly built equal array, so the builder must have
        // returned a new array and left the read block untouched.
        assertContentEquals(ByteArray(38).also { it[0] = 38 }, block0)
    }

    @Test
    fun `K block is sized 30 with offset in D4 and incline in D5`() {
        val out = buildKBlock(ByteArray(30), 0.25f, 1.02f)
        val k = DeviceAdjustK(DeviceType.ECLERK_M_K, out)
        // data holds the parsed floats, and only slots 4 and 5 are compared.
        assertEquals(listOf(0.25f, 1.02f), k.data.subList(4, 6))
        assertTrue(LegacyAdjustVerify.calibrBlockCrcOk(DeviceType.ECLERK_M_K, out))
    }

    @Test
    fun `P block cuts the texts to their cp1251 width and stores the ranges`() {
        // The name is longer than its field; cp1251 stores one byte per Cyrillic letter, so it is
        // cut to 15 characters.
        val out = buildPBlock(ByteArray(79), "Давление избыточное", "бар", 0f, 16f, 0.5f, 4.5f)
        val cp1251 = Charset.forName("cp1251")
        // Name field: bytes 2 to 16.
        assertEquals("Давление избыто", String(out, 2, 15, cp1251))
        // Unit field: bytes 17 to 26; the three letters are followed by seven NULs, so the builder
        // pads with zeros.
        assertEquals("бар\u0000\u0000\u0000\u0000\u0000\u0000\u0000", String(out, 17, 10, cp1251))
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        // Four little-endian floats at 61, 65, 69 and 73, in the order they were passed.
        assertEquals(listOf(0f, 16f, 0.5f, 4.5f), List(4) { bb.getFloat(61 + 4 * it) })
        assertTrue(LegacyAdjustVerify.calibrBlockCrcOk(DeviceType.ECLERK_M_P, out))
    }
}
