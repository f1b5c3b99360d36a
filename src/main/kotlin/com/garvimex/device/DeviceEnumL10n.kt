/*
 * Turns device status, record type and start type values into display strings. Each enum gets a
 * language-taking extension that picks a TrKey per constant in a when and resolves it with
 * I18n.string. A composable overload reads LocalAppLanguage.current and hands it on, so callers
 * recompose on a language change; the plain overloads also work outside composition.
 */
package com.garvimex.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig.RecordType
import com.garvimex.device.DeviceConfig.StartType
import com.garvimex.LocalAppLanguage

/** Строка статуса устройства. */
fun DeviceStatus.localizedTitle(lang: AppLanguage): String =
    when (this) {
        DeviceStatus.OFF -> I18n.string(lang, TrKey.DEVICE_STATUS_OFF)
        DeviceStatus.ON -> I18n.string(lang, TrKey.DEVICE_STATUS_ON)
        DeviceStatus.WAIT -> I18n.string(lang, TrKey.DEVICE_STATUS_WAIT)
        DeviceStatus.ERROR -> I18n.string(lang, TrKey.DEVICE_STATUS_ERROR)
        // UNKNOWN has its own label; the when has no else branch, so adding a DeviceStatus
        // constant stops compilation until it gets a key here.
        DeviceStatus.UNKNOWN -> I18n.string(lang, TrKey.DEVICE_STATUS_UNKNOWN)
    }

/** То же, что [localizedTitle], для текущего языка приложения из композиции. */
@Composable
@ReadOnlyComposable
fun DeviceStatus.localizedTitle(): String =
    localizedTitle(LocalAppLanguage.current)

/** Режим записи: короткий ярлык. */
fun RecordType.localizedTitle(lang: AppLanguage): String =
    when (this) {
        RecordType.REWRITE_CYCLIC -> I18n.string(lang, TrKey.RECORD_TYPE_CYCLIC)
        RecordType.WHILE_NOT_FULL -> I18n.string(lang, TrKey.RECORD_TYPE_WHILE_NOT_FULL)
        RecordType.UNKNOWN -> I18n.string(lang, TrKey.RECORD_TYPE_UNKNOWN)
    }

/**
 * Reads only the composition-local language, so callers recompose when LocalAppLanguage changes.
 */
@Composable
@ReadOnlyComposable
fun RecordType.localizedTitle(): String =
    localizedTitle(LocalAppLanguage.current)

/** Способ старта записи: короткий ярлык. */
fun StartType.localizedTitle(lang: AppLanguage): String =
    when (this) {
        StartType.TIME -> I18n.string(lang, TrKey.START_TYPE_TIME)
        StartType.BUTTON -> I18n.string(lang, TrKey.START_TYPE_BUTTON)
        StartType.UNKNOWN -> I18n.string(lang, TrKey.START_TYPE_UNKNOWN)
    }

/**
 * Same hand-off as the other composable overloads: the label follows the LocalAppLanguage of the
 * calling composition.
 */
@Composable
@ReadOnlyComposable
fun StartType.localizedTitle(): String =
    localizedTitle(LocalAppLanguage.current)
