package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.hid.deviceops.ActiveHidSwitchEnvironment
import com.garvimex.hid.deviceops.AdjustWriteEnvironment
import com.garvimex.hid.deviceops.DeviceHidBridgeEnvironment
import com.garvimex.hid.deviceops.DeviceStatusReadEnvironment
import com.garvimex.hid.deviceops.DeviceTimeLaunchEnvironment
import com.garvimex.hid.deviceops.EclSaveEnvironment
import com.garvimex.hid.deviceops.EclSaveWhenReadyLaunchEnvironment
import com.garvimex.hid.deviceops.HostMeasurementCacheEnvironment
import com.garvimex.hid.deviceops.LegacyHidBlockingEnvironment
import com.garvimex.hid.deviceops.LegacyManagerFacadeEnvironment
import com.garvimex.hid.deviceops.OnlineDeviceStatusChangeEnvironment
import com.garvimex.hid.deviceops.OnlineRecordingSyncRunner
import com.garvimex.hid.deviceops.UsbPathStateOps
import com.garvimex.hid.deviceops.UsbTransportEnvironment

/**
 * Each callback resets one piece of host-side measurement state to null, or clears the session
 * cache.
 */
internal fun DeviceManager.hostMeasurementCacheEnv(): HostMeasurementCacheEnvironment = HostMeasurementCacheEnvironment(
    clearData = { data = null },
    clearDataFlow = { _dataFlow.value = null },
    clearDataBuilder = { dataBuilder = null },
    clearSessionCache = { sessionCacheOps.clear() },
    clearHostSessionDataSerial = { hostSessionDataDeviceSerial = null },
    clearLastMeasure = { _lastMeasure.value = null },
)

/**
 * On the JVM the commands go to the connected device. With no device the call is skipped and
 * nothing is stored.
 */
internal fun DeviceManager.legacyHidBlockingEnv(): LegacyHidBlockingEnvironment = LegacyHidBlockingEnvironment(
    getCurrentPlatform = { currentPlatform },
    setAndroidBlockingList = { options -> usbBackend.setBlockingList(options) },
    setJvmBlockingCommands = { commands -> device?.realSetBlockingList(commands) },
)

internal fun DeviceManager.activeHidSwitchEnv(): ActiveHidSwitchEnvironment =
    ActiveHidSwitchEnvironment(
        readActiveHidPath = { DeviceService.activeHidPath },
        setActivePath = usbHostState::setActivePath,
        didConnectDevice = this::didConnectDevice,
        getFullInfo = { instrument.getFullInfo() },
    )

/**
 * Each lambda reads the field when it is called, so a transport or device replaced later is still
 * picked up.
 */
internal fun DeviceManager.deviceHidBridgeEnv(): DeviceHidBridgeEnvironment = DeviceHidBridgeEnvironment(
    transport = { transport },
    getCurrentPlatform = { currentPlatform },
    device = { device },
    dataBuilder = { dataBuilder },
    sessionHidReadOps = { sessionHidReadOps },
    offlineStorageOps = { configOps },
)

/**
 * currentDevice falls back to the offline device when none is connected, so it can be non-null
 * while hasConnectedDevice is false. Code that needs a live device must check hasConnectedDevice.
 */
internal fun DeviceManager.eclSaveEnv(): EclSaveEnvironment =
    EclSaveEnvironment(
        currentDevice = { device ?: eclOps.offlineDeviceValue },
        currentDeviceData = { data },
        hasConnectedDevice = { device != null },
        buildDeviceData = { dev -> eclSaveEnvDeviceData(this, dev) },
        deviceBytes = ::eclSaveEnvDeviceBytes,
        saveWithData = { deviceData -> eclSaveEnvWithData(this, deviceData) },
    )

/**
 * Capture counts as available with either a live or an offline device. hasConnectedDevice stays
 * true only for a live one.
 */
internal fun DeviceManager.eclSaveWhenReadyLaunchEnv(): EclSaveWhenReadyLaunchEnvironment =
    EclSaveWhenReadyLaunchEnvironment(
        isCaptureAvailable = { device != null || eclOps.offlineDeviceValue != null },
        hasConnectedDevice = { device != null },
        saveToFile = { file -> eclSaveWhenReadyFile(this, file) },
        controllerEnv = this::eclSaveWhenReadyEnv,
    )

internal fun DeviceManager.adjustWriteEnv(): AdjustWriteEnvironment =
    AdjustWriteEnvironment(
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        currentDevice = { device },
        sendPayload = { payload -> adjustWritePayload(this, payload) },
        refreshAdjustState = { instrument.refreshAdjustFromDevice() },
    )

/**
 * resetHostTcpPort disconnects the transport and resetUsbBackend reconnects it. The synthetic-path
 * steps do nothing unless the platform is Android.
 */
internal fun DeviceManager.usbTransportEnv(): UsbTransportEnvironment =
    UsbTransportEnvironment(
        resetHostTcpPort = { transport.disconnect() },
        resetUsbBackend = { transport.connect() },
        clearAndroidSyntheticPath = {
            if (currentPlatform == Platform.ANDROID) {
                UsbPathStateOps.clearAndroidSyntheticPath(usbPathStateEnv())
            }
        },
        publishAndroidSyntheticPath = {
            if (currentPlatform == Platform.ANDROID) {
                UsbPathStateOps.publishAndroidSyntheticPath(usbPathStateEnv(), "android-usb://eclerk")
            }
        },
        clearVersionCache = { instrument.resetDevice() },
        didConnectDevice = this::didConnectDevice,
        getFullInfo = { instrument.getFullInfo() },
    )

internal fun DeviceManager.deviceTimeLaunchEnv(): DeviceTimeLaunchEnvironment =
    DeviceTimeLaunchEnvironment(
        currentDevice = { device },
        readEnv = this::deviceTimeReadEnv,
        setDeviceTimeBlocking = { instrument.setDeviceTimeBlocking() },
        setDeviceTime = { force -> deviceTimeLaunchForce(this, force) },
    )

internal fun DeviceManager.deviceStatusReadEnv(): DeviceStatusReadEnvironment =
    DeviceStatusReadEnvironment(
        readStatusPayload = { instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)) },
        parseStatus = ::parseDeviceStatus,
        applyStatus = { status -> deviceStatusRead(this, status) },
    )

/**
 * The sync step builds a fresh environment on each call rather than reusing one.
 */
internal fun DeviceManager.onlineDeviceStatusChangeEnv(): OnlineDeviceStatusChangeEnvironment =
    OnlineDeviceStatusChangeEnvironment(
        ensureOnlineStatusOn = { online.ensureOnlineStatusOn() },
        ensureOnlineStatusOff = { online.ensureOnlineStatusOff() },
        ensureOnlineStatusWait = { online.ensureOnlineStatusWait() },
        syncAfterRecordingStopped = { OnlineRecordingSyncRunner.syncAfterRecordingStopped(onlineRecordingSyncEnv()) },
    )

/**
 * Unlike the other builders, this one builds its six sub-environments immediately, once per call.
 * They are not rebuilt each time they are used.
 */
internal fun DeviceManager.legacyManagerFacadeEnvironment(): LegacyManagerFacadeEnvironment =
    LegacyManagerFacadeEnvironment(
        legacyNonOffDialog = legacyNonOffDialogEnv(),
        safeSessionSaveLaunch = safeSessionSaveLaunchEnv(),
        normalization = legacyNormalizeEnv(),
        normalizationLaunch = legacyNormalizeLaunchEnv(),
        mrYesLaunch = legacyMrYesLaunchEnv(),
        mrYes = legacyMrYesEnv(),
    )
