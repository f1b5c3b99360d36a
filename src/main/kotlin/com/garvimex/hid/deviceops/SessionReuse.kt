/*
 * Decides whether channels already parsed into earlier DeviceData can stand in for reading a
 * session from flash again. The lookup accepts them only for the same device type and host serial,
 * and only when their shape fits the session.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

object SessionReuse {

    /**
     * For example, with 2 expected channels and measuresCount 100, arrays of 100 and 80 pass,
     * while an empty array fails. When channelsNumber is 0, exactly one channel is expected.
     */
    fun channelsMatchSession(deviceAdjust: DeviceAdjust, info: SessionInfo, channels: List<DoubleArray>): Boolean {
        if (channels.isEmpty()) return false
        val measuresCount = info.measuresCount.toInt()
        if (measuresCount <= 0) return false
        val expectedChannels = deviceAdjust.deviceType.channelsNumber
        if (expectedChannels == 0) {
            if (channels.size != 1) return false
        } else {
            if (channels.size != expectedChannels) return false
        }
        return channels.all { ch -> ch.size > 0 && ch.size <= measuresCount }
    }

    /**
     * Подставить данные из кэша того же SN прибора.
     */
    fun reusableSessionChannelsFrom(
        prior: DeviceData?,
        hostSessionDataDeviceSerial: Int?,
        deviceSerial: Int,
        deviceAdjust: DeviceAdjust,
        info: SessionInfo
    ): List<DoubleArray>? {
        // Any mismatch returns null, which makes the caller read that session from flash.
        if (prior == null || !prior.hasData) return null
        if (prior.deviceType != deviceAdjust.deviceType) return null
        val host = hostSessionDataDeviceSerial ?: return null
        if (host != deviceSerial) return null
        val channels = prior.data[info] ?: return null
        if (!channelsMatchSession(deviceAdjust, info, channels)) return null
        return channels
    }
}
