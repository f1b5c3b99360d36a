/*
 * Builds the text used in report exports: column titles from a channel name plus a unit, and
 * localized titles for the derived Td and AH columns. The unit is the device display unit for the
 * raw channel index, or the channel type's unit if that is blank, with ℃ rewritten as °C.
 */
package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit

/** Заменяет знак «℃» (U+2103) на «°C» для печатных форм отчёта. */
internal fun normalizeExportUnitForDocuments(unit: String): String =
    unit.trim().replace("\u2103", "\u00b0C")

/** Подпись колонки выгрузки: имя канала (с переводом T/RH) и единица измерения. */
internal fun reportExportChannelColumnTitle(ch: DeviceChannel, rawChannelIndex: Int, deviceType: DeviceType, lang: AppLanguage): String {
    // Example: a blank display unit and a type unit of "℃" give "°C".
    val u = normalizeExportUnitForDocuments(
        displayChannelUnit(deviceType = deviceType, channelIndex = rawChannelIndex, language = lang)
            .trim()
            .ifBlank { ch.chType.unit.trim() },
    )
    // Only a TEMPERATURE channel named T or a WETNESS channel named RH (trimmed, case-insensitive)
    // gets a translated name; any other name passes through untrimmed.
    val name = when {
        ch.chType == DeviceChannel.Type.TEMPERATURE && ch.chName.trim().equals("T", ignoreCase = true) ->
            I18n.string(lang, TrKey.REPORT_EXPORT_CH_TEMPERATURE)
        ch.chType == DeviceChannel.Type.WETNESS && ch.chName.trim().equals("RH", ignoreCase = true) ->
            I18n.string(lang, TrKey.REPORT_EXPORT_CH_RH)
        else -> ch.chName
    }
    // An empty unit yields the bare name; otherwise the title looks like "T (°C)".
    return if (u.isEmpty()) name else "$name ($u)"
}

/** Заголовки производных колонок Td / AH (локализованные). */
internal fun reportExportDerivedHygroColumnTitles(lang: AppLanguage): Pair<String, String> =
    I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_TD) to I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_AH)

/** Короткий `name (unit)` для узкой шапки PDF-таблицы. */
internal fun reportExportPdfCompactChannelHeader(
    ch: DeviceChannel,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    lang: AppLanguage,
): String {
    val u = normalizeExportUnitForDocuments(
        displayChannelUnit(deviceType = deviceType, channelIndex = rawChannelIndex, language = lang)
            .trim()
            .ifBlank { ch.chType.unit.trim() },
    )
    // Unlike the full title, T and RH are not translated here, so the header stays short.
    val name = ch.chName.trim()
    return if (u.isEmpty()) name else "$name ($u)"
}

/**
 * Short localized Td and AH titles, returned in that order.
 */
internal fun reportExportPdfDerivedShortTitles(lang: AppLanguage): Pair<String, String> =
    I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_TD_SHORT) to
        I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_AH_SHORT)
