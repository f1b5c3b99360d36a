/*
 * Asks the instrument for its session list, passing true to getSessions.
 */
package com.garvimex

import com.garvimex.device.DeviceGateway

fun refreshSessions(manager: DeviceGateway) {
    manager.instrument.getSessions(true)
}
