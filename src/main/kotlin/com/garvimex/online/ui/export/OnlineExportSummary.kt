/*
 * Step 3 of the online export flow, shown as two cards: a summary card of labelled rows and a card
 * describing the output file format. OnlineExportStep3Summary turns its parameters into display
 * strings for channels, thresholds, sections, interval and device. It then passes each label and
 * value pair to OnlineExportSummaryRow, which lays them out side by side. All text comes through t
 * with TrKey keys, and DS picks colours from isDark. Neither composable keeps state of its own.
 */
package com.garvimex.online.ui.export

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.reports.ChannelFilter
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer

/** Одна строка свода (шаг экспорта). */
@Composable
internal fun OnlineExportSummaryRow(isDark: Boolean, label: String, value: String) {
    // Top alignment keeps the label level with the first line of a multi-line value, such as the
    // thresholds list.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // The fixed 140.dp width lines all labels up in one column whatever their length.
        Text(label, Modifier.width(140.dp), color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
        // weight(1f) gives the value the rest of the row; text past 14 lines is cut with an
        // ellipsis.
        Text(value, Modifier.weight(1f), color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall, maxLines = 14,
            overflow = TextOverflow.Ellipsis)
    }
}

/** Шаг 3 · Сводка — все выборы + формат файла. */
@Composable
internal fun OnlineExportStep3Summary(
    isDark:             Boolean,
    docName:            String,
    objName:            String,
    orgName:            String,
    executor:           String,
    channelLabels:      List<Pair<String, String>>,
    channelSelected:    List<Boolean>,
    channelFilters:     List<ChannelFilter>,
    includeSummary:     Boolean,
    includeChart:       Boolean,
    includeTable:       Boolean,
    includeViolations:  Boolean,
    timeFilterEnabled:  Boolean,
    timeFrom:           String,
    timeTo:             String,
    nPoints:            Int,
    device:             Device?,
    pdfOk:              Boolean,
) {
    // Each label pair is split into name and unit as "name (unit)". An index missing from
    // channelSelected counts as selected. For example, labels [(T, °C), (H, %)] with selected
    // [false] give ["H (%)"].
    val selectedChannelNames = channelLabels.mapIndexedNotNull { i, (label, u) ->
        if (channelSelected.getOrElse(i) { true }) "$label ($u)" else null
    }
    // When the count of selected names equals the channel count, the all-channels text, formatted
    // with that count, goes before the list. Otherwise only the selected names are joined, or "—"
    // when none are selected.
    val channelsLabel = if (selectedChannelNames.size == channelLabels.size)
        t(TrKey.ONLINE_EXPORT_ALL_CHANNELS_FMT, channelLabels.size) +
            selectedChannelNames.joinToString(", ")
    else selectedChannelNames.ifEmpty { listOf("—") }.joinToString(", ")

    // Adds one line per channel whose filter is enabled, with "—" for a blank bound. For example,
    // only a max of 30 gives "T: ↓—  ↑30". A channel with no filter at its index is skipped.
    val thresholdsLabel = buildString {
        var any = false
        channelLabels.forEachIndexed { i, (label, _) ->
            val f = channelFilters.getOrNull(i) ?: return@forEachIndexed
            if (f.enabled) {
                any = true
                val minStr = f.minStr.ifBlank { "—" }
                val maxStr = f.maxStr.ifBlank { "—" }
                // The newline goes before every entry but the first, so the text never ends with a
                // newline.
                if (isNotEmpty()) append('\n')
                append("$label: ↓$minStr  ↑$maxStr")
            }
        }
        // If no filter is enabled, the text holds only the not-set message.
        if (!any) append(t(TrKey.ONLINE_EXPORT_THRESHOLDS_NOT_SET))
    }

    // Sections are listed in this fixed order. An empty list joins to an empty string, which the
    // none text replaces.
    val sectionsLabel = buildList {
        if (includeSummary)    add(t(TrKey.ONLINE_EXPORT_SECTION_SUMMARY))
        if (includeChart)      add(t(TrKey.ONLINE_EXPORT_CHARTS))
        if (includeTable)      add(t(TrKey.ONLINE_EXPORT_SECTION_TABLE))
        if (includeViolations) add(t(TrKey.REPORT_SECTION_VIOLATIONS))
    }.joinToString(", ").ifBlank { t(TrKey.ONLINE_EXPORT_SECTIONS_NONE) }

    // With the time filter on, timeFrom and timeTo are shown as given. Otherwise the whole-record
    // text is shown with the point count.
    val intervalLabel = if (timeFilterEnabled)
        t(TrKey.ONLINE_EXPORT_INTERVAL_RANGE_FMT, timeFrom, timeTo)
    else
        t(TrKey.ONLINE_EXPORT_INTERVAL_WHOLE_FMT, nPoints)

    // A null device is shown as a dash.
    val deviceLabel = device?.let { "${it.typeTitle}, S/N ${it.serialNumber}, «${it.name}»" } ?: "—"

    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        Text(
            t(TrKey.ONLINE_EXPORT_SUMMARY_TITLE),
            style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
            modifier = Modifier.padding(bottom = 10.dp),
        )
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_DOCUMENT), docName)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_OBJECT),   objName)
        OnlineExportSummaryRow(isDark, t(TrKey.REPORT_ORGANIZATION),           orgName)
        OnlineExportSummaryRow(isDark, t(TrKey.REPORT_EXECUTOR),               executor)
        OnlineExportSummaryRow(isDark, t(TrKey.CONFIG_AUDIT_DEVICE_LABEL),     deviceLabel)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_CHANNELS),  channelsLabel)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_THRESHOLDS), thresholdsLabel)
        OnlineExportSummaryRow(isDark, t(TrKey.REPORT_SECTIONS),               sectionsLabel)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_INTERVAL),  intervalLabel)
    }
    // This gap separates the summary card from the format card.
    Spacer(Modifier.height(12.dp))
    // Карточка формата файла.
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // pdfOk picks which of the two format descriptions is shown.
        val fmtValue = if (pdfOk) t(TrKey.ONLINE_EXPORT_FORMAT_DESC_PDF_OK)
                       else       t(TrKey.ONLINE_EXPORT_FORMAT_DESC_PDF_NOK)
        Text(
            t(TrKey.ONLINE_EXPORT_FORMAT_TITLE),
            style    = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color    = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 6.dp),
        )
        Text(fmtValue, style = MaterialTheme.typography.labelSmall,
             color = DS.textMuted(isDark), lineHeight = 17.sp)
    }
}
