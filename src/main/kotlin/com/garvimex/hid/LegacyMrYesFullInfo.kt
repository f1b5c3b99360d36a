/*
 * Exposes the manager instrument's suspend full-info read as a callable object.
 */
package com.garvimex.hid

class LegacyMrYesFullInfo(private val manager: DeviceManager) {
    suspend operator fun invoke() {
        manager.instrument.getFullInfoSuspend()
    }
}
