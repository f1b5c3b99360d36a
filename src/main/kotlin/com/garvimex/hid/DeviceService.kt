/*
 * Gives the application exclusive access to the supported HID instruments, lets it switch between
 * them and exchanges command reports with the selected one. The poll thread and debounced check
 * threads run checkDevices, which compares the attached devices with the open map and closes or
 * opens entries so the two match. It reports the results to the DeviceManager delegate. usbLock
 * guards the open map and the active path, and hidIoMonitor admits one report exchange at a time.
 * start must run before any exchange. On Android none of this starts: start only installs the
 * delegate and performReport throws.
 */
package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.logging.AppLogger
import java.util.concurrent.atomic.AtomicBoolean
import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServices
import org.hid4java.HidServicesListener
import org.hid4java.HidServicesSpecification
import org.hid4java.ScanMode
import org.hid4java.event.HidServicesEvent

/**
 * hid4java-доступ к ЭКОС (VID 0x04D8, PID 0x0204 и 0x003F).
 *
 * Подключения отслеживаются событиями hid4java и периодическим опросом [checkDevices],
 * обмен — [performReport] под [usbLock] через [HidDevice.write]/[HidDevice.read].
 */
class DeviceService private constructor() : HidServicesListener {
    /**
     * Guards openHidByPath and activeHidPath; it is also held for the whole write/read cycle of a
     * report, so closing or opening a device waits for a running exchange to finish.
     */
    private val usbLock = Any()
    /**
     * Open devices keyed by path in opening order; closeHidSlot relies on this order to choose the
     * next active device.
     */
    private val openHidByPath = LinkedHashMap<String, HidDevice>()
    /**
     * Null exactly when no device is open; tryOpenAndRegister and closeHidSlot keep this rule.
     */
    private var activeHidPath: String? = null
    private var delegate: DeviceServiceDelegate? = null
    /**
     * Guards only the replacement of scheduledCheckThread, so two concurrent schedule calls cannot
     * both leave a live timer.
     */
    private val checkScheduleLock = Any()
    private val pollLock = Any()
    @Volatile
    private var scheduledCheckThread: Thread? = null

    @Volatile
    private var pollThread: Thread? = null

    /**
     * Attached paths seen by the last checkDevices pass that did not take the "unchanged"
     * shortcut; null forces the next pass to do full work.
     */
    @Volatile
    private var lastAttachedPathsSnapshot: Set<String>? = null

