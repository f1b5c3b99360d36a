/*
 * Builds a landscape A4 PDF report of device readings and writes it to a file. generatePdfReport
 * narrows each row to the selected channels and prepares optional dew-point and absolute-humidity
 * columns. It computes statistics, then adds sections in a fixed order to an in-memory document:
 * title, metadata, charts, summary, data table and violations. Charts are drawn with Java2D into
 * PNG images by buildSeriesChartPng and embedded as images, while data tables go through
 * appendPdfDualColumnDataTable and its cell builders. After the document closes,
 * stampPdfPageFooters reads the bytes back, adds page numbers and writes the output file, reusing
 * the same base font.
 */
package com.garvimex.reports

import androidx.compose.ui.graphics.Color as ComposeColor
import com.lowagie.text.Chunk
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.Image
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfStamper
import com.lowagie.text.pdf.PdfWriter
import com.lowagie.text.pdf.draw.LineSeparator
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.chart.PlotPoint
import com.garvimex.chart.PlotStrokeCmd
import com.garvimex.chart.buildPlotStrokeCommands
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelValue
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.theme.ChartChannelColors
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.GeneralPath
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.min

/**
 * Shared by every table row and built once. DateTimeFormatter is immutable, so one instance can
 * serve all calls. It prints in the JVM's default zone with a two-digit year, so the same Instant
 * can read differently on machines with other time zones.
 */
private val pdfTableTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yy HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * Used only for the time column of the data tables. Chart axis labels use their own shorter
 * pattern inside buildSeriesChartPng.
 */
private fun Instant.toPdfTableTime(): String = pdfTableTimeFormatter.format(this)

/** Макс. строк в одной колонке фрагмента таблицы PDF (фрагмент = две колонки строк). */
private const val PDF_DATA_ROWS_PER_COLUMN_PER_CHUNK = 49

/**
 * Converts each component from 0..1 to 0..255 with rounding. For example, 0.5f gives 0.5*255+0.5 =
 * 128.0, which becomes 128. The coerceIn calls keep components that are slightly out of range from
 * making the java.awt.Color constructor throw. Alpha is dropped, so the result is always opaque.
 */
private fun composeColorToAwt(c: ComposeColor): Color =
    Color(
        (c.red * 255f + 0.5f).toInt().coerceIn(0, 255),
        (c.green * 255f + 0.5f).toInt().coerceIn(0, 255),
        (c.blue * 255f + 0.5f).toInt().coerceIn(0, 255),
    )

/**
 * Picks the chart line colour for a derived series by its code. Matching ignores case, so "td" and
 * "TD" both map to "derived:td".
 */
private fun pdfDerivedLineColor(code: String): Color {
    // Only the keys of the two known codes are lower-cased. Any other code keeps its original
    // case, so "Xy" gives the key "derived:Xy", while the alias passed below is still lower-cased
    // to "xy".
    val key = when (code.uppercase(Locale.ROOT)) {
        "TD" -> "derived:td"
        "AH" -> "derived:ah"
        else -> "derived:$code"
    }
    return composeColorToAwt(
        ChartChannelColors.resolve(key, alias = code.lowercase(Locale.ROOT), label = code),
    )
}

/**
 * Uses the raw device channel index, not the position among the selected channels. This keeps a
 * channel's colour the same whichever other channels are selected.
 */
private fun pdfLineColorForChannel(ch: DeviceChannel, rawChannelIndex: Int): Color =
    composeColorToAwt(ChartChannelColors.resolveForDeviceChannel(rawChannelIndex, ch))

/** Ищет системный TTF-шрифт с кириллицей; иначе — встроенная Helvetica. */
private fun loadPdfBaseFontWithCyrillic(): BaseFont {
    // The OS name decides which list of font paths is tried. Names containing "win" get the
    // Windows list. Names without "mac" or "darwin" get the Linux-style list, and the rest get the
    // macOS list.
    val osName = System.getProperty("os.name", "").lowercase(Locale.ROOT)
    val candidates = if (osName.contains("win")) {
        listOf(
            "C:/Windows/Fonts/arial.ttf",
            "C:/Windows/Fonts/calibri.ttf",
            "C:/Windows/Fonts/segoeui.ttf",
            "C:/Windows/Fonts/tahoma.ttf",
            "C:/Windows/Fonts/verdana.ttf",
        )
    } else if (!osName.contains("mac") && !osName.contains("darwin")) {
        listOf(
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/TTF/DejaVuSans.ttf",
            "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf",
            "/usr/share/fonts/liberation/LiberationSans-Regular.ttf",
            "/usr/share/fonts/truetype/freefont/FreeSans.ttf",
            "/usr/share/fonts/truetype/noto/NotoSans-Regular.ttf",
        )
    } else {
        listOf(
            "/System/Library/Fonts/Supplemental/Arial Unicode.ttf",
            "/Library/Fonts/Arial Unicode.ttf",
            "/System/Library/Fonts/Supplemental/Arial.ttf",
            "/Library/Fonts/Arial.ttf",
            "/System/Library/Fonts/Supplemental/Tahoma.ttf",
            "/System/Library/Fonts/Supplemental/Verdana.ttf",
            "/System/Library/Fonts/HelveticaNeue.ttc,0",
            "/System/Library/Fonts/Helvetica.ttc,0",
            "/Library/Fonts/Microsoft/Arial.ttf",
        )
    }
    // Candidates are tried in list order, and the first that loads wins. Identity-H encoding with
    // embedding lets Cyrillic text render without relying on fonts installed on the reader's
    // machine.
    for (path in candidates) {
        // Для .ttc после запятой указан индекс шрифта в коллекции
        val realPath = path.substringBefore(',')
        // The existence check uses the path without the ",index" suffix, but createFont below
        // receives the full path with the index. That is how a single face is chosen from a font
        // collection file.
        if (File(realPath).exists()) {
            // The return inside runCatching leaves the whole function on success. If createFont
            // throws, the failure is swallowed and the loop moves on to the next candidate.
            runCatching { return BaseFont.createFont(path, "Identity-H", true) }
        }
    }
    // Fallback when no candidate file loaded. It uses a non-embedded built-in font, first with the
    // Cp1251 code page and then with Cp1252 if that fails. With Cp1252, Cyrillic text cannot be
    // shown correctly.
    return runCatching { BaseFont.createFont("Helvetica", "Cp1251", false) }
        .getOrElse { BaseFont.createFont("Helvetica", "Cp1252", false) }
}

