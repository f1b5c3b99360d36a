/*
 * Checks a remote manifest for a newer build and, when there is one, downloads the platform's
 * installer, verifies its SHA-256 and passes it to an OS-specific installer process.
 * checkForUpdates gets the manifest from fetchUpdateManifest, which tries a list of candidate URLs
 * in turn, and turns every outcome into an UpdateCheckResult. downloadAndApply then branches on
 * the detected DesktopOs. Each per-OS routine either opens the download URL in the browser or
 * downloads into updatesCacheDir, checks the hash, and starts a batch file, osascript, shell
 * script or `open`. All network and process work runs on Dispatchers.IO.
 */
package com.garvimex.update

import com.garvimex.AppBuildInfo
import com.garvimex.hid.DeviceService
import com.garvimex.logging.AppLogger
import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

object AppUpdate {
    /**
     * Every platform branch in this object calls this function rather than DesktopOs.detect
     * directly.
     */
    internal fun getDesktopOs(): DesktopOs = DesktopOs.detect()

    fun isSupported(): Boolean = getDesktopOs() != DesktopOs.Other

    suspend fun checkForUpdates(manual: Boolean): UpdateCheckResult = withContext(Dispatchers.IO) {
        // On an unrecognised OS this reports UpToDate without any network request, so Available is
        // never returned there.
        if (!isSupported()) return@withContext UpdateCheckResult.UpToDate
        try {
            val manifest = fetchUpdateManifest()
            // If the validator throws, recordCheckCompleted is skipped and the exception goes to
            // the catch blocks below.
            UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
            UpdatePrefs.recordCheckCompleted()
            if (!isRemoteVersionNewer(AppBuildInfo.versionBuild, manifest.versionSemver)) {
                AppLogger.info("Update", "Up to date: ${AppBuildInfo.versionBuild}")
                return@withContext UpdateCheckResult.UpToDate
            }
            // A dismissed version is hidden only from automatic checks; a manual check still
            // returns Available for it.
            if (!manual && UpdatePrefs.isDismissed(manifest)) {
                return@withContext UpdateCheckResult.UpToDate
            }
            AppLogger.info(
                "Update",
                "Available: ${manifest.versionSemver} (${getDesktopOs().name})",
            )
            UpdateCheckResult.Available(manifest)
        }
        catch (e: UnknownHostException) {
            AppLogger.info("Update", "Check skipped (offline): ${e.message}")
            UpdateCheckResult.SkippedOffline
        }
        catch (e: SocketTimeoutException) {
            AppLogger.info("Update", "Check skipped (timeout): ${e.message}")
            UpdateCheckResult.SkippedOffline
        }
        catch (e: IOException) {
            AppLogger.warn("Update", "Check I/O failed (${AppBuildInfo.updateManifestUrlForCurrentPlatform()}): ${e.message}")
            // Other I/O errors reach the caller as Failed only on a manual check; an automatic
            // check reports them as SkippedOffline, the same as being offline.
            if (manual) UpdateCheckResult.Failed(e.message ?: e.javaClass.simpleName) else {
                AppLogger.info("Update", "Check skipped: ${e.message}")
                UpdateCheckResult.SkippedOffline
            }
        }
        catch (e: Exception) {
            // Anything else ends up here, such as the IllegalStateException from a non-2xx httpGet
            // or a JSON decoding error. A null message falls back to the exception's class name.
            val msg = e.message ?: e.javaClass.simpleName
            AppLogger.warn("Update", "Check failed: $msg", e)
            if (manual) UpdateCheckResult.Failed(msg) else UpdateCheckResult.SkippedOffline
        }
    }

    /**
     * True when an installed copy was found on this OS that can be upgraded in place.
     */
    fun canInstallInPlace(): Boolean = when (getDesktopOs()) {
        // Windows counts as installed only when the registry query returns a path that is an
        // existing directory.
        DesktopOs.Windows -> readInstallLocationFromRegistry() != null
        DesktopOs.MacOs -> isMacAppInstalled()
        DesktopOs.Linux -> isLinuxDebInstalled()
        DesktopOs.Other -> false
    }