    companion object {
        private const val VID = 0x04D8
        /**
         * Each attempt writes the report again; with READ_ATTEMPTS a call makes at most 3 × 25 =
         * 75 reads, and with READ_ATTEMPTS_FAST at most 36.
         */
        private const val RETRIES = 3
        private const val READ_ATTEMPTS = 25
        private const val READ_ATTEMPTS_FAST = 12
        private const val CHECK_DEBOUNCE_MS = 200L
        private const val GARVIMEX_POLL_INTERVAL_MS = 2500L

        /** Поддерживаемые PID для ЭКОС. */
        private val SUPPORTED_PIDS = setOf(0x0204, 0x003F)
        /**
         * Outer lock for performReport; it queues callers before they take usbLock, so the time a
         * caller waits in the queue can be logged on its own.
         */
        private val hidIoMonitor = Any()
        /**
         * Matched as lowercase substrings against the lowercased process list, so a hint with a
         * directory part only matches if the listing contains that text.
         */
        private val legacyProcessHints = listOf(
            "eclerkm_reset.exe",
            "eclerk-mix.exe",
            "eclerk_mix.exe",
            "\\eclerkmreset\\eclerkm_reset.exe",
        )
        private val instance = DeviceService()

        /** Защищает от двойного [start]. */
        private val started = AtomicBoolean(false)
        /**
         * Set while a background start thread is pending, so repeated ensureStartedAsync calls
         * launch at most one thread.
         */
        private val startLaunching = AtomicBoolean(false)

        @Volatile
        private var hidServices: HidServices? = null

        /**
         * Creates the shared HidServices at most once: the unsynchronized read of the volatile
         * field serves later calls, and the class lock with a second check keeps two first callers
         * from both creating it.
         */
        private fun services(): HidServices {
            hidServices?.let { return it }
            synchronized(DeviceService::class.java) {
                return hidServices ?: run {
                    val spec = HidServicesSpecification().apply {
                        // Наблюдаем подключение через периодический [checkDevices].
                        scanMode = ScanMode.NO_SCAN
                        isAutoStart = false // запуск — явно в [start]
                        isAutoDataRead = false
                    }
                    HidManager.getHidServices(spec).also { svc ->
                        hidServices = svc
                        AppLogger.info(
                            "HID",
                            "HidServices ScanMode.NO_SCAN + garvimex poll every ${GARVIMEX_POLL_INTERVAL_MS}ms",
                        )
                    }
                }
            }
        }

        val manager = DeviceManager()

        /** Устройство с [VID] и PID из [SUPPORTED_PIDS]. */
        private fun isGarvimexInstrument(dev: HidDevice): Boolean =
            dev.vendorId == VID && dev.productId in SUPPORTED_PIDS

        /**
         * Returns the hid4java path as is; it is the key in openHidByPath and in the attach
         * snapshot, so both must use this same function.
         */
        private fun HidDevice.stablePath(): String = path

        private fun garvimexAttachedDevices(): List<HidDevice> =
            services().attachedHidDevices.filter { isGarvimexInstrument(it) }

        /** Запускает [start] в фоновом потоке, чтобы не блокировать вызывающий поток; на Android — синхронно. */
        fun ensureStartedAsync() {
            // On Android start returns early without setting started, so the call is cheap and may
            // repeat.
            if (currentPlatform == Platform.ANDROID) {
                start()
                return
            }
            // The check on started skips the thread once the service is running; compareAndSet
            // lets only one caller launch it. startLaunching is cleared in finally, so after a
            // failed start a later call can try again.
            if (started.get() || !startLaunching.compareAndSet(false, true)) return
            val t = Thread(
                {
                    try {
                        runCatching { start() }.onFailure { err ->
                            AppLogger.warn("HID", "DeviceService background start failed: ${err.message}", err)
                        }
                    } finally {
                        startLaunching.set(false)
                    }
                },
                "EClerk-HID-Start",
            )
            t.isDaemon = true
            t.start()
        }

        /** Пути открытых ЭКОС HID. */
        fun getOpenHidPaths(): List<String> =
            synchronized(instance.usbLock) { instance.openHidByPath.keys.toList() }

        val activeHidPath: String? get() = synchronized(instance.usbLock) { instance.activeHidPath }

        /**
         * Returns true only when the path is open and differs from the current active path; the
         * delegate is notified outside usbLock.
         */
        fun setActiveHidPath(path: String): Boolean {
            if (currentPlatform == Platform.ANDROID) {
                // На Android активный путь один — переключать нечего.
                if (path != "android-usb://eclerk") return false
                // Both branches return false: on Android the active device cannot be switched.
                return false
            }
            val changed = synchronized(instance.usbLock) {
                if (!instance.openHidByPath.containsKey(path)) return false
                if (instance.activeHidPath == path) return false
                instance.activeHidPath = path
                true
            }
            if (changed) instance.delegate?.activeHidSwitched()
            return changed
        }

        fun start() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.start: hid4java disabled on Android")
                instance.delegate = manager
                return
            }
            // started is set before the services start, because scheduleCheckDevices and the poll
            // loop do nothing while it is false.
            if (!started.compareAndSet(false, true)) {
                AppLogger.debug("HID", "DeviceService.start ignored: already started")
                return
            }
            val t0 = System.nanoTime()
            AppLogger.info("HID", "DeviceService.start")
            try {
                // The delegate is installed before the listener is registered, so an early attach
                // or detach event already reaches the manager.
                instance.delegate = manager
                services().addHidServicesListener(instance)
                services().start()
                // Первичная проверка и периодический опрос подключений.
                instance.scheduleCheckDevices()
                instance.startGarvimexPollLoop()
                val tookMs = (System.nanoTime() - t0) / 1_000_000
                val msg = "DeviceService.start completed in ${tookMs}ms"
                if (tookMs >= 1_000) AppLogger.warn("HID", msg) else AppLogger.info("HID", msg)
            } catch (e: Exception) {
                // Clearing the flag lets a later start retry after a failure; the exception still
                // reaches the caller.
                started.set(false)
                throw e
            }
        }

        fun stop() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.stop: hid4java disabled on Android")
                return
            }
            // started is cleared first, so the poll thread and any pending debounced check exit at
            // their next check of the flag instead of reopening devices during shutdown.
            if (!started.compareAndSet(true, false)) {
                AppLogger.debug("HID", "DeviceService.stop ignored: not started")
                return
            }
            AppLogger.info("HID", "DeviceService.stop")
            instance.stopGarvimexPollLoop()
            instance.closeAllHidSlotsQuiet()
            services().stop()
        }

        /**
         * Closes every device and clears the snapshot, so the next debounced check reopens
         * whatever is attached even if the attached set did not change.
         */
        fun reset() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.reset: hid4java disabled on Android")
                manager.didDisconnectDevice()
                return
            }
            AppLogger.info("HID", "DeviceService.reset")
            instance.closeAllHidSlotsQuiet()
            instance.lastAttachedPathsSnapshot = null
            instance.scheduleCheckDevices()
        }

        fun performReport(bytes: List<Byte>): ByteArray = performReport(bytes.toByteArray(), traceIo = true, readAttempts = READ_ATTEMPTS)

        fun performReportFast(message: ByteArray): ByteArray = performReport(
            message,
            traceIo = false,
            validateHeader = false,
            readAttempts = READ_ATTEMPTS_FAST,
        )

        /**
         * Sends one report to the active device and returns the first read that echoes the command
         * byte. It makes up to RETRIES write-and-read rounds: an exception in an earlier round is
         * swallowed and the next round starts, an exception in the last round is rethrown wrapped,
         * and a last round with no match ends in "No response". For example, with readAttempts =
         * 12 and a device that never answers, 3 writes and 36 reads are made before the throw.
         */
        private fun performReport(
            message: ByteArray,
            traceIo: Boolean,
            validateHeader: Boolean = true,
            readAttempts: Int = READ_ATTEMPTS,
        ): ByteArray {
            if (currentPlatform == Platform.ANDROID) {
                throw UnsupportedOperationException(
                    "HID via DeviceService is disabled on Android; use DeviceManager transport",
                )
            }
            // The first byte is the command; an empty message has no command to match, so it is
            // rejected before any lock is taken.
            if (message.isEmpty()) throw IllegalArgumentException("Empty report")
            val expectedCmd = message[0]
            val commandName = UsbCommands.fromByte(expectedCmd)
            val callStartedAt = System.nanoTime()
            var queueWaitMs = 0L
            var lastAttempt = 0
            var readCycles = 0
            var matched = false
            try {
                val queueStartedAt = System.nanoTime()
                // Lock order is hidIoMonitor then usbLock; code that takes usbLock must not then
                // wait for hidIoMonitor.
                synchronized(hidIoMonitor) {
                    queueWaitMs = (System.nanoTime() - queueStartedAt) / 1_000_000
                    return synchronized(instance.usbLock) {
                        val path = instance.activeHidPath
                            ?: throw IllegalStateException("Device is null")
                        val device = instance.openHidByPath[path]
                            ?: throw IllegalStateException("Active HID not open: $path")
                        repeat(RETRIES) { attempt ->
                            lastAttempt = attempt + 1
                            try {
                                if (traceIo) AppLogger.trace("HID-IO") { ">> $commandName ${message.take(minOf(10, message.size)).map { it.toLong() }}" }
                                // hid4java's write takes the packet length and a report ID; the
                                // command byte is passed as that ID.
                                device.write(message, message.size, message[0])
                                repeat(readAttempts) {
                                    readCycles++
                                    val response = device.read()
                                    if (response != null && response.isNotEmpty()) {
                                        // Accepts the command either in the first byte or in the
                                        // second, so replies with or without a leading byte both
                                        // match; other reads are discarded and reading continues.
                                        if (response[0] == expectedCmd || (response.size > 1 && response[1] == expectedCmd)) {
                                            if (validateHeader) {
                                                ProtocolContract.requireReportHeader(
                                                    response.toByteArray(),
                                                    expectedCmd,
                                                )
                                            }
                                            if (traceIo) AppLogger.trace("HID-IO") { "<< $commandName ${response.take(minOf(10, response.size)).map { it.toLong() }}" }
                                            matched = true
                                            // This return leaves performReport itself, not just
                                            // the lambda, because repeat and synchronized are
                                            // inline.
                                            return response.toByteArray()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                if (attempt == RETRIES - 1) {
                                    AppLogger.warn("HID-IO", "performReport failed (attempt ${attempt + 1}/$RETRIES)", e)
                                    throw IllegalStateException("performReport failed for $commandName", e)
                                }
                            }
                        }
                        throw IllegalStateException("No response for command $commandName")
                    }
                }
            } finally {
                // Runs on success and on failure. For example, a 120 ms call logs at info, a 600
                // ms call at warn, and a 30 ms GET_STATUS call at info because of
                // shouldLogHidInfo.
                val tookMs = (System.nanoTime() - callStartedAt) / 1_000_000
                val msg = "performReport $commandName elapsed=${tookMs}ms queue=${queueWaitMs}ms attempts=$lastAttempt reads=$readCycles matched=$matched"
                if (tookMs >= 500) {
                    AppLogger.warn("HID-IO", msg)
                } else if (tookMs >= 100 || shouldLogHidInfo(commandName)) {
                    AppLogger.info("HID-IO", msg)
                } else {
                    AppLogger.debug("HID-IO", msg)
                }
            }
        }

        /**
         * These commands are always logged at info, whatever the elapsed time.
         */
        private fun shouldLogHidInfo(command: UsbCommands): Boolean = when (command) {
            UsbCommands.TIME_GET,
            UsbCommands.GET_MEASURE_LAST,
            UsbCommands.GET_STATUS,
            UsbCommands.GET_DEVICE_TYPE,
            UsbCommands.GET_SERIAL_NUMBER,
            UsbCommands.GET_FIRMWARE_VERSION,
            UsbCommands.GET_CONFIG,
            UsbCommands.GET_ADJUST,
            -> true

            else -> false
        }

        /**
         * Always false on Android; elsewhere the result comes from the process listing.
         */
        fun hasLegacyProcessConflict(): Boolean {
            if (currentPlatform == Platform.ANDROID) return false
            return isLegacyAppRunning()
        }

        private fun isLegacyAppRunning(): Boolean {
            return try {
                // Any failure to run or read the listing, including a system without this shell,
                // makes the check return false.
                val process = ProcessBuilder("cmd", "/c", "tasklist /fo csv /nh").start()
                val output = process.inputStream.bufferedReader().use { it.readText() }.lowercase()
                process.waitFor()
                legacyProcessHints.any { hint -> output.contains(hint) }
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Copies the keys under usbLock but calls the delegate outside it, so a delegate that calls
     * back into this class cannot deadlock on usbLock.
     */
    private fun notifyPathsChanged() {
        val paths = synchronized(usbLock) { openHidByPath.keys.toList() }
        delegate?.usbHidPathsChanged(paths)
    }

    /**
     * @return true если это первый подключённый экземпляр в сессии (все слоты были пусты до этого).
     */
    private fun tryOpenAndRegister(hidDevice: HidDevice): Boolean {
        // Opening happens under usbLock, so two check threads running at once cannot open the same
        // path twice; the second one finds the key and returns false.
        val path = hidDevice.stablePath()
        synchronized(usbLock) {
            if (openHidByPath.containsKey(path)) return false
            if (!hidDevice.open()) {
                AppLogger.warn("HID", "open failed for $path")
                return false
            }
            openHidByPath[path] = hidDevice
            // Because activeHidPath is null only when the map was empty, the first device opened
            // after all were closed becomes active and yields true.
            val firstInSession = activeHidPath == null
            if (firstInSession) activeHidPath = path
            AppLogger.info("HID", "Device opened: path=$path firstInSession=$firstInSession")
            return firstInSession
        }
    }

    /**
     * Does nothing for a path that is not open. Otherwise it closes the device, moves the active
     * path to the oldest remaining device if needed, and notifies the delegate outside the lock.
     * Example: with A then B open and A active, closing A makes B active and fires
     * activeHidSwitched; closing the last device fires didDisconnectDevice instead.
     */
    private fun closeHidSlot(path: String) {
        val (newActive, becameEmpty, wasActive) = synchronized(usbLock) {
            val h = openHidByPath.remove(path) ?: return@synchronized null
            try {
                // A close error is only logged; the entry is already removed, so the map still
                // stops tracking the device.
                h.close()
            } catch (e: Exception) {
                AppLogger.warn("HID", "close error: path=$path", e)
            }
            val wasAct = activeHidPath == path
            if (wasAct) activeHidPath = openHidByPath.keys.firstOrNull()
            Triple(activeHidPath, openHidByPath.isEmpty(), wasAct)
        } ?: return
        AppLogger.info("HID", "Device closed: path=$path active=$newActive empty=$becameEmpty")
        notifyPathsChanged()
        if (becameEmpty) {
            delegate?.didDisconnectDevice()
        } else if (wasActive && newActive != null) {
            delegate?.activeHidSwitched()
        }
    }

    /**
     * Clears the map without per-device events, then always reports an empty list and a
     * disconnect, even when nothing was open.
     */
    private fun closeAllHidSlotsQuiet() {
        synchronized(usbLock) {
            for ((_, hid) in openHidByPath) {
                try {
                    hid.close()
                } catch (e: Exception) {
                    AppLogger.warn("HID", "closeAll: $e", e)
                }
            }
            openHidByPath.clear()
            activeHidPath = null
        }
        notifyPathsChanged()
        delegate?.didDisconnectDevice()
    }

    /**
     * Interrupts any previous poll thread so only one loop keeps polling; the loop ends when
     * interrupted during its sleep or when started becomes false.
     */
    private fun startGarvimexPollLoop() {
        synchronized(pollLock) {
            pollThread?.interrupt()
            pollThread = Thread(
                {
                    while (started.get()) {
                        try {
                            Thread.sleep(GARVIMEX_POLL_INTERVAL_MS)
                        } catch (_: InterruptedException) {
                            break
                        }
                        if (!started.get()) break
                        checkDevices()
                    }
                },
                "EClerk-HID-Poll",
            ).apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun stopGarvimexPollLoop() {
        synchronized(pollLock) {
            pollThread?.interrupt()
            pollThread = null
        }
    }

    /**
     * Откладывает [checkDevices] на [CHECK_DEBOUNCE_MS]; повторный вызов перезапускает отсчёт.
     */
    private fun scheduleCheckDevices() {
        // Before start or after stop, scheduling does nothing.
        if (!started.get()) return
        synchronized(checkScheduleLock) {
            // Interrupting the sleeping timer makes it return without checking; a thread already
            // inside checkDevices is not stopped by this interrupt. Example: three attach events
            // 50 ms apart lead to one check about 200 ms after the last one.
            scheduledCheckThread?.interrupt()
            scheduledCheckThread = Thread({
                try {
                    Thread.sleep(CHECK_DEBOUNCE_MS)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                if (!started.get()) return@Thread
                checkDevices()
            }, "EClerk-HID-Check").apply { isDaemon = true }.also(Thread::start)
        }
    }

    /**
     * Синхронизирует [openHidByPath] с подключёнными ЭКОС: устаревшие пути закрываются, новые устройства открываются.
     */
    private fun checkDevices() {
        // Can run at the same time on the poll thread and a debounced check thread; re-checks
        // under usbLock in the open loop and in tryOpenAndRegister prevent double opens.
        val startedAt = System.nanoTime()
        var attachedCount = 0
        var staleCount = 0
        var stateChanged = false
        try {
            val attached = garvimexAttachedDevices()
            attachedCount = attached.size
            val attachedPaths = attached.map { it.stablePath() }.toSet()
            val openPaths = synchronized(usbLock) { openHidByPath.keys.toSet() }
            val stalePaths = openPaths.filter { it !in attachedPaths }
            staleCount = stalePaths.size
            val hasNewGarvimex = attached.any { it.stablePath() !in openPaths }
            val needsReconcile = stalePaths.isNotEmpty() || hasNewGarvimex
            // The shortcut needs both no open/close work and an unchanged attached set. Example:
            // on the first pass with nothing attached, the snapshot is null, so the pass is logged
            // at info and the snapshot becomes the empty set; later empty passes take the
            // shortcut.
            if (!needsReconcile && attachedPaths == lastAttachedPathsSnapshot) {
                AppLogger.trace("HID") { "checkDevices: unchanged (${attached.size} garvimex)" }
                return
            }
            stateChanged = true
            lastAttachedPathsSnapshot = attachedPaths

            // Stale devices are closed before new ones are opened, so if a replacement is the only
            // device after the close, tryOpenAndRegister sees an empty map and reports it as
            // first.
            for (path in stalePaths) closeHidSlot(path)
            var anyFirstInSession = false
            for (hid in attached) {
                val path = hid.stablePath()
                if (synchronized(usbLock) { path in openHidByPath }) continue
                // A device whose open fails stays out of the map, so every later pass sees it as
                // new and tries to open it again.
                anyFirstInSession = anyFirstInSession or tryOpenAndRegister(hid)
                notifyPathsChanged()
            }
            // Connect handling and the full info request happen only when some open began from an
            // empty map; a second instrument only updates the path list.
            if (!anyFirstInSession) return
            delegate?.didConnectDevice()
            // При активной легаси-процедуре getFullInfo не запрашиваем.
            if (delegate?.shouldDeferGetFullInfoAfterUsbAttach() == true) {
                AppLogger.debug("HID", "defer getFullInfo (legacy sequence in progress)")
            } else {
                manager.instrument.getFullInfo()
            }
        } finally {
            val tookMs = (System.nanoTime() - startedAt) / 1_000_000
            val msg = "checkDevices: attached=$attachedCount stale=$staleCount elapsed=${tookMs}ms"
            when {
                tookMs >= 500 -> AppLogger.warn("HID", msg)
                stateChanged -> AppLogger.info("HID", msg)
                else -> AppLogger.debug("HID", msg)
            }
        }
    }

    /**
     * Events for other devices are only traced; a matching device is not opened here but through
     * the debounced checkDevices.
     */
    override fun hidDeviceAttached(event: HidServicesEvent?) {
        event?.hidDevice?.let { hid ->
            if (!isGarvimexInstrument(hid)) {
                AppLogger.trace("HID") {
                    "hidDeviceAttached ignored: vid=0x${hid.vendorId.toString(16)} pid=0x${hid.productId.toString(16)}"
                }
                return
            }
            AppLogger.debug("HID", "hidDeviceAttached garvimex path=${hid.stablePath()}")
            scheduleCheckDevices()
        }
    }

    /**
     * Closes the slot right away so no exchange reaches the removed device, then schedules a check
     * to reconcile any other changes.
     */
    override fun hidDeviceDetached(event: HidServicesEvent?) {
        val hid = event?.hidDevice ?: return
        val path = hid.stablePath()
        if (!isGarvimexInstrument(hid)) {
            AppLogger.trace("HID") { "hidDeviceDetached ignored (non-garvimex): $path" }
            return
        }
        AppLogger.debug("HID", "hidDeviceDetached garvimex path=$path")
        val wasOpen = synchronized(usbLock) { path in openHidByPath }
        if (wasOpen) closeHidSlot(path)
        scheduleCheckDevices()
    }

    /**
     * Failures are only logged; no device state changes here.
     */
    override fun hidFailure(event: HidServicesEvent?) {
        AppLogger.warn("HID", "hidFailure: $event")
    }

    override fun hidDataReceived(event: HidServicesEvent?) {
        // Не используем push; чтение идёт в [performReport] через синхронный [HidDevice.read].
        AppLogger.trace("HID") { "hidDataReceived: $event" }
    }
}