/** Дописывает нумерацию страниц «Страница N из M» и сохраняет PDF в файл. */
private fun stampPdfPageFooters(pdfBytes: ByteArray, outputFile: File, baseFont: BaseFont) {
    // Has to run on the finished document bytes, because the total page count M is only known
    // after Document.close. That is why the footer is stamped afterwards instead of being written
    // during layout.
    val reader = PdfReader(pdfBytes)
    val stamper = PdfStamper(reader, FileOutputStream(outputFile))
    val total = reader.numberOfPages
    val fs = 8f
    val footerColor = Color(55, 65, 81)
    val font = Font(baseFont, fs, Font.NORMAL, footerColor)
    try {
        // Pages are numbered from 1, and getOverContent draws above the existing page content. A
        // zero-page PDF would skip the loop and just be rewritten to the file.
        for (p in 1..total) {
            val cb: PdfContentByte = stamper.getOverContent(p)
            val page: Rectangle = reader.getPageSizeWithRotation(p)
            val xCenter = (page.left + page.right) / 2f
            // The footer baseline sits 20 points above the page's bottom edge, centred
            // horizontally. It fits inside the 30-point bottom margin set on the Document.
            val y = page.bottom + 20f
            val phrase = Phrase("Страница $p из $total", font)
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, phrase, xCenter, y, 0f)
        }
    } finally {
        // Closing the stamper is what writes the stamped PDF to outputFile. The finally block
        // makes sure this, and releasing the reader, also happen when drawing a footer throws.
        stamper.close()
        reader.close()
    }
}