    /**
     * macOS and Linux need admin rights only when an in-place install will run, because those
     * paths go through osascript "with administrator privileges" or pkexec/gksudo.
     */
    fun requiresAdminForInstall(): Boolean = when (getDesktopOs()) {
        DesktopOs.Windows -> false
        DesktopOs.MacOs -> canInstallInPlace()
        DesktopOs.Linux -> canInstallInPlace()
        DesktopOs.Other -> false
    }

    fun openDownloadInBrowser(url: String) {
        // Without AWT Desktop support this returns quietly, and the caller gets no signal that
        // nothing was opened.
        if (!Desktop.isDesktopSupported()) return
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .onFailure { AppLogger.warn("Update", "Browse failed: ${it.message}", it) }
    }

    /**
     * Returns true while the active device is being monitored online or the manager reports a
     * loading state. Each flag is read once, at the moment of the call.
     */
    fun isUnsafeToUpdateNow(): Boolean {
        val mgr = DeviceService.manager
        if (mgr.onlineMonitoringActiveForActiveDevice.value) return true
        if (mgr.isLoadingState.value) return true
        return false
    }

    suspend fun downloadAndApply(
        manifest: UpdateManifest,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        when (getDesktopOs()) {
            DesktopOs.Windows -> downloadAndApplyWindows(manifest, onProgress)
            DesktopOs.MacOs -> downloadAndApplyMacOs(manifest, onProgress)
            DesktopOs.Linux -> downloadAndApplyLinux(manifest, onProgress)
            // Unknown platforms do nothing and still report success.
            DesktopOs.Other -> Result.success(Unit)
        }
    }

