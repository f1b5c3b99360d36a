/*
 * Assembles one device-facing object in which all shared device state lives in a single
 * DeviceCoreState. The properties below only read from or write to that state, so the gateway view
 * and the internal ops always see the same values. Each public facade is built over its ops object
 * plus a lambda that produces its environment, and that environment is produced each time the
 * facade invokes the lambda, not when the lambda is created. Callbacks from DeviceServiceDelegate
 * are forwarded to the instrument or legacy facade. Initializers run top to bottom, so a facade
 * may only use members declared above it.
 */
package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.deviceops.ConfigPublicFacade
import com.garvimex.hid.deviceops.ConfigWriteOps
import com.garvimex.hid.deviceops.DeviceCoreState
import com.garvimex.hid.deviceops.DeviceHidBridgeDelegate
import com.garvimex.hid.deviceops.DeviceInstrumentFacade
import com.garvimex.hid.deviceops.EclFileOps
import com.garvimex.hid.deviceops.EclManagerFacade
import com.garvimex.hid.deviceops.HazardDeviceOps
import com.garvimex.hid.deviceops.HazardManagerFacade
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.hid.deviceops.LegacyManagerFacade
import com.garvimex.hid.deviceops.OnlineDeviceOps
import com.garvimex.hid.deviceops.OnlineManagerFacade
import com.garvimex.hid.deviceops.SessionDataCacheOps
import com.garvimex.hid.deviceops.SessionHidReadOps
import com.garvimex.hid.deviceops.SessionLoadOps
import com.garvimex.hid.deviceops.SessionStateFacade
import com.garvimex.hid.deviceops.UsbHostStateOps
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wires the shared device state and the operation facades exposed through [DeviceGateway].
 */
class DeviceManager(
    internal val transport: DeviceTransport = defaultDeviceTransport(),
) : DeviceServiceDelegate, DeviceGateway {

    /**
     * Shared by every facade that takes a scope, so their coroutines run on the Main dispatcher.
     */
    internal val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Single owner of device state; every delegating property below reads and writes this
     * instance.
     */
    internal val core = DeviceCoreState()

    override val devicePresentationRevision: StateFlow<Long> get() = core.devicePresentationRevision

    internal val legacyOps = LegacyDeviceOps()

    /**
     * Readable by any caller, but the internal setter means only this module can replace the
     * device stored in core.
     */
    override var device: Device?
        get() = core.device
        internal set(value) { core.device = value }

    override var data: DeviceData?
        get() = core.data
        internal set(value) { core.data = value }

    /**
     * Returns the same MutableStateFlow instance as dataFlow, mutable only inside the module; the
     * public property narrows it to StateFlow.
     */
    internal val _dataFlow: MutableStateFlow<DeviceData?> get() = core.dataFlow

    override val dataFlow: StateFlow<DeviceData?> get() = core.dataFlow

    var dataBuilder: DeviceData.Builder?
        get() = core.dataBuilder
        internal set(value) { core.dataBuilder = value }

    var isLoading: Boolean
        get() = core.isLoading
        internal set(value) { core.isLoading = value }

    internal val _isLoadingState: MutableStateFlow<Boolean> get() = core.isLoadingState

    override val isLoadingState: StateFlow<Boolean> get() = core.isLoadingState

    internal val _loadingProgress: MutableStateFlow<LoadingProgress> get() = core.loadingProgress

    override val loadingProgress: StateFlow<LoadingProgress> get() = core.loadingProgress

    internal val _lastMeasure: MutableStateFlow<LastMeasure?> get() = core.lastMeasure

    override val lastMeasure: StateFlow<LastMeasure?> get() = core.lastMeasure

    internal val _deviceTime: MutableStateFlow<Instant?> get() = core.deviceTime

    override val deviceTime: StateFlow<Instant?> get() = core.deviceTime

    /**
     * Plain var that delegates to core, with no StateFlow mirroring it.
     */
    internal var hostSessionDataDeviceSerial: Int?
        get() = core.hostSessionDataDeviceSerial
        set(value) { core.hostSessionDataDeviceSerial = value }

    internal val sessionOps = SessionLoadOps()
    override val sessions: SessionStateFacade = SessionStateFacade(sessionOps)
    internal val sessionCacheOps = SessionDataCacheOps()
    internal val sessionHidReadOps = SessionHidReadOps()
    /**
     * The lambda defers building the HID environment until the bridge calls it.
     */
    internal val hid: DeviceHidBridgeDelegate = DeviceHidBridgeDelegate { deviceHidBridgeEnv() }
    /**
     * Held here so the online polling and lifecycle coroutines can be referenced later; null while
     * no job is stored.
     */
    internal var onlinePollingJob: Job? = null
    internal var onlineLifecycleJob: Job? = null
    internal val onlineOps: OnlineDeviceOps = OnlineDeviceOps()
    override val online: OnlineManagerFacade =
        OnlineManagerFacade(scope, onlineOps) { onlineManagerFacadeEnvironment() }
    internal val hazardOps: HazardDeviceOps = HazardDeviceOps()
    /**
     * device and data are passed as lambdas so the facade reads the current core values on each
     * call rather than the values present at construction.
     */
    override val hazard: HazardManagerFacade =
        HazardManagerFacade(
            hazardOps,
            scope,
            { hazardManagerFacadeEnvironment() },
            { device },
            { data },
        )
    internal val configOps: ConfigWriteOps = ConfigWriteOps()
    /**
     * Private, so config is reachable only through instrument, which receives it below.
     */
    private val config: ConfigPublicFacade = ConfigPublicFacade(configOps) { configPublicFacadeEnvironment() }
    internal val eclOps: EclFileOps = EclFileOps()
    internal val usbHostState: UsbHostStateOps = UsbHostStateOps()
    /**
     * Gets core directly, along with a lambda over sessionOps, so session infos are read fresh on
     * each use.
     */
    override val ecl: EclManagerFacade =
        EclManagerFacade(
            eclOps,
            usbHostState,
            core,
            scope,
            { sessionOps.sessionInfosValue },
            { eclManagerFacadeEnvironment() },
        )
    /**
     * Must stay after both ecl and online, because property initializers run in declaration order
     * and either would otherwise still be null here.
     */
    override val onlineMonitoringActiveForActiveDevice: StateFlow<Boolean> =
        ecl.onlineMonitoringActiveForActiveDevice(online)
    override val legacy: LegacyManagerFacade =
        LegacyManagerFacade(scope, legacyOps) { legacyManagerFacadeEnvironment() }
    /**
     * Built last among the facades because it needs hid and config from above.
     */
    override val instrument: DeviceInstrumentFacade =
        DeviceInstrumentFacade(scope, hid, config) { deviceInstrumentFacadeEnvironment() }

    /**
     * Connection and HID-path callbacks go to instrument; only the USB-attach deferral decision
     * goes to legacy.
     */
    override fun didConnectDevice() = instrument.didConnectDevice()

    override fun didDisconnectDevice() = instrument.didDisconnectDevice()

    override fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean = legacy.shouldDeferGetFullInfoAfterUsbAttach()

    override fun usbHidPathsChanged(paths: List<String>) = instrument.usbHidPathsChanged(paths)

    override fun activeHidSwitched() = instrument.activeHidSwitched()

}