fun generatePdfReport(data: DeviceData, settings: ReportSettings, output: File): File {
    val reportLang = settings.appLanguage
    val allChannels = data.deviceType.channels
    // Yields (raw channel index, channel) pairs for the channels that will appear. From here on,
    // "local" index means the position in this list and "raw" index means the device channel
    // index.
    val selectedPairs = reportVisibleChannelPairs(data.deviceType, settings.selectedChannelIndexes)
    val channels = selectedPairs.map { it.second }
    val channelIndexMap = selectedPairs.map { it.first }
    val rowsAll = collectRows(data, settings)
    // Narrows every row to the selected channels in selection order. For example, selected raw
    // indexes [0, 2] turn vals [a, b, c] into [a, c]. A raw index missing from a short row becomes
    // NaN, so every projected row has exactly channels.size values. The data tables rely on that
    // length.
    val rows = rowsAll.map { r ->
        DataRow(
            r.sessionNo,
            r.time,
            channelIndexMap.map { rawIdx -> r.vals.getOrElse(rawIdx) { Double.NaN } },
        )
    }
    // Keeps the unprojected rows keyed by (session, time). The derived columns can then read
    // temperature and humidity by raw index even when those channels are not selected. If two rows
    // share a key, associateBy keeps the last one.
    val fullRowsByKey = rowsAll.associateBy { it.sessionNo to it.time }

    // When this is null, the channel set has no usable temperature/humidity pairing. In that case
    // both derived columns and the dew-point note are left out, whatever the settings say.
    val derivedCfg = detectDerivedHygroConfigFromChannels(allChannels)
    val dewPointNote = if (settings.includeDerivedDewPoint && derivedCfg != null) {
        dewPointCalculationDescription(derivedCfg, reportLang)
    } else {
        null
    }

    val (derivedTdLong, derivedAhLong) = reportExportDerivedHygroColumnTitles(reportLang)
    val (derivedTdShort, derivedAhShort) = reportExportPdfDerivedShortTitles(reportLang)

    // Расчётный столбец (Td / AH): подпись графика, заголовок таблицы и функция значения по строке
    class PdfDerivedColumn(
        val code: String,
        val chartCaption: String,
        val tableHeader: String,
        val valueAt: (DataRow) -> Double,
    )

    // Holds zero, one or two derived columns, in the order Td then AH. The same list feeds the
    // charts, the data table and the violations table, so their derived columns always match.
    val derivedColumns = buildList {
        if (settings.includeDerivedDewPoint && derivedCfg != null) {
            add(
                PdfDerivedColumn("Td", derivedTdLong, derivedTdShort) { row ->
                    val r = fullRowsByKey[row.sessionNo to row.time] ?: row
                    val t = r.vals.getOrElse(derivedCfg.tempRawIdx) { Double.NaN }
                    val rh = r.vals.getOrElse(derivedCfg.rhRawIdx) { Double.NaN }
                    // A value is invalid if it is NaN, infinite or the device's "not available"
                    // marker. Either input being invalid makes the derived value NaN, which later
                    // prints as "n/a" and leaves a gap in the chart.
                    val tInvalid = t.isNaN() || t.isInfinite() || isChannelNA(t, data.deviceType)
                    val rhInvalid = rh.isNaN() || rh.isInfinite() || isChannelNA(rh, data.deviceType)
                    if (tInvalid || rhInvalid) {
                        Double.NaN
                    } else {
                        // The pressure may itself come from a channel of the same row. When no
                        // pressure is available, null is returned and Td becomes NaN instead of
                        // being computed with a guessed pressure.
                        val p = dewPointPressureHpaOrNull(derivedCfg) { rawIdx ->
                            r.vals.getOrElse(rawIdx) { Double.NaN }
                        }
                        if (p == null) Double.NaN else calcDewPointC(t, rh, p)
                    }
                },
            )
        }
        // Absolute humidity uses the same validity rule as Td. It needs only temperature and
        // relative humidity, with no pressure.
        if (settings.includeDerivedAbsoluteHumidity && derivedCfg != null) {
            add(
                PdfDerivedColumn("AH", derivedAhLong, derivedAhShort) { row ->
                    val r = fullRowsByKey[row.sessionNo to row.time] ?: row
                    val t = r.vals.getOrElse(derivedCfg.tempRawIdx) { Double.NaN }
                    val rh = r.vals.getOrElse(derivedCfg.rhRawIdx) { Double.NaN }
                    val tInvalid = t.isNaN() || t.isInfinite() || isChannelNA(t, data.deviceType)
                    val rhInvalid = rh.isNaN() || rh.isInfinite() || isChannelNA(rh, data.deviceType)
                    if (tInvalid || rhInvalid) {
                        Double.NaN
                    } else {
                        calcAbsoluteHumidityGm3(t, rh)
                    }
                },
            )
        }
    }
    val generatedAt = dateTimeString(java.time.Instant.now())

    // Loaded once and used both for every Font below and for the footer stamping. This keeps the
    // page numbers in the same face as the body text.
    val baseFont = loadPdfBaseFontWithCyrillic()

    // ── Шрифты ────────────────────────────────────────────────────────────
    val fontTitle      = Font(baseFont, 17f, Font.BOLD,   Color(17, 24, 39))
    val fontSubtitle   = Font(baseFont, 10f, Font.ITALIC, Color(31, 71, 153))
    val fontBold       = Font(baseFont, 8.5f, Font.BOLD,  Color(17, 24, 39))
    val fontNormal     = Font(baseFont, 8.5f, Font.NORMAL, Color(17, 24, 39))
    val fontSmallNorm  = Font(baseFont, 7.5f, Font.NORMAL, Color(17, 24, 39))
    val fontSmallGray  = Font(baseFont, 7f,   Font.NORMAL, Color(107, 114, 128))
    val fontHeader     = Font(baseFont, 7f,   Font.BOLD,   Color.WHITE)
    val fontTablePdf   = Font(baseFont, 8f,   Font.NORMAL,  Color(17, 24, 39))
    val fontHeaderPdf  = Font(baseFont, 8f,   Font.BOLD,    Color.WHITE)
    val fontMuted      = Font(baseFont, 7.5f, Font.NORMAL,  Color(107, 114, 128))
    val fontVioCount   = Font(baseFont, 8.5f, Font.BOLD,    Color(220, 38, 38))
    val fontVioOk      = Font(baseFont, 8.5f, Font.BOLD,    Color(22, 163, 74))

    // ── Документ ───────────────────────────────────────────────────────────
    // Альбомная ориентация через rotate()
    val doc = Document(PageSize.A4.rotate(), 20f, 20f, 26f, 30f)
    // The whole document is built in memory first. The footer pass needs the complete bytes to
    // know the page count before anything goes to the output file.
    val baos = ByteArrayOutputStream()
    PdfWriter.getInstance(doc, baos)
    doc.open()

    // ── 1. Титульная часть ────────────────────────────────────────────────
    doc.add(Paragraph(settings.docName, fontTitle).apply {
        alignment = Element.ALIGN_CENTER; spacingAfter = 4f
    })
    doc.add(Paragraph("Дата составления документа: $generatedAt", fontSubtitle).apply {
        alignment = Element.ALIGN_CENTER; spacingAfter = 14f
    })
    // A thin rule across 100% of the text width, drawn 2 points below the current line.
    doc.add(LineSeparator(0.5f, 100f, Color(200, 212, 232), Element.ALIGN_CENTER, -2f))
    doc.add(Chunk.NEWLINE)

    // ── 2. Сводка в два столбца ───────────────────────────────────────────
    val firstSession = data.sessions.firstOrNull()
    val lastSession  = data.sessions.lastOrNull()
    // The period comes from the first session only. When there are no sessions, the text shows
    // "—".
    val periodStr = firstSession?.let { formatPeriodPdf(it.period) } ?: "—"

    val filterDesc = buildString {
        // Any enabled filter counts here, including filters on channels that are not selected.
        // Only the selected channels get a line below, so the description can end up empty even
        // though filters are active.
        val hasFilters = settings.channelFilters.any { it.enabled } || settings.timeFilterEnabled
        if (!hasFilters) {
            append("—")
        } else {
            channels.forEachIndexed { localIdx, ch ->
                val idx = channelIndexMap[localIdx]
                // Filters are indexed by raw channel index, not by local index. A missing filter
                // entry just skips the channel.
                val f = settings.channelFilters.getOrNull(idx) ?: return@forEachIndexed
                if (!f.enabled) return@forEachIndexed
                // A blank bound prints as "—". Note that the line shows the upper bound first and
                // the lower bound second.
                val minLabel = f.minStr.ifBlank { "—" }
                val maxLabel = f.maxStr.ifBlank { "—" }
                append(
                    "${reportExportChannelColumnTitle(ch, idx, data.deviceType, reportLang)}: " +
                        "верх $maxLabel, низ $minLabel\n"
                )
            }
            if (settings.timeFilterEnabled) {
                append("Время: ${settings.timeFrom} — ${settings.timeTo}")
            }
        }
    }

    // Two equal-width columns: recording dates and filters on the left, object and device details
    // on the right.
    val metaTable = PdfPTable(2).apply {
        widthPercentage = 100f
        setWidths(floatArrayOf(1f, 1f))
        setSpacingAfter(14f)
    }
    fun metaCell(text: String, isKey: Boolean = false, bg: Color? = null): PdfPCell {
        val f = if (isKey) fontBold else fontNormal
        return PdfPCell(Phrase(text, f)).apply {
            borderColor = Color(200, 212, 232)
            setPadding(4f)
            if (bg != null) backgroundColor = bg
        }
    }

    // Paragraphs added through addElement use composite mode, so each line keeps its own font and
    // the cell grows to fit all lines.
    val leftCell = PdfPCell().apply {
        borderColor = Color(200, 212, 232)
        setPadding(6f)
        addElement(Paragraph("Дата и время записи:", fontBold))
        // Start comes from the first session and end from the last one. With no sessions, or a
        // missing timestamp, the text shows "—".
        addElement(Paragraph("Начало: ${firstSession?.startDateTime?.let { dateTimeString(it) } ?: "—"}", fontNormal))
        addElement(Paragraph("Окончание: ${lastSession?.endDateTime?.let { dateTimeString(it) } ?: "—"}", fontNormal))
        addElement(Paragraph("Период записи: $periodStr", fontNormal))
        addElement(Chunk.NEWLINE)
        addElement(Paragraph("Фильтры значений:", fontBold))
        addElement(Paragraph(filterDesc, fontNormal))
    }
    val rightCell = PdfPCell().apply {
        borderColor = Color(200, 212, 232)
        setPadding(6f)
        addElement(Paragraph("Объект контроля: ${settings.objectName}", fontNormal))
        addElement(Paragraph("Организация: ${settings.organization}", fontNormal))
        addElement(Paragraph("Исполнитель: ${settings.executor}", fontNormal))
        addElement(Paragraph("Тип прибора: ${settings.device?.typeTitle ?: "—"}", fontNormal))
        addElement(Paragraph("Серийный номер: ${settings.device?.serialNumber ?: "—"}", fontNormal))
        addElement(Paragraph("Имя устройства: ${settings.device?.name ?: "—"}", fontNormal))
    }
    metaTable.addCell(leftCell)
    metaTable.addCell(rightCell)
    doc.add(metaTable)

    if (dewPointNote != null) {
        doc.add(Paragraph("Расчёт Td: $dewPointNote", fontNormal).apply { spacingAfter = 10f })
    }

    // ── 3. Расчёт статистики ─────────────────────────────────────────────
    val period = data.sessions.firstOrNull()?.period ?: 1
    // Produces one threshold per selected channel in local order, built from the filter at the
    // matching raw index. emitDataRow and the violation filter index this list by local index.
    val thresholds = channels.mapIndexed { localIdx, _ ->
        val rawIdx = channelIndexMap[localIdx]
        toRawHazardThreshold(
            settings.channelFilters.getOrNull(rawIdx),
            data.deviceType,
            rawIdx,
        )
    }
    val stats = StatisticsCalculator.compute(
        rows = rows,
        channels = channels,
        periodSec = period,
        hazardThresholds = thresholds,
        hasHazard = settings.device?.config?.hasHazard ?: false,
        device = settings.device,
    )

    // ── 4. Графики ────────────────────────────────────────────────────────
    val chartChannelIndices = channels.indices.filter { ci ->
        pdfChannelHasPlottableValues(rows, ci, data.deviceType)
    }
    // The chart section, with its heading, appears only if at least one selected channel or
    // derived series has a plottable value. An empty heading is never printed.
    if (
        settings.includeChart && rows.isNotEmpty() &&
        (
            chartChannelIndices.isNotEmpty() ||
                derivedColumns.any { col -> pdfDerivedSeriesHasPlottableValues(rows, col.valueAt) }
            )
    ) {
        doc.add(Paragraph("Графики", fontBold).apply { spacingAfter = 6f })
        // Channels whose values are all NaN, infinite or "not available" were filtered out above,
        // so each chart drawn here has at least one real point.
        chartChannelIndices.forEach { ci ->
            val ch = channels[ci]
            val lineColor = pdfLineColorForChannel(ch, channelIndexMap[ci])
            val png = buildChannelChartPng(
                rows,
                ci,
                channelIndexMap[ci],
                data.deviceType,
                toDisplayHazardThreshold(settings.channelFilters.getOrNull(channelIndexMap[ci])),
                lineColor,
                reportLang,
                false,
            )
            // The PNG is 1200x340 pixels. scaleToFit shrinks it to fit a 760x210 point box while
            // keeping its aspect ratio.
            val img = Image.getInstance(png).apply { scaleToFit(760f, 210f) }
            val caption = reportExportChannelColumnTitle(ch, channelIndexMap[ci], data.deviceType, reportLang)
            // The chart is wrapped in a one-cell table with keep-together so the caption and image
            // do not split across a page break.
            val chartChunk = PdfPTable(1).apply {
                widthPercentage = 100f
                setKeepTogether(true)
                setSpacingAfter(10f)
            }
            chartChunk.addCell(
                PdfPCell().apply {
                    border = Rectangle.NO_BORDER
                    paddingLeft = 0f
                    paddingRight = 0f
                    paddingTop = 0f
                    paddingBottom = 2f
                    addElement(Paragraph(caption, fontBold))
                    addElement(Chunk.NEWLINE)
                    addElement(img)
                },
            )
            doc.add(chartChunk)
        }
        // Derived series are checked again one by one, because the section can open for a channel
        // chart while one derived series is all NaN.
        derivedColumns.forEach { col ->
            if (pdfDerivedSeriesHasPlottableValues(rows, col.valueAt)) {
                val lineColor = pdfDerivedLineColor(col.code)
                // Passes null for the threshold because derived series have no hazard limits. It
                // also passes a null device type, so only the gap check without a device type
                // applies to these values.
                val png = buildSeriesChartPng(
                    rows,
                    col.valueAt,
                    data.deviceType,
                    null,
                    lineColor,
                    reportLang,
                    false,
                )
                val img = Image.getInstance(png).apply { scaleToFit(760f, 210f) }
                val caption = col.chartCaption
                val chartChunk = PdfPTable(1).apply {
                    widthPercentage = 100f
                    setKeepTogether(true)
                    setSpacingAfter(10f)
                }
                chartChunk.addCell(
                    PdfPCell().apply {
                        border = Rectangle.NO_BORDER
                        paddingLeft = 0f
                        paddingRight = 0f
                        paddingTop = 0f
                        paddingBottom = 2f
                        addElement(Paragraph(caption, fontBold))
                        addElement(Chunk.NEWLINE)
                        addElement(img)
                    },
                )
                doc.add(chartChunk)
            }
        }
    }

    // ── 5. Сводная таблица ────────────────────────────────────────────────
    if (settings.includeSummary && channels.isNotEmpty() && rows.isNotEmpty()) {
        doc.add(Paragraph("Сводка по каналам", fontBold).apply { spacingAfter = 6f })
        // One label column plus one column per selected channel. Each addRow call must therefore
        // add exactly channels.size values, which holds because channelStats follows the channel
        // list.
        val statsTable = PdfPTable(channels.size + 1).apply {
            widthPercentage = 100f; setSpacingAfter(14f)
        }

        // Заголовок
        statsTable.addCell(PdfPCell(Phrase("", fontHeader)).apply {
            backgroundColor = Color(31, 63, 111); borderColor = Color(200, 212, 232); setPadding(3f)
        })
        channels.forEachIndexed { ci, ch ->
            statsTable.addCell(PdfPCell(Phrase(reportExportChannelColumnTitle(ch, channelIndexMap[ci], data.deviceType, reportLang), fontHeader)).apply {
                backgroundColor = Color(31, 63, 111); borderColor = Color(200, 212, 232); setPadding(3f)
                horizontalAlignment = Element.ALIGN_CENTER
            })
        }

        // The optional highlight gives the label cell and all value cells of the row the same
        // background. It is used below for the violation rows.
        fun addRow(label: String, values: List<String>, highlight: Boolean = false) {
            val bg = if (highlight) Color(255, 247, 237) else null
            statsTable.addCell(PdfPCell(Phrase(label, fontBold)).apply {
                borderColor = Color(200, 212, 232); setPadding(4f); if (bg != null) backgroundColor = bg
            })
            values.forEach { v ->
                statsTable.addCell(PdfPCell(Phrase(v, fontNormal)).apply {
                    borderColor = Color(200, 212, 232); setPadding(4f)
                    horizontalAlignment = Element.ALIGN_RIGHT; if (bg != null) backgroundColor = bg
                })
            }
        }
        // The same period value is repeated under every channel, since all channels share one
        // sampling period.
        addRow("Частота записи", stats.channelStats.map { "$period с" })
        addRow("Кол-во точек", stats.channelStats.map { it.count.toString() })
        // A channel with no counted points shows "n/a" instead of formatting min, max, mean or σ.
        // These values are formatted with the channel's own display rules through statValue.
        addRow("Минимум", stats.channelStats.mapIndexed { ci, cs ->
            if (cs.count == 0) "n/a" else statValue(data, channelIndexMap, ci, cs.min)
        })
        addRow("Максимум", stats.channelStats.mapIndexed { ci, cs ->
            if (cs.count == 0) "n/a" else statValue(data, channelIndexMap, ci, cs.max)
        })
        addRow("Среднее", stats.channelStats.mapIndexed { ci, cs ->
            if (cs.count == 0) "n/a" else statValue(data, channelIndexMap, ci, cs.mean)
        })
        addRow("СКО (σ)", stats.channelStats.mapIndexed { ci, cs ->
            if (cs.count == 0) "n/a" else statValue(data, channelIndexMap, ci, cs.stdDev)
        })
        // MKT is formatted only with the generic display precision. A null MKT for a channel that
        // does have points shows "—", which is kept apart from "n/a" for channels with no points.
        addRow("MKT, °C", stats.channelStats.map { ch ->
            if (ch.count == 0) "n/a" else ch.mkt?.let { m -> formatByDisplayPrecision(m) } ?: "—"
        })

        // Violation rows are added when the device reports hazard support or any selected channel
        // has a lower or upper limit.
        if (stats.hasHazard || thresholds.any { it.lo != null || it.hi != null }) {
            addRow("Нарушений ниже порога", stats.channelStats.map { it.violationsLo.toString() }, highlight = true)
            addRow("Нарушений выше порога", stats.channelStats.map { it.violationsHi.toString() }, highlight = true)
            addRow("Суммарное время нарушений", stats.channelStats.map { it.formatDuration(it.totalViolationsSec) }, highlight = true)
            // Formats with one decimal and a literal percent sign, so 12.345 becomes "12.3%". The
            // decimal separator follows the JVM default locale.
            addRow("% нарушений от интервала", stats.channelStats.map { "%.1f%%".format(it.violationPercent) }, highlight = true)
        }
        doc.add(statsTable)
    }

    // ── 6. Таблица данных ─────────────────────────────────────────────────
    if (settings.includeTable) {
        // The data table always starts on a fresh page. Its heading counts all projected rows, not
        // just the rows of one chunk.
        doc.newPage()
        doc.add(Paragraph("Детальные данные (${rows.size} строк)", fontBold).apply { spacingAfter = 6f })
        // Derived values are computed per row from the same lambdas used for the charts, so the
        // table and charts agree.
        val derivedPdfCols = derivedColumns.map { PdfDerivedTableColumn(it.tableHeader, it.valueAt) }
        appendPdfDualColumnDataTable(
            doc, rows, channels, channelIndexMap, data.deviceType, derivedPdfCols, thresholds,
            reportLang, fontHeaderPdf, fontTablePdf, true,
        )
    }

    // ── 7. Нарушения по каналам ───────────────────────────────────────────
    if (settings.includeViolations) {
        doc.newPage()
        doc.add(Paragraph(reportViolationsSectionTitle(reportLang), fontBold).apply { spacingAfter = 6f })

        // Нет порогов — не удалось оценить нарушения
        if (!violationThresholdsConfigured(thresholds)) {
            doc.add(Paragraph(reportViolationsNoThresholdsMessage(reportLang), fontMuted).apply {
                spacingAfter = 8f
            })
        } else {
            // Строки с нарушениями порогов
            val violationRows = filterReportViolationRows(rows, thresholds)
            if (violationRows.isEmpty()) {
                doc.add(Paragraph(reportViolationsNoneMessage(reportLang), fontVioOk).apply {
                    spacingAfter = 8f
                })
            } else {
                doc.add(
                    Paragraph(reportViolationsCountLabel(violationRows.size, reportLang), fontVioCount).apply {
                        spacingAfter = 4f
                    },
                )
                val derivedPdfColsViol = derivedColumns.map { PdfDerivedTableColumn(it.tableHeader, it.valueAt) }
                // Passes alignNumericRight = false, so values in the violations table keep the
                // default alignment, unlike the main data table.
                appendPdfDualColumnDataTable(
                    doc,
                    violationRows,
                    channels,
                    channelIndexMap,
                    data.deviceType,
                    derivedPdfColsViol,
                    thresholds,
                    reportLang,
                    fontHeaderPdf,
                    fontTablePdf,
                    alignNumericRight = false,
                )
            }
        }
    }

    // Closing the document flushes the last page into baos. The byte array is complete only after
    // this call.
    doc.close()
    val pdfBytes = baos.toByteArray()
    // The returned File is the same object passed in. It holds the stamped PDF, not the unstamped
    // bytes.
    stampPdfPageFooters(pdfBytes, output, baseFont)
    return output
}