    private suspend fun downloadAndApplyWindows(
        manifest: UpdateManifest,
        onProgress: (Long, Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // With no installed copy found, the user is sent to the browser and the result is still
        // success.
        if (!canInstallInPlace()) {
            openDownloadInBrowser(manifest.downloadUrl)
            return@withContext Result.success(Unit)
        }
        runCatching {
            val cacheDir = updatesCacheDir().apply { mkdirs() }
            UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
            // The name is fixed, so FileOutputStream overwrites any earlier setup file in the
            // cache directory.
            val setupFile = File(cacheDir, "EClerk-2.0-Setup.exe")
            downloadFile(manifest.downloadUrl, setupFile, manifest.sizeBytes, onProgress)
            // The hash is checked before the installer is launched, so a mismatched file never
            // runs. The thrown exception becomes the failed Result through runCatching.
            verifySha256(setupFile, manifest.sha256)
            val installDir = resolveWindowsInstallDirectory()
            launchSilentWindowsUpgrade(setupFile, installDir)
            Unit
        }.onFailure { AppLogger.warn("Update", "Install failed: ${it.message}", it) }
    }

    private suspend fun downloadAndApplyMacOs(
        manifest: UpdateManifest,
        onProgress: (Long, Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val urlLower = manifest.downloadUrl.lowercase()
        // A .pkg URL goes to the privileged installer only when the app bundle already exists in
        // /Applications. Otherwise a .pkg falls through to the plain `open` path below.
        if (urlLower.endsWith(".pkg") && isMacAppInstalled()) {
            return@withContext runCatching {
                val cacheDir = updatesCacheDir().apply { mkdirs() }
                val pkgFile = File(
                    cacheDir,
                    artifactFileName(manifest.downloadUrl, "EClerk-2.0-macOS.pkg"),
                )
                downloadFile(manifest.downloadUrl, pkgFile, manifest.sizeBytes, onProgress)
                verifySha256(pkgFile, manifest.sha256)
                launchMacPkgUpgrade(pkgFile)
                Unit
            }.onFailure { AppLogger.warn("Update", "macOS install failed: ${it.message}", it) }
        }
        // Any other artifact type, for example a URL ending in .zip, is handed to the browser
        // instead of being downloaded.
        if (!urlLower.endsWith(".dmg") && !urlLower.endsWith(".pkg")) {
            openDownloadInBrowser(manifest.downloadUrl)
            return@withContext Result.success(Unit)
        }
        runCatching {
            val cacheDir = updatesCacheDir().apply { mkdirs() }
            // The fallback name is used only when the URL path has no usable last segment.
            val fallback = if (urlLower.endsWith(".pkg")) {
                "EClerk-2.0-macOS.pkg"
            } else {
                "EClerk-2.0-macOS.dmg"
            }
            val file = File(cacheDir, artifactFileName(manifest.downloadUrl, fallback))
            downloadFile(manifest.downloadUrl, file, manifest.sizeBytes, onProgress)
            verifySha256(file, manifest.sha256)
            // `open` passes the verified file to its default handler. The process is started but
            // not waited on.
            ProcessBuilder("open", file.absolutePath).start()
            Unit
        }.onFailure { AppLogger.warn("Update", "macOS open failed: ${it.message}", it) }
    }

    private suspend fun downloadAndApplyLinux(
        manifest: UpdateManifest,
        onProgress: (Long, Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        if (!canInstallInPlace()) {
            openDownloadInBrowser(manifest.downloadUrl)
            return@withContext Result.success(Unit)
        }
        runCatching {
            val cacheDir = updatesCacheDir().apply { mkdirs() }
            // The fallback name includes the current deb architecture, so it matches the package's
            // platform when the URL gives no file name.
            val name = artifactFileName(
                manifest.downloadUrl,
                "EClerk-2.0-Linux-${currentLinuxDebArch()}.deb",
            )
            val debFile = File(cacheDir, name)
            downloadFile(manifest.downloadUrl, debFile, manifest.sizeBytes, onProgress)
            verifySha256(debFile, manifest.sha256)
            launchLinuxDebUpgrade(debFile)
            Unit
        }.onFailure { AppLogger.warn("Update", "Linux install failed: ${it.message}", it) }
    }

    /**
     * Candidate URLs are tried in order. A failure moves on only when another URL remains and
     * shouldTryNextManifestUrlAfterFailure accepts its message. Otherwise the original exception
     * is rethrown unchanged, so checkForUpdates' catch blocks still see its real type.
     */
    internal fun fetchUpdateManifest(): UpdateManifest {
        val urls = manifestUrlsForPlatform(getDesktopOs(), AppBuildInfo.updateManifestUrlForCurrentPlatform())
        var last: Exception? = null
        for ((index, url) in urls.withIndex()) {
            try {
                UpdateManifestValidator.validateManifestUrl(url)
                val body = httpGet(url)
                val manifest = parseManifestBody(body)
                if (index > 0) {
                    AppLogger.info("Update", "Manifest loaded via fallback: $url")
                }
                return manifest
            }
            catch (e: Exception) {
                last = e
                if (index < urls.lastIndex && shouldTryNextManifestUrlAfterFailure(e.message)) {
                    AppLogger.info("Update", "Manifest failed ($url): ${e.message}; trying fallback")
                    continue
                }
                throw e
            }
        }
        // This is reached only when the URL list is empty, because every iteration returns,
        // continues, or throws on the last entry. In that case `last` is null and the
        // IllegalStateException is thrown.
        throw last ?: IllegalStateException("No manifest URL configured")
    }

    /**
     * Windows and Other decode the flat UpdateManifest shape. macOS and Linux decode
     * PlatformUpdateManifest and convert it for their own OS.
     */
    private fun parseManifestBody(body: String): UpdateManifest =
        when (getDesktopOs()) {
            DesktopOs.Windows -> json.decodeFromString<UpdateManifest>(body)
            DesktopOs.MacOs -> json.decodeFromString<PlatformUpdateManifest>(body)
                .toUpdateManifest(DesktopOs.MacOs)
            DesktopOs.Linux -> json.decodeFromString<PlatformUpdateManifest>(body)
                .toUpdateManifest(DesktopOs.Linux)
            DesktopOs.Other -> json.decodeFromString<UpdateManifest>(body)
        }

    private fun httpGet(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
        return try {
            val code = conn.responseCode
            // On a non-2xx code the error stream is read instead, so its text can go into the
            // error message. A null stream gives an empty body through orEmpty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Leading byte-order-mark characters are removed so the JSON decoder sees the
            // document's first real character.
            val body = raw.trimStart('\uFEFF')
            // error throws IllegalStateException, not IOException. In checkForUpdates that failure
            // lands in the generic Exception branch.
            if (code !in 200..299) error(formatUpdateCheckHttpError(code, body))
            body
        } finally {
            // The connection is disconnected whether the read succeeded or threw.
            conn.disconnect()
        }
    }

    internal fun downloadFile(
        urlStr: String,
        target: File,
        expectedSize: Long,
        onProgress: (Long, Long) -> Unit,
    ) {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        // The long read timeout applies to each individual read, not to the whole download.
        conn.readTimeout = 300000
        conn.setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                error(formatUpdateCheckHttpError(code, err))
            }
            // The manifest size takes priority, then Content-Length, and -1 means unknown.
            // Example: sizeBytes 0 with Content-Length 5000 gives a total of 5000.
            val total = when {
                expectedSize > 0L -> expectedSize
                conn.contentLengthLong > 0L -> conn.contentLengthLong
                else -> -1L
            }
            FileOutputStream(target).use { out ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        downloaded += n
                        // Progress is reported after every chunk of up to 64 KiB, on the IO
                        // thread, with the cumulative byte count.
                        onProgress(downloaded, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    internal fun verifySha256(file: File, expectedHex: String) {
        // The expected value is trimmed and lowercased so that an uppercase hex value or one
        // padded with spaces still matches.
        val expected = expectedHex.trim().lowercase()
        // A wrong length fails with IllegalArgumentException before the file is read at all.
        require(expected.length == 64) { "Invalid sha256 in manifest" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each of the 32 digest bytes is written as two lowercase hex digits, and Formatter treats
        // a Byte as unsigned here. For example, -1 becomes "ff", and the whole digest becomes 64
        // characters.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        check(actual == expected) { "SHA-256 mismatch" }
    }

    internal fun updatesCacheDir(): File {
        // A blank user.home falls back to the current directory.
        val home = System.getProperty("user.home").orEmpty().ifBlank { "." }
        return when (getDesktopOs()) {
            DesktopOs.MacOs -> File(home, "Library/Application Support/EClerk 2.0/updates")
            DesktopOs.Linux -> File(home, ".local/share/EClerk 2.0/updates")
            else -> {
                // Windows and unknown platforms use LOCALAPPDATA, or the home directory when that
                // variable is unset or blank.
                val base = System.getenv("LOCALAPPDATA").orEmpty().ifBlank { home }
                File(base, "EClerk 2.0${File.separator}updates")
            }
        }
    }

    internal fun artifactFileName(downloadUrl: String, fallback: String): String {
        // Only the URI path is used, so query strings are ignored. A path of "/a/b.pkg" yields
        // "b.pkg". An unparseable URL or a path ending in '/' gives the fallback.
        val path = runCatching { URI(downloadUrl.trim()).path }.getOrNull().orEmpty()
        return path.substringAfterLast('/').ifBlank { null } ?: fallback
    }

    private fun readInstallLocationFromRegistry(): String? {
        val key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{C3D59B1E-8F4A-4E2C-9B7A-1D0F5E4C3B2A}_is1"
        val process = ProcessBuilder(
            "reg", "query", key, "/v", "InstallLocation",
        ).redirectErrorStream(true).start()
        // All output is read before waitFor, so the child process cannot stall on a full output
        // pipe.
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        process.waitFor()
        if (process.exitValue() != 0) return null
        val line = output.lineSequence().firstOrNull { it.contains("InstallLocation", ignoreCase = true) } ?: return null
        // The value is the text after REG_SZ on the first line that mentions InstallLocation. It
        // is accepted only if it names an existing directory, and trailing separators are removed.
        val value = line.substringAfter("REG_SZ").trim()
        if (value.isNotBlank() && File(value).isDirectory) {
            return value.trimEnd('\\', '/')
        }
        return null
    }

    internal fun resolveWindowsInstallDirectory(): File {
        readInstallLocationFromRegistry()?.let { return File(it) }
        // When the registry lookup finds nothing, a fixed folder under user.home is assumed.
        return File(System.getProperty("user.home"), "EClerk 2.0")
    }

    internal fun launchSilentWindowsUpgrade(setupFile: File, installDir: File) {
        val exe = File(installDir, "EClerk 2.0.exe")
        val tempDir = System.getenv("TEMP") ?: "."
        // The timestamp in the name keeps each launch's batch file separate from earlier ones.
        val bat = File(tempDir, "eclerk-update-${System.currentTimeMillis()}.bat")
        // '%' must be doubled inside batch files
        val setupPath = setupFile.absolutePath.replace("%", "%%")
        val exePath = exe.absolutePath.replace("%", "%%")
        bat.writeText(
            buildString {
                appendLine("@echo off")
                // Silent-install flags are passed, and the next line stops the script when setup
                // returns a nonzero errorlevel, so the app is relaunched only after a successful
                // setup.
                appendLine("\"$setupPath\" /VERYSILENT /SUPPRESSMSGBOXES /CLOSEAPPLICATIONS /NORESTART")
                appendLine("if errorlevel 1 exit /b 1")
                // The empty "" is needed because `start` takes its first quoted argument as the
                // window title.
                append("start \"\" \"$exePath\"")
                append("\r\n")
            },
            Charsets.UTF_8,
        )
        // The batch file runs detached through cmd /c, and this call returns without waiting for
        // it.
        ProcessBuilder("cmd.exe", "/c", bat.absolutePath)
            .directory(bat.parentFile)
            .start()
        AppLogger.info("Update", "Launched silent upgrade: ${setupFile.name}")
    }

    internal fun isMacAppInstalled(): Boolean {
        return File("/Applications", "EClerk 2.0.app").isDirectory
    }

    internal fun launchMacPkgUpgrade(pkgFile: File) {
        // Backslashes and double quotes are escaped so the path fits inside an AppleScript string
        // literal. `quoted form of` then quotes it again for the shell.
        val pkgPath = pkgFile.absolutePath.replace("\\", "\\\\").replace("\"", "\\\"")
        val script = """do shell script "installer -pkg " & quoted form of "$pkgPath" & " -target /" with administrator privileges"""
        ProcessBuilder("/usr/bin/osascript", "-e", script).start()
        AppLogger.info("Update", "Launched macOS pkg installer: ${pkgFile.name}")
        // The osascript process is not waited on before exitApplicationForUpdate is called.
        exitApplicationForUpdate()
    }

    private fun isLinuxDebInstalled(): Boolean {
        val process = ProcessBuilder(
            "dpkg", "-s", "eclerk-2.0",
        ).redirectErrorStream(true).start()
        process.waitFor()
        // The package query's output is not examined; an exit code of 0 alone counts as installed.
        return process.exitValue() == 0
    }

    internal fun launchLinuxDebUpgrade(debFile: File) {
        // Single-quoted for the shell so the file name is never expanded
        val debPath = "'" + debFile.absolutePath.replace("'", "'\\''") + "'"
        // The helpers are tried in order: pkexec, then gksudo, then xdg-open. Because of exec, the
        // first one found replaces the shell. If none exists, the script exits with status 1.
        val shellScript = """
            #!/bin/sh
            set -e
            if command -v pkexec >/dev/null 2>&1; then
              exec pkexec dpkg -i $debPath
            fi
            if command -v gksudo >/dev/null 2>&1; then
              exec gksudo dpkg -i $debPath
            fi
            if command -v xdg-open >/dev/null 2>&1; then
              exec xdg-open $debPath
            fi
            echo "No privilege helper (pkexec) found" >&2
            exit 1
        """.trimIndent() + "\n"
        // The script is written next to the .deb file, and its timestamp name keeps each launch
        // distinct.
        val scriptFile = File(debFile.parentFile, "eclerk-update-${System.currentTimeMillis()}.sh")
        scriptFile.writeText(shellScript)
        scriptFile.setExecutable(true)
        // Running the script through /bin/sh means the launch does not depend on setExecutable
        // having succeeded.
        ProcessBuilder("/bin/sh", scriptFile.absolutePath).start()
        AppLogger.info("Update", "Launched Linux deb upgrade: ${debFile.name}")
        exitApplicationForUpdate()
    }
}
