/*
 * Gathers the ECL and USB-host state flows behind one object and routes load, save and cache
 * checks to the Ecl*Ops helpers. The derived flows are built once in scope at construction. The
 * environment, by contrast, is fetched from envProvider on every call, so each operation uses
 * whatever callbacks are current at that moment. clearOfflineDevice resets only the EclFileOps
 * state.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.SessionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import java.io.File

class EclManagerFacade(
    private val eclOps: EclFileOps,
    private val usbHostState: UsbHostStateOps,
    private val core: DeviceCoreState,
    private val scope: CoroutineScope,
    private val sessionCatalog: () -> List<SessionInfo>,
    private val envProvider: () -> EclManagerFacadeEnvironment,
) {
    val devicePresentationRevision: StateFlow<Long> = core.devicePresentationRevision

    /**
     * Derived in scope from the connected device, the file-loaded device and the presentation
     * revision; how one is chosen is decided by DeviceUiStateFlows.
     */
    val uiDevice: StateFlow<Device?> =
        DeviceUiStateFlows.uiDevice(
            scope = scope,
            connected = core.connectedDevice,
            offline = eclOps.offlineDevice,
            presentationRevision = core.devicePresentationRevision,
        )

    val isOfflineFromEclFile: StateFlow<Boolean> =
        DeviceUiStateFlows.isOfflineFromEclFile(
            scope = scope,
            connected = core.connectedDevice,
            offline = eclOps.offlineDevice,
        )

    val offlineDevice: StateFlow<Device?>
        get() = eclOps.offlineDevice

    val offlineEclFileName: StateFlow<String?>
        get() = eclOps.offlineEclFileName

    val usbHidPaths: StateFlow<List<String>>
        get() = usbHostState.usbHidPaths

    val usbPathSerialHints: StateFlow<Map<String, String>>
        get() = usbHostState.usbPathSerialHints

    val activeUsbHidPath: StateFlow<String?>
        get() = usbHostState.activeUsbHidPath

    /**
     * Overload that takes both of its flows from an OnlineManagerFacade.
     */
    fun onlineMonitoringActiveForActiveDevice(online: OnlineManagerFacade): StateFlow<Boolean> =
        onlineMonitoringActiveForActiveDevice(
            monitoringEnabled = online.onlineMonitoringEnabled,
            ownerHidPath = online.onlineMonitoringOwnerHidPath,
        )

    fun onlineMonitoringActiveForActiveDevice(
        monitoringEnabled: StateFlow<Boolean>,
        ownerHidPath: StateFlow<String?>,
    ): StateFlow<Boolean> = usbHostState.onlineMonitoringActiveForActiveDevice(scope, monitoringEnabled, ownerHidPath)

    fun usbPathDisplayLabel(path: String): String = usbHostState.displayLabel(path)

    /**
     * EclLoadOps only logs failures, so the caller has nothing to check.
     */
    fun loadEclConfig(file: File) {
        val env = envProvider()
        EclLoadOps.loadFromFile(env.eclLoadEnv, file)
    }

    fun isFullSessionDataCached(): Boolean {
        val env = envProvider()
        return FullSessionCacheOps.isFullSessionDataCached(
            deviceConnected = env.currentDevice() != null,
            data = env.currentData(),
            catalog = sessionCatalog(),
        )
    }

    /**
     * Launches the work in scope and returns immediately; the outcome arrives only through
     * onResult.
     */
    fun saveEclConfigWhenReady(
        file: File,
        onResult: (Boolean, String) -> Unit,
    ) {
        val env = envProvider()
        EclSaveWhenReadyLaunchRunner.launch(scope, env.eclSaveWhenReadyLaunchEnv, file, onResult)
    }

    /**
     * Runs on the calling thread and returns false when no device resolves or when the write
     * throws.
     */
    fun saveEclConfig(file: File): Boolean {
        val env = envProvider()
        return EclSaveOps.saveConfig(env.eclSaveEnv, file)
    }

    fun clearOfflineDevice() {
        eclOps.clearOffline()
    }
}
