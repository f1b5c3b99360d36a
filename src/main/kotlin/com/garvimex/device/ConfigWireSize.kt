/*
 * Picks the HID file-control parameter block size from device type and flags; the delay-block
 * check runs first, so it yields 69 even when hazard is supported.
 */
package com.garvimex.device

/** Размер блока параметров управления файлом в HID-обмене, байт. */
fun hidFileCtrlParamWireBytes(type: DeviceType, flags: DeviceFlags): Int = when {
    flags.usesDelayParameterBlock(type) -> 69
    (type == DeviceType.ECLERK_M_T || type == DeviceType.ECLERK_M_2PT || type == DeviceType.ECLERK_M_P) &&
        flags.supportHazard -> 77
    type == DeviceType.ECLERK_M_RHT && flags.supportHazard -> 81
    else -> 69
}