/**
 * Returns true unconditionally in this file.
 */
fun isPdfReportGenerationSupported(): Boolean = true

/** PNG-график для одного канала — тот же рендер, что в полном PDF. */
internal fun reportExportChannelChartPng(
    rows: List<DataRow>,
    localChannelIndex: Int,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    thr: HazardThreshold?,
    lang: AppLanguage,
): ByteArray? {
    // Returns null, not an empty image, when the series has nothing to plot or the raw index does
    // not match a device channel. Callers must handle null.
    if (!pdfChannelHasPlottableValues(rows, localChannelIndex, deviceType)) return null
    val ch = deviceType.channels.getOrNull(rawChannelIndex) ?: return null
    val lineColor = pdfLineColorForChannel(ch, rawChannelIndex)
    // Draws with the same renderer, colours and straight segments as the charts in the full
    // report.
    return buildChannelChartPng(
        rows,
        localChannelIndex,
        rawChannelIndex,
        deviceType,
        thr,
        lineColor,
        lang,
        smoothCurves = false,
    )
}

/**
 * Таблица данных в две колонки: первая половина строк фрагмента слева, продолжение справа.
 * Форматирование значений — [formatChannelValue]; подсветка порогов на сырых значениях.
 */
private fun appendPdfDualColumnDataTable(
    doc: Document,
    tableRows: List<DataRow>,
    channels: List<DeviceChannel>,
    channelIndexMap: List<Int>,
    deviceType: DeviceType,
    derivedColumns: List<PdfDerivedTableColumn>,
    hazardThresholds: List<HazardThreshold>,
    reportLang: AppLanguage,
    fontHeaderPdf: Font,
    fontTablePdf: Font,
    alignNumericRight: Boolean,
) {
    // An empty list adds nothing at all, not even a header row.
    if (tableRows.isEmpty()) return

    // One block holds №, session, date/time, each channel and each derived column. The full table
    // is two such blocks with a narrow gutter column between them.
    val colBlock = 3 + channels.size + derivedColumns.size
    val gutterRel = 0.032f
    // Relative weights per column: 0.14 for №, 0.16 for session, 0.52 for date/time and 0.38 for
    // each value column.
    val block = FloatArray(colBlock) { i ->
        when (i) {
            0 -> 0.14f
            1 -> 0.16f
            2 -> 0.52f
            else -> 0.38f
        }
    }
    val blockSum = block.sum()
    // Scales the weights so both blocks plus the gutter add up to 1. For example, with two
    // channels and no derived columns the block sums to 1.58. The scale is then (1 - 0.032) / 3.16
    // ≈ 0.3063, and 2 × 1.58 × 0.3063 + 0.032 ≈ 1.
    val scale = (1f - gutterRel) / (2f * blockSum)
    val scaledBlock = FloatArray(colBlock) { block[it] * scale }
    // Width layout: the left block, then the gutter at index colBlock, then the right block. The
    // right block copies the left one, shifted by colBlock + 1.
    val fullWidths = FloatArray(colBlock * 2 + 1) { i ->
        when {
            i < colBlock -> scaledBlock[i]
            i == colBlock -> gutterRel
            else -> scaledBlock[i - colBlock - 1]
        }
    }

    // A chunk holds up to 98 rows: 49 down the left block and 49 down the right. The
    // coerceAtLeast(2) keeps a chunk from being empty if the per-column constant is lowered.
    val maxMeasPerChunk = (PDF_DATA_ROWS_PER_COLUMN_PER_CHUNK * 2).coerceAtLeast(2)
    var chunkStart = 0
    // For example, 150 rows give a first chunk of 98 rows (49 + 49) and then a second chunk of 52
    // rows (26 + 26). Every chunk after the first starts on a new page.
    while (chunkStart < tableRows.size) {
        val chunkLen = min(maxMeasPerChunk, tableRows.size - chunkStart)
        if (chunkStart > 0) doc.newPage()
        // headerRows = 1 repeats the header if the table still breaks across pages. Keep-together
        // and no row splitting aim to keep each chunk on one page.
        val dualTable = PdfPTable(colBlock * 2 + 1).apply {
            widthPercentage = 100f
            setWidths(fullWidths)
            headerRows = 1
            setKeepTogether(true)
            isSplitRows = false
        }
        fun addHeaderBlock() {
            dualTable.addCell(headerCellPdf(fontHeaderPdf, "№"))
            dualTable.addCell(headerCellPdf(fontHeaderPdf, "Сесс."))
            dualTable.addCell(headerCellPdf(fontHeaderPdf, "Дата/время"))
            channels.forEachIndexed { ci, ch ->
                dualTable.addCell(
                    headerCellPdf(
                        fontHeaderPdf,
                        reportExportPdfCompactChannelHeader(ch, channelIndexMap[ci], deviceType, reportLang),
                    ),
                )
            }
            derivedColumns.forEach { col ->
                dualTable.addCell(headerCellPdf(fontHeaderPdf, col.tableHeader))
            }
        }
        // The header is emitted twice with a gutter cell between them. The table's first row
        // therefore holds exactly colBlock * 2 + 1 cells, matching the width array.
        addHeaderBlock()
        dualTable.addCell(gutterHeaderCell(fontHeaderPdf))
        addHeaderBlock()
        // The left half gets the extra row when the count is odd. For example, 51 rows give 26 on
        // the left and 25 on the right, and the last right-hand slot is filled with blanks.
        val leftColRows = (chunkLen + 1) / 2
        for (j in 0 until leftColRows) {
            val gi = chunkStart + j
            // The stripe colour comes from the left row's global index and is used for both
            // halves. Each printed line is therefore one colour across the whole table.
            val even = gi % 2 == 0
            // displayIndex is the index across all chunks, so the № column keeps counting up from
            // one chunk to the next instead of restarting.
            emitDataRow(
                dualTable,
                derivedColumns,
                fontTablePdf,
                alignNumericRight,
                hazardThresholds,
                deviceType,
                channelIndexMap,
                tableRows[gi],
                gi,
                even,
            )
            dualTable.addCell(gutterDataCell(fontTablePdf, even))
            // The right half continues where the left half stops. On line j it shows row
            // chunkStart + leftColRows + j.
            val gr = chunkStart + leftColRows + j
            if (gr < chunkStart + chunkLen) {
                emitDataRow(
                    dualTable,
                    derivedColumns,
                    fontTablePdf,
                    alignNumericRight,
                    hazardThresholds,
                    deviceType,
                    channelIndexMap,
                    tableRows[gr],
                    gr,
                    even,
                )
            } else {
                // Fills the right half with blank cells so each table row keeps its full cell
                // count and the gutter stays aligned.
                emitEmptyBlock(colBlock, dualTable, fontTablePdf, alignNumericRight, even)
            }
        }
        doc.add(dualTable)
        chunkStart += chunkLen
    }
}

