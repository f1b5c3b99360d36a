/*
 * Builds the HID-facing environments, each one an object of lambdas that reach into
 * DeviceManager's transport, instrument, usbHostState, ecl, online and session helpers when
 * called. Most lambdas read manager fields at call time, so they follow later changes to device,
 * data or transport. Method references such as usbHostState::setActivePath bind the usbHostState
 * instance held when the builder runs. Whether device is null decides several answers: non-null
 * counts as USB connected, and ECL saving can fall back to the offline device. currentPlatform is
 * read on every call, and the Android synthetic path steps are skipped on other platforms.
 */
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
    clearHostSessionDataDeviceSerial = { hostSessionDataDeviceSerial = null },
    clearLastMeasure = { _lastMeasure.value = null },
)

/**
 * The commands go through the instrument to the active device.
 */
internal fun DeviceManager.legacyHidBlockingEnv(): LegacyHidBlockingEnvironment = LegacyHidBlockingEnvironment(
    platform = { currentPlatform },
    perform = { frames -> legacyHidBlockingPerform(this, frames) },
    makeReport = { cmd -> legacyHidBlockingMakeReport(this, cmd) },
)

/**
 * activePathFromService reads DeviceService.activeHidPath on every call, while setActivePath keeps
 * the usbHostState present when this environment was built.
 */
internal fun DeviceManager.activeHidSwitchEnv(): ActiveHidSwitchEnvironment =
    ActiveHidSwitchEnvironment(
        activePathFromService = { DeviceService.activeHidPath },
        setActivePath = usbHostState::setActivePath,
        onConnect = this::didConnectDevice,
        refreshFullInfo = { instrument.getFullInfo() },
    )

/**
 * Each lambda reads the field when it is called, so a transport or device replaced later is still
 * picked up.
 */
internal fun DeviceManager.deviceHidBridgeEnv(): DeviceHidBridgeEnvironment = DeviceHidBridgeEnvironment(
    transport = { transport },
    platform = { currentPlatform },
    currentDevice = { device },
    dataBuilder = { dataBuilder },
    sessionHidReadOps = { sessionHidReadOps },
    configOps = { configOps },
)

/**
 * resolveDevice falls back to the offline device when none is connected, so it can be non-null
 * while isUsbConnected is false. Code that needs a live device must check isUsbConnected.
 */
internal fun DeviceManager.eclSaveEnv(): EclSaveEnvironment =
    EclSaveEnvironment(
        resolveDevice = { device ?: eclOps.offlineDeviceValue },
        currentData = { data },
        isUsbConnected = { device != null },
        readAllDataSnapshot = { dev -> eclSaveReadAllDataSnapshot(this, dev) },
        configPayload = ::eclSaveConfigPayload,
        applyDataSnapshot = { deviceData -> eclSaveApplyDataSnapshot(this, deviceData) },
    )

/**
 * A save target counts as available with either a live or an offline device. isUsbConnected stays
 * true only for a live one.
 */
internal fun DeviceManager.eclSaveWhenReadyLaunchEnv(): EclSaveWhenReadyLaunchEnvironment =
    EclSaveWhenReadyLaunchEnvironment(
        hasSaveTarget = { device != null || eclOps.offlineDeviceValue != null },
        isUsbConnected = { device != null },
        saveEclDirect = { file -> eclSaveWhenReadyLaunchSaveEclDirect(this, file) },
        whenReadyEnv = this::eclSaveWhenReadyEnv,
    )

/**
 * Exposes a gate from instrument.isConfigWriteAllowed, a WRT_ADJUST chunked write through
 * adjustWriteWriteAdjustPayload and a refresh that re-reads adjust data from the device.
 */
internal fun DeviceManager.adjustWriteEnv(): AdjustWriteEnvironment =
    AdjustWriteEnvironment(
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        currentDevice = { device },
        writeAdjustPayload = { payload -> adjustWriteWriteAdjustPayload(this, payload) },
        refreshAdjustFromDevice = { instrument.refreshAdjustFromDevice() },
    )

/**
 * disconnect and connect stop and start the transport. The synthetic-path
 * steps do nothing unless the platform is Android.
 */
internal fun DeviceManager.usbTransportEnv(): UsbTransportEnvironment =
    UsbTransportEnvironment(
        disconnect = { transport.disconnect() },
        connect = { transport.connect() },
        clearAndroidUsbPathState = {
            if (currentPlatform == Platform.ANDROID) {
                // A fresh usbPathStateEnv is built for each clear.
                UsbPathStateOps.clearAndroidSyntheticPath(usbPathStateEnv())
            }
        },
        publishAndroidUsbPathState = {
            if (currentPlatform == Platform.ANDROID) {
                // The path string shown here is published through a newly built usbPathStateEnv.
                UsbPathStateOps.publishAndroidSyntheticPath(usbPathStateEnv(), "android-usb://eclerk")
            }
        },
        resetDevice = { instrument.resetDevice() },
        onConnected = this::didConnectDevice,
        refreshFullInfo = { instrument.getFullInfo() },
    )

/**
 * readEnv refers to deviceTimeReadEnv, so a read environment is made only when the launcher
 * invokes it.
 */
internal fun DeviceManager.deviceTimeLaunchEnv(): DeviceTimeLaunchEnvironment =
    DeviceTimeLaunchEnvironment(
        currentDevice = { device },
        readEnv = this::deviceTimeReadEnv,
        setDeviceTimeBlocking = { instrument.setDeviceTimeBlocking() },
        refreshDeviceTime = { force -> deviceTimeLaunchRefreshDeviceTime(this, force) },
    )

/**
 * The status is fetched with GET_STATUS and parsed, then applied only to the manager's current
 * device and dropped when there is none.
 */
internal fun DeviceManager.deviceStatusReadEnv(): DeviceStatusReadEnvironment =
    DeviceStatusReadEnvironment(
        performGetStatus = { instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)) },
        parseStatus = ::deviceStatusReadParseStatus,
        updateDeviceStatus = { status -> deviceStatusReadUpdateDeviceStatus(this, status) },
    )

/**
 * The sync step builds a fresh environment on each call rather than reusing one.
 */
internal fun DeviceManager.onlineDeviceStatusChangeEnv(): OnlineDeviceStatusChangeEnvironment =
    OnlineDeviceStatusChangeEnvironment(
        ensureOn = { online.ensureOnlineStatusOn() },
        ensureOff = { online.ensureOnlineStatusOff() },
        ensureWait = { online.ensureOnlineStatusWait() },
        syncOnlineAfterRecordingStopped = { OnlineRecordingSyncRunner.syncAfterRecordingStopped(onlineRecordingSyncEnv()) },
    )

/**
 * Unlike the other builders, this one builds its six sub-environments immediately, once per call.
 * They are not rebuilt each time they are used.
 */
internal fun DeviceManager.legacyManagerFacadeEnvironment(): LegacyManagerFacadeEnvironment =
    LegacyManagerFacadeEnvironment(
        legacyNonOffDialogEnv = legacyNonOffDialogEnv(),
        safeSessionSaveLaunchEnv = safeSessionSaveLaunchEnv(),
        legacyNormalizeEnv = legacyNormalizeEnv(),
        legacyNormalizeLaunchEnv = legacyNormalizeLaunchEnv(),
        legacyMrYesLaunchEnv = legacyMrYesLaunchEnv(),
        legacyMrYesEnv = legacyMrYesEnv(),
    )
