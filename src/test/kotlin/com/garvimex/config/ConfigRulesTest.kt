/*
 * Checks DeviceConfig's byte layout and DeviceHazardCodec's rules without a logger, and that a
 * LoggerTemplate comes back whole after a save and load. rhtBlock makes an 81-byte block with byte
 * 0 set to 81. The layout test sets fields, serializes with toWritablePayload, inspects raw
 * offsets and parses the result again.
 */
package com.garvimex.config

import com.garvimex.StoragePaths
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.disableHazardLower
import com.garvimex.hid.Checksum
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The config block as written (RHT with hazard, 81 bytes) and the hazard codes the Device screen's cards rest on. */
class ConfigRulesTest {
    private fun rhtBlock() = DeviceConfig(ByteArray(81).also { it[0] = 81 })

    @Test
    fun `config block layout, name limit and CRC`() {
        val cfg = rhtBlock()
        cfg.name = "Склад №1 холодильная камера"
        // 0x1_0005 is 65541, which needs 17 bits: the low 16 give 5 at offset 5, and bit 16
        // becomes 1 in the word at 50.
        cfg.period = 0x1_0005
        cfg.isBlinking = true
        // 0x0C is read back as both hazardTriggeredLo and hazardTriggeredHi.
        cfg.hazardFlags = 0x0C
        cfg.hazardLvlLo2 = 4550
        val out = cfg.toWritablePayload(81)
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(81, out[0].toInt())
        // Period: low 16 bits at 5, bit 16 in the fdef word at 50; fcfg at 54 carries blink in bit 0.
        assertEquals(5, bb.getShort(5).toInt())
        assertEquals(1, bb.getInt(50))
        // 0x0D is the blink bit, 0x01, together with the hazard flags 0x0C, so both share byte 54.
        assertEquals(0x0D, out[54].toInt())
        assertEquals(4550, bb.getShort(59).toInt())
        // The name keeps 19 cp1251 bytes and a NUL, as the card's field limit does.
        assertEquals(0, out[44].toInt())
        assertEquals("Склад №1 холодильна", DeviceConfig.clampToDeviceNameLimit(cfg.name))
        // Fletcher-16 over the first 79 bytes, stored little-endian in bytes 79 and 80.
        assertEquals(Checksum.fletcher16UsbLegacy(out, 79), (out[79].toInt() and 0xFF) or ((out[80].toInt() and 0xFF) shl 8))

        val back = DeviceConfig(out)
        assertEquals("Склад №1 холодильна" to 0x1_0005, back.name to back.period)
        assertTrue(back.isBlinking && back.hazardTriggeredLo && back.hazardTriggeredHi)
    }

    @Test
    fun `a bound switched off gets its type's code, and RHT stays on while its humidity half is set`() {
        // Each type has its own "off" code for the lower limit, and the hold time drops to 0.
        for ((type, off) in listOf(DeviceType.ECLERK_M_RHT to 32768, DeviceType.ECLERK_M_2PT to 0, DeviceType.ECLERK_M_T to 7024)) {
            val cfg = rhtBlock()
            cfg.hazardLvlLo = 100
            cfg.hazardTimeLo = 3
            cfg.disableHazardLower(type)
            assertEquals(off to 0, cfg.hazardLvlLo to cfg.hazardTimeLo, "$type")
            assertFalse(DeviceHazardCodec.hazardLowerEnabled(cfg, type))
            assertEquals("", DeviceHazardCodec.hazardMainDisplayValue(cfg, type, lower = true))
        }
        val rht = rhtBlock()
        // On RHT the temperature half is switched off, but a set humidity limit keeps the lower
        // bound enabled.
        rht.disableHazardLower(DeviceType.ECLERK_M_RHT)
        rht.hazardLvlLo2 = DeviceHazardCodec.encodeHazardRhValue(45.5)
        assertTrue(DeviceHazardCodec.hazardLowerEnabled(rht, DeviceType.ECLERK_M_RHT))
        // T codes: 12-bit two's complement at 1/16 °C with bit 12 set for negatives; hold time rounds up to periods.
        assertEquals(0x1FF0, DeviceHazardCodec.encodeHazardMainValue(DeviceType.ECLERK_M_T, -1.0))
        assertEquals(-1.0, DeviceHazardCodec.decodeHazardMainValue(DeviceType.ECLERK_M_T, 0x1FF0))
        // 12 bits hold at most +127.9375 °C: a higher limit stays there instead of turning negative.
        assertEquals(127.9375, DeviceHazardCodec.decodeHazardMainValue(DeviceType.ECLERK_M_K, DeviceHazardCodec.encodeHazardMainValue(DeviceType.ECLERK_M_K, 200.0)))
        // 125 s at a 60 s period is 2.08 periods, rounded up to 3.
        assertEquals(3, DeviceHazardCodec.secondsToHazardTicks(125, 60))
    }

    @Test
    fun `a saved template's name comes back whole`() {
        // Templates are saved under a temporary root, and the override is cleared in finally so
        // other tests use the normal paths.
        StoragePaths.setTestRootOverride(Files.createTempDirectory("tpl").toString())
        try {
            // The name mixes a comma, a backslash, quotes and braces with Cyrillic, all of which
            // must survive the save format.
            val name = "Склад 1, \\камера \"Б\" {2}"
            assertEquals(name, LoggerTemplate.load(LoggerTemplate.save(LoggerTemplate(name = name, period = 30)))!!.name)
        } finally {
            StoragePaths.setTestRootOverride(null)
        }
    }
}