/**
 * channelIndexInRow is a local index into a projected row. An empty list gives false, so a chart
 * is never drawn for an empty series.
 */
private fun pdfChannelHasPlottableValues(rows: List<DataRow>, channelIndexInRow: Int, deviceType: DeviceType): Boolean =
    rows.any { row ->
        val v = row.vals.getOrElse(channelIndexInRow) { Double.NaN }
        !v.isNaN() && !v.isInfinite() && !isChannelNA(v, deviceType)
    }

/**
 * Unlike the channel check, this has no "not available" test. The derived lambdas already turn
 * such inputs into NaN.
 */
private fun pdfDerivedSeriesHasPlottableValues(rows: List<DataRow>, valueAt: (DataRow) -> Double): Boolean =
    rows.any { row ->
        val v = valueAt(row)
        !v.isNaN() && !v.isInfinite()
    }

/**
 * Formats seconds as hours:minutes:seconds without wrapping at a day. For example, 3725 gives
 * "1:02:05" and 90000 gives "25:00:00".
 */
private fun formatPeriodPdf(seconds: Int): String {
    val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
    return "%d:%02d:%02d".format(h, m, s)
}

/**
 * Adapts one channel to buildSeriesChartPng. The gap test runs on the raw value with the device
 * type, and only then is the value converted for display. In the converted series, gaps appear
 * only as NaN.
 */
