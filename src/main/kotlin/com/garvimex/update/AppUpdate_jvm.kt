package com.garvimex.update

import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so extra fields in fetched JSON don't break parsing.
 */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * Connect and read limits are 8 s each; downloads get DOWNLOAD_READ_TIMEOUT_MS (5 min) instead.
 */
private const val CONNECT_TIMEOUT_MS = 8_000

private const val READ_TIMEOUT_MS = 8_000

/** Таймаут чтения при скачивании, длиннее общего [READ_TIMEOUT_MS]. */
private const val DOWNLOAD_READ_TIMEOUT_MS = 5 * 60_000

private const val UPDATE_USER_AGENT = "EClerk-2.0-Updater/2.0.4"

/** Inno `AppId` — входит в ключ реестра `...\{AppId}_is1`. */
private const val INNO_APP_ID = "C3D59B1E-8F4A-4E2C-9B7A-1D0F5E4C3B2A"

/** Windows: ключ деинсталлятора Inno в HKCU. */
private const val UNINSTALL_REG_KEY = """HKCU\Software\Microsoft\Windows\CurrentVersion\Uninstall\{$INNO_APP_ID}_is1"""

/**
 * Executable and folder names contain a space; quote them when building command lines.
 */
private const val EXE_NAME = "EClerk 2.0.exe"

private const val APP_FOLDER_NAME = "EClerk 2.0"

/** macOS: имя .app-бандла. */
private const val MAC_APP_BUNDLE = "EClerk 2.0.app"

/** Debian/Ubuntu: имя deb-пакета. */
private const val LINUX_DEB_PACKAGE = "eclerk-2.0"
