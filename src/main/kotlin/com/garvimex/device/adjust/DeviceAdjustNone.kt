/*
 * Base adapter that keeps every default conversion, wraps the calibration bytes for little-endian
 * reads by subclasses, and logs which adapter was built.
 */
package com.garvimex.device.adjust

import com.garvimex.device.DeviceType
import com.garvimex.logging.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class DeviceAdjustNone(
    final override val deviceType: DeviceType,
    bytes: ByteArray,
) : DeviceAdjust {

    protected val byteBuffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    init {
        AppLogger.debug("Adjust", "${this::class.simpleName} for: ${deviceType.title}")
    }
}