private fun buildChannelChartPng(
    rows: List<DataRow>,
    channelIndex: Int,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    thr: HazardThreshold?,
    lineColor: Color,
    lang: AppLanguage,
    smoothCurves: Boolean,
): ByteArray = buildSeriesChartPng(
    rows,
    valueAt = { row ->
        val raw = row.vals.getOrElse(channelIndex) { Double.NaN }
        when {
            // Gap values become NaN before conversion, so displayChannelValue never sees a gap
            // marker.
            isReportPdfChartGapValue(raw, deviceType) -> Double.NaN
            else -> displayChannelValue(raw, deviceType, rawChannelIndex)
        }
    },
    // Пропуски уже переведены в NaN
    deviceType = null,
    thr = thr,
    lineColor = lineColor,
    lang = lang,
    smoothCurves = smoothCurves,
)

/**
 * Draws onto a fixed 1200x340 canvas: grid, axis labels, optional dashed threshold lines, dashed
 * session boundaries, dashed gap runs, and solid curve segments. It reads rows[idx] for the time
 * labels, so rows must not be empty. The callers make sure of this by checking for plottable
 * values first.
 */
private fun buildSeriesChartPng(
    rows: List<DataRow>,
    valueAt: (DataRow) -> Double,
    deviceType: DeviceType?,
    thr: HazardThreshold?,
    lineColor: Color,
    lang: AppLanguage,
    smoothCurves: Boolean,
): ByteArray {
    // Margins in pixels: 96 on the left leave room for the value labels, and 58 at the bottom
    // leave room for the time labels and the axis title.
    val w = 1200; val h = 340; val left = 96; val right = 24; val top = 24; val bottom = 58
    val plotW = (w - left - right).toFloat(); val plotH = (h - top - bottom).toFloat()
    val points = rows.map(valueAt)
    val nonNa = points.filter {
        !isReportPdfChartGapValue(it, deviceType)
    }

    // With no usable points, the y range falls back to 0..1 so the grid and labels can still be
    // drawn.
    val yMinRaw = nonNa.minOrNull() ?: 0.0
    val yMaxRaw = nonNa.maxOrNull() ?: 1.0
    // Pads 12% of the range above and below, using at least 0.1 as the range. For example, data
    // from 20 to 25 gives a pad of 0.6 and an axis from 19.4 to 25.6. Flat data at 20 gives a pad
    // of 0.012 and an axis from 19.988 to 20.012.
    val pad = ((yMaxRaw - yMinRaw).coerceAtLeast(0.1)) * 0.12
    val yMin = yMinRaw - pad
    val yMax = yMaxRaw + pad
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

    // фон
    g.color = java.awt.Color(250,250,250); g.fillRect(0,0,w,h)

    // сетка и подписи осей
    val yTicks = 6
    val xTicks = 6
    val fmtX = java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(java.time.ZoneId.systemDefault())

    g.color = java.awt.Color(229,231,235)
    g.font = g.font.deriveFont(11f)

    // Draws seven horizontal grid lines, from i = 0 at the top (yMax) down to i = 6 at the bottom
    // (yMin). Each value label is drawn at the left edge, outside the plot area.
    for (i in 0..yTicks) {
        val y = top + (plotH * i / yTicks).toInt()
        g.drawLine(left,y,w-right,y)
        val v = yMax - (yMax - yMin) * (i.toDouble() / yTicks)
        g.color = java.awt.Color(107,114,128)
        g.drawString(String.format("%.1f", v), 8, y + 4)
        g.color = java.awt.Color(229,231,235)
    }

    for (i in 0..xTicks) {
        val x = left + (plotW * i / xTicks).toInt()
        g.drawLine(x,top,x,top+plotH.toInt())

        // Each x label shows the time of the row nearest its grid line. For example, with 121
        // rows, i = 3 gives (120 × 3) / 6 = 60. Labels follow row index, not elapsed time, so
        // uneven sampling or pauses between sessions are not spaced to scale.
        val idx = (((rows.size-1)*i).toFloat()/xTicks).toInt().coerceIn(0, rows.lastIndex)
        val label = fmtX.format(rows[idx].time)

        g.color = java.awt.Color(107,114,128)
        g.drawString(label, x-34, h-12)
        g.color = java.awt.Color(229,231,235)
    }

    // оси
    g.color = java.awt.Color(55,65,81)
    g.stroke = BasicStroke(1.4f)
    g.drawLine(left,top,left,top+plotH.toInt())
    g.drawLine(left,top+plotH.toInt(),w-right,top+plotH.toInt())

    // подписи осей
    g.color = java.awt.Color(55,65,81)
    g.font = g.font.deriveFont(12f)
    val yAxisLabel = I18n.string(lang, TrKey.CHART_AXIS_VALUE)
    val xAxisLabel = I18n.string(lang, TrKey.CHART_AXIS_TIME)
    g.drawString(yAxisLabel, 10, 14)
    g.drawString(xAxisLabel, w/2-18, h-2)

    // пороги
    val thrLineColor = java.awt.Color(lineColor.red, lineColor.green, lineColor.blue, (0.7f * 255).toInt())
    if (thr?.lo != null) {
        // yOf clamps, so a limit outside the padded data range is drawn along the top or bottom
        // edge of the plot.
        val y = yOf(yMin,yMax,top,plotH,thr.lo).toInt()
        g.stroke = BasicStroke(1.2f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND,1f,floatArrayOf(6f,4f),0f)
        g.color = thrLineColor; g.drawLine(left,y,w-right,y)
        // The label sits 4 pixels above the line and starts 96 pixels in from the right canvas
        // edge (72 plus the 24-pixel right margin).
        g.color = lineColor; g.drawString(
            I18n.string(lang, TrKey.CHART_PDF_THRESH_LO_FMT, String.format("%.1f", thr.lo)),
            w - right - 72, y - 4,
        )
    }
    if (thr?.hi != null) {
        val y = yOf(yMin,yMax,top,plotH,thr.hi).toInt()
        g.stroke = BasicStroke(1.2f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND,1f,floatArrayOf(6f,4f),0f)
        g.color = thrLineColor; g.drawLine(left,y,w-right,y)
        g.color = lineColor; g.drawString(
            I18n.string(lang, TrKey.CHART_PDF_THRESH_HI_FMT, String.format("%.1f", thr.hi)),
            w - right - 72, y - 4,
        )
    }

    // кривая
    g.stroke = BasicStroke(2f)
    g.color = lineColor

    var i = 0
    val sessionBoundaryStroke = BasicStroke(
        1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0f, floatArrayOf(5f, 5f), 0f,
    )
    val sessionBoundaryColor = java.awt.Color(107, 114, 128, (0.55f * 255).toInt())
    val gapStroke = BasicStroke(
        2f,
        BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_ROUND,
        0f,
        floatArrayOf(10f, 7f),
        0f,
    )
    val solidCurveStroke = BasicStroke(2f)
    // Gap runs are drawn as a dashed line at the middle of the actual data range. With no data,
    // they use the middle of the padded axis.
    val gapYData = if (nonNa.isEmpty()) (yMin + yMax) / 2.0 else (nonNa.min() + nonNa.max()) / 2.0
    val gapY = yOf(yMin, yMax, top, plotH, gapYData)
    val gapColor = java.awt.Color(lineColor.red, lineColor.green, lineColor.blue, (0.63f * 255).toInt())
    val plotTop = top
    val plotBottom = top + plotH.toInt()

    val sessionBoundariesX = reportPdfSessionBoundaryX(rows) { idx ->
        xOf(left, plotW, rows, idx)
    }
    // Session boundaries are drawn before the curve so the curve stays on top of them.
    sessionBoundariesX.forEach { bx ->
        g.stroke = sessionBoundaryStroke
        g.color = sessionBoundaryColor
        g.drawLine(bx.toInt(), plotTop, bx.toInt(), plotBottom)
    }

    while (i < points.size) {
        // A gap run ends at the first plottable point or the first change of session. It always
        // takes its first element, even if that element starts a new session.
        if (isReportPdfChartGapValue(points[i], deviceType)) {
            val gStart = i
            while (
                i < points.size &&
                isReportPdfChartGapValue(points[i], deviceType) &&
                (i <= gStart || rows[i].sessionNo == rows[i - 1].sessionNo)
            ) i++
            val gEnd = i - 1
            g.stroke = gapStroke
            g.color = gapColor
            // A dashed line from the first to the last gap position. A single-point gap gives a
            // zero-length line.
            g.drawLine(
                xOf(left, plotW, rows, gStart).toInt(),
                gapY.toInt(),
                xOf(left, plotW, rows, gEnd).toInt(),
                gapY.toInt(),
            )
            continue
        }
        g.stroke = solidCurveStroke
        g.color = lineColor
        val segment = ArrayList<PlotPoint>(points.size)
        // A solid segment also breaks at a session change. For example, the values [1, NaN, NaN,
        // 3, 4] in one session give the lone point 1, a gap over indexes 1–2, and a segment for
        // 3–4.
        while (
            i < points.size &&
            !isReportPdfChartGapValue(points[i], deviceType) &&
            (segment.isEmpty() || rows[i].sessionNo == rows[i - 1].sessionNo)
        ) {
            val v = points[i]
            segment.add(PlotPoint(xOf(left, plotW, rows, i), yOf(yMin, yMax, top, plotH, v)))
            i++
        }
        // A segment with only one point is not drawn, so an isolated reading between gaps leaves
        // no mark on the chart.
        if (segment.size >= 2) {
            val gp = GeneralPath()
            // Each stroke command becomes a GeneralPath call: MoveTo, LineTo or a cubic curveTo.
            // The smoothCurves flag is passed through to buildPlotStrokeCommands.
            buildPlotStrokeCommands(segment, smoothCurves).forEach { cmd ->
                when (cmd) {
                    is PlotStrokeCmd.MoveTo -> gp.moveTo(cmd.x.toDouble(), cmd.y.toDouble())
                    is PlotStrokeCmd.LineTo -> gp.lineTo(cmd.x.toDouble(), cmd.y.toDouble())
                    is PlotStrokeCmd.CubicTo -> gp.curveTo(
                        cmd.x1.toDouble(),
                        cmd.y1.toDouble(),
                        cmd.x2.toDouble(),
                        cmd.y2.toDouble(),
                        cmd.x.toDouble(),
                        cmd.y.toDouble(),
                    )
                }
            }
            g.draw(gp)
        }
    }

    g.dispose()
    // Graphics are released before encoding. The PNG bytes come back in memory for
    // Image.getInstance, without any temporary file.
    return ByteArrayOutputStream().use { bos -> ImageIO.write(img, "png", bos); bos.toByteArray() }
}

/**
 * Spreads rows evenly by index across the plot width. With one row the divisor is 1, so that
 * single point sits at the left edge.
 */
private fun xOf(left: Int, plotW: Float, rows: List<DataRow>, i: Int) =
    left + plotW * i / (rows.size - 1).coerceAtLeast(1)

/**
 * A tiny floor on the divisor avoids dividing by zero when yMax equals yMin. Clamping frac keeps
 * every value inside the plot: larger values map to the top and smaller ones to the bottom.
 */
private fun yOf(yMin: Double, yMax: Double, top: Int, plotH: Float, v: Double): Float {
    val frac = ((v - yMin) / (yMax - yMin).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)
    return (top + plotH * (1.0 - frac)).toFloat()
}

/**
 * Maps a local channel index to its raw index for formatting. If the local index is outside the
 * map, it falls back to the local index itself.
 */
private fun statValue(data: DeviceData, channelIndexMap: List<Int>, localIdx: Int, value: Double): String =
    formatChannelValue(value, data.deviceType, channelIndexMap.getOrElse(localIdx) { localIdx })

// ═══════════════════════════════════════════════════════════════════════════
// Вспомогательные функции таблицы данных (две колонки строк)
// ═══════════════════════════════════════════════════════════════════════════

private fun headerCellPdf(fontHeaderPdf: Font, text: String): PdfPCell =
    PdfPCell(Phrase(text, fontHeaderPdf)).apply {
        backgroundColor = Color(31, 63, 111)
        borderColor = Color(200, 212, 232)
        setPadding(1.2f)
        horizontalAlignment = Element.ALIGN_CENTER
        // No wrapping, so each compact header stays on one line even if it overflows its narrow
        // column.
        isNoWrap = true
    }

private fun dataCellPdf(
    fontTablePdf: Font,
    alignNumericRight: Boolean,
    text: String,
    even: Boolean,
    highlight: Boolean = false,
    numeric: Boolean = false,
): PdfPCell =
    PdfPCell(Phrase(text, fontTablePdf)).apply {
        // A violation highlight wins over the stripe colour. Otherwise even rows get one
        // background and odd rows the other.
        backgroundColor = when {
            highlight -> Color(255, 238, 238)
            even -> Color.WHITE
            else -> Color(249, 250, 251)
        }
        borderColor = Color(229, 231, 235)
        setPadding(1.2f)
        // Right alignment needs both a numeric cell and alignNumericRight. The №, session and time
        // cells never set numeric, so they keep the default alignment.
        if (numeric && alignNumericRight) horizontalAlignment = Element.ALIGN_RIGHT
        isNoWrap = true
    }

/** Разделительная колонка между левой и правой половинами таблицы. */
private fun gutterHeaderCell(fontHeaderPdf: Font): PdfPCell =
    PdfPCell(Phrase("", fontHeaderPdf)).apply {
        backgroundColor = Color(31, 63, 111)
        // The gutter draws only its left and right borders, so the two halves look like separate
        // tables.
        border = Rectangle.LEFT or Rectangle.RIGHT
        borderWidthLeft = 1f
        borderWidthRight = 1f
        borderColorLeft = Color(124, 140, 168)
        borderColorRight = Color(124, 140, 168)
        horizontalAlignment = Element.ALIGN_CENTER
        verticalAlignment = Element.ALIGN_MIDDLE
    }

private fun gutterDataCell(fontTablePdf: Font, even: Boolean): PdfPCell =
    PdfPCell(Phrase("", fontTablePdf)).apply {
        backgroundColor = if (even) Color.WHITE else Color(249, 250, 251)
        border = Rectangle.LEFT or Rectangle.RIGHT
        borderWidthLeft = 1f
        borderWidthRight = 1f
        borderColorLeft = Color(209, 213, 219)
        borderColorRight = Color(209, 213, 219)
    }

private fun emitDataRow(
    dualTable: PdfPTable,
    derivedColumns: List<PdfDerivedTableColumn>,
    fontTablePdf: Font,
    alignNumericRight: Boolean,
    hazardThresholds: List<HazardThreshold>,
    deviceType: DeviceType,
    channelIndexMap: List<Int>,
    row: DataRow,
    displayIndex: Int,
    even: Boolean,
) {
    // The cells must be added in this order to fill the block left to right: № (1-based), session,
    // time, then each value.
    dualTable.addCell(dataCellPdf(fontTablePdf, alignNumericRight, (displayIndex + 1).toString(), even))
    dualTable.addCell(dataCellPdf(fontTablePdf, alignNumericRight, row.sessionNo.toString(), even))
    dualTable.addCell(dataCellPdf(fontTablePdf, alignNumericRight, row.time.toPdfTableTime(), even))
    // Each value is matched with its threshold by local index. For this to line up, the row must
    // be projected so that vals has exactly channels.size entries; otherwise every later cell
    // shifts out of its column.
    row.vals.forEachIndexed { ci, v ->
        if (v.isNaN()) {
            dualTable.addCell(dataCellPdf(fontTablePdf, alignNumericRight, "n/a", even, numeric = true))
        } else {
            val thr = hazardThresholds.getOrNull(ci)
            // Only channel values can be highlighted. Derived columns below are never checked
            // against a threshold.
            val outOfRange = violatesHazard(thr, v)
            dualTable.addCell(
                dataCellPdf(
                    fontTablePdf,
                    alignNumericRight,
                    formatChannelValue(v, deviceType, channelIndexMap.getOrElse(ci) { ci }),
                    even,
                    outOfRange,
                    numeric = true,
                ),
            )
        }
    }
    // NaN prints as "n/a". Any other value, including infinity, goes through
    // formatByDisplayPrecision, since derived columns have no channel-specific format.
    derivedColumns.forEach { col ->
        val v = col.valueAt(row)
        if (v.isNaN()) {
            dualTable.addCell(dataCellPdf(fontTablePdf, alignNumericRight, "n/a", even, numeric = true))
        } else {
            dualTable.addCell(
                dataCellPdf(fontTablePdf, alignNumericRight, formatByDisplayPrecision(v), even, numeric = true),
            )
        }
    }
}

private fun emitEmptyBlock(
    colBlock: Int,
    dualTable: PdfPTable,
    fontTablePdf: Font,
    alignNumericRight: Boolean,
    even: Boolean,
) {
    // Adds exactly one block's worth of blank cells in the row's stripe colour.
    repeat(colBlock) {
        dualTable.addCell(dataCellPdf(fontTablePdf, alignNumericRight, "", even))
    }
}
