/*
 * Formats and parses dates and times for display and input. Each formatting call reads
 * DateFormatPrefs and picks either the user's pattern or the OS format, so a settings change
 * applies on the next call. On Windows the OS format comes from the registry through a `reg query`
 * child process, and the result is cached for 30 seconds behind a lock. Parsing tries ISO-8601
 * first, then localized, user and fixed patterns, in that order. The file also converts device
 * epoch seconds (local wall time) to Instant and back, and masks and validates HH:MM:SS text typed
 * by the user.
 */
package com.garvimex.common

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Fallback locale for an invalid custom pattern and a second locale to try when parsing device
 * dates.
 */
val localeRU: Locale = Locale.Builder().setLanguage("ru").setRegion("RU").build()
private const val WINDOWS_INTERNATIONAL_REG_KEY = "HKCU\\Control Panel\\International"
/**
 * Registry values are reread after this age, so a change to Windows regional settings shows up
 * within 30 seconds.
 */
private const val WINDOWS_PREFS_CACHE_TTL_MS = 30_000L
/**
 * Holds the time of the read and its result. A null result is cached too, so a failed read is not
 * retried until the TTL expires. Volatile lets the fast path read it without the lock.
 */
@Volatile
private var windowsInternationalPrefsCache: Pair<Long, WindowsInternationalPrefs?>? = null
private val windowsInternationalPrefsLock = Any()

/**
 * Uses LocaleName from the Windows registry when it is readable, otherwise the JVM default FORMAT
 * locale.
 */
private fun osFormatLocale(): Locale {
    windowsInternationalPrefs()?.locale?.let { return it }
    return Locale.getDefault(Locale.Category.FORMAT)
}

/**
 * Returns null on any process failure, timeout or nonzero exit, or when sShortDate is missing or
 * blank. Callers then fall back to localized MEDIUM formats.
 */
private fun readWindowsInternationalPrefs(): WindowsInternationalPrefs? {
    val regOutput = runCatching {
        val process = ProcessBuilder("reg", "query", WINDOWS_INTERNATIONAL_REG_KEY)
            .redirectErrorStream(true)
            .start()
        // Bounds a hanging `reg` call to about 1.2 s, then kills the process and treats the read
        // as failed.
        if (!process.waitFor(1_200, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            return@runCatching null
        }
        if (process.exitValue() != 0) return@runCatching null
        process.inputStream.bufferedReader().use { it.readText() }
    }.getOrNull() ?: return null

    val values = parseRegistryValues(regOutput)
    val datePattern = values["sShortDate"]
        ?.takeIf { it.isNotBlank() }
        ?.let { normalizeWindowsDatePattern(it) }
        ?: return null
    // sTimeFormat is preferred and sShortTime is used only when it is absent. Without either, a
    // 24-hour pattern with seconds is used.
    val timePattern = (values["sTimeFormat"] ?: values["sShortTime"])
        ?.takeIf { it.isNotBlank() }
        ?.let { normalizeWindowsTimePattern(it) }
        ?: "HH:mm:ss"
    // A tag such as "ru-RU" becomes a Locale. A tag that yields an empty language falls back to
    // the JVM default.
    val locale = values["LocaleName"]
        ?.takeIf { it.isNotBlank() }
        ?.let { Locale.forLanguageTag(it) }
        ?.takeIf { it.language.isNotBlank() }
        ?: Locale.getDefault(Locale.Category.FORMAT)

    return WindowsInternationalPrefs(
        locale = locale,
        datePattern = datePattern,
        timePattern = timePattern
    )
}

/**
 * Double-checked caching: the unlocked check serves fresh entries, and the check repeated under
 * the lock ensures that concurrent callers with a stale cache start only one registry read.
 */
private fun windowsInternationalPrefs(): WindowsInternationalPrefs? {
    if (!isWindows()) return null
    val now = System.currentTimeMillis()
    val cached = windowsInternationalPrefsCache
    if (cached != null && now - cached.first < WINDOWS_PREFS_CACHE_TTL_MS) {
        return cached.second
    }
    synchronized(windowsInternationalPrefsLock) {
        val nowUnderLock = System.currentTimeMillis()
        val cachedUnderLock = windowsInternationalPrefsCache
        if (cachedUnderLock != null && nowUnderLock - cachedUnderLock.first < WINDOWS_PREFS_CACHE_TTL_MS) {
            return cachedUnderLock.second
        }
        val loaded = readWindowsInternationalPrefs()
        // Stamped with the time taken before the read, so the read's own duration counts toward
        // the TTL.
        windowsInternationalPrefsCache = nowUnderLock to loaded
        return loaded
    }
}

/**
 * Parses lines such as "sShortDate    REG_SZ    dd.MM.yyyy". The split limit of 3 keeps spaces
 * inside the value. Lines without a REG_ type, such as the key header or blank lines, are skipped,
 * and a repeated name keeps its last value.
 */
private fun parseRegistryValues(regOutput: String): Map<String, String> {
    val result = linkedMapOf<String, String>()
    regOutput.lineSequence().forEach { line ->
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        if (parts.size == 3 && parts[1].startsWith("REG_")) {
            result[parts[0]] = parts[2].trim()
        }
    }
    return result
}

/**
 * Converts Windows date letters to java.time letters. "ddd" and "dddd" are day names, becoming
 * "EEE" and "EEEE"; "d" and "dd" stay day numbers; any run of "g" becomes era "G". For example,
 * "dddd, d MMMM yyyy" becomes "EEEE, d MMMM yyyy".
 */
private fun normalizeWindowsDatePattern(pattern: String): String? {
    val normalized = replaceUnquotedPatternRuns(pattern) { ch, count ->
        when (ch) {
            'd' -> if (count >= 4) "EEEE" else if (count == 3) "EEE" else "d".repeat(count)
            'g' -> "G"
            else -> ch.toString().repeat(count)
        }
    }
    return normalized
}

/**
 * Any run of "t" or "T" (the AM/PM marker) becomes "a", so "h:mm:ss tt" becomes "h:mm:ss a". Hour,
 * minute and second letters pass through unchanged.
 */
private fun normalizeWindowsTimePattern(pattern: String): String? {
    return replaceUnquotedPatternRuns(pattern) { ch, count ->
        when (ch.lowercaseChar()) {
            't' -> "a"
            else -> ch.toString().repeat(count)
        }
    }
}

/**
 * Walks the pattern and hands each run of one repeated unquoted letter to the replacement,
 * together with its length. Single quotes are copied and toggle the quoted state. A doubled quote
 * is an escaped literal and does not toggle it. Quoted text and non-letters are copied verbatim,
 * so in "d 'de' MMMM" only "d" and "MMMM" are replaced.
 */
private fun replaceUnquotedPatternRuns(
    pattern: String,
    replacement: (ch: Char, count: Int) -> String
): String {
    val out = StringBuilder(pattern.length)
    var i = 0
    var inQuote = false
    while (i < pattern.length) {
        val ch = pattern[i]
        if (ch == '\'') {
            out.append(ch)
            if (i + 1 < pattern.length && pattern[i + 1] == '\'') {
                out.append(pattern[i + 1])
                i += 2
                continue
            }
            inQuote = !inQuote
            i += 1
            continue
        }
        if (!inQuote && ch.isLetter()) {
            var j = i + 1
            // A run covers only the identical character, so "dM" yields two runs of length 1.
            while (j < pattern.length && pattern[j] == ch) j += 1
            out.append(replacement(ch, j - i))
            i = j
            continue
        }
        out.append(ch)
        i += 1
    }
    return out.toString()
}

/**
 * Joins the date and time patterns with one space. If ofPattern rejects the converted pattern, the
 * exception becomes null and the caller falls back to the localized format.
 */
private fun windowsDateTimeFormatter(): DateTimeFormatter? {
    val prefs = windowsInternationalPrefs() ?: return null
    return runCatching {
        DateTimeFormatter.ofPattern("${prefs.datePattern} ${prefs.timePattern}", prefs.locale)
            .withZone(ZoneId.systemDefault())
    }.getOrNull()
}

private fun windowsDateFormatter(): DateTimeFormatter? {
    val prefs = windowsInternationalPrefs() ?: return null
    return runCatching {
        DateTimeFormatter.ofPattern(prefs.datePattern, prefs.locale)
            .withZone(ZoneId.systemDefault())
    }.getOrNull()
}

/**
 * Windows registry patterns take priority. Otherwise the JVM's localized MEDIUM style is used with
 * the OS format locale.
 */
private fun systemDateTimeFormatter(): DateTimeFormatter {
    return windowsDateTimeFormatter()
        ?: DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(osFormatLocale())
            .withZone(ZoneId.systemDefault())
}

private fun systemDateFormatter(): DateTimeFormatter {
    return windowsDateFormatter()
        ?: DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(osFormatLocale())
            .withZone(ZoneId.systemDefault())
}

/**
 * A blank preference uses the default pattern. A pattern that ofPattern rejects falls back to the
 * same pattern with localeRU. A valid pattern takes month and day names from the OS locale.
 */
private fun customDateTimeFormatter(): DateTimeFormatter {
    val pattern = DateFormatPrefs.dateTimePattern().ifBlank { "dd.MM.yyyy HH:mm:ss" }
    return runCatching {
        DateTimeFormatter.ofPattern(pattern, osFormatLocale()).withZone(ZoneId.systemDefault())
    }.getOrElse {
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", localeRU).withZone(ZoneId.systemDefault())
    }
}

private fun customDateFormatter(): DateTimeFormatter {
    val pattern = DateFormatPrefs.datePattern().ifBlank { "dd.MM.yyyy" }
    return runCatching {
        DateTimeFormatter.ofPattern(pattern, osFormatLocale()).withZone(ZoneId.systemDefault())
    }.getOrElse {
        DateTimeFormatter.ofPattern("dd.MM.yyyy", localeRU).withZone(ZoneId.systemDefault())
    }
}

/**
 * The formatter carries the system zone, which is what lets it format an Instant's fields.
 */
fun dateTimeString(instant: Instant): String {
    val fmt = if (DateFormatPrefs.useSystemFormat()) systemDateTimeFormatter() else customDateTimeFormatter()
    return fmt.format(instant)
}

fun dateString(instant: Instant): String {
    val fmt = if (DateFormatPrefs.useSystemFormat()) systemDateFormatter() else customDateFormatter()
    return fmt.format(instant)
}

// Полные дата и время в выбранном формате (как dateTimeString).
fun fullDateTimeString(instant: Instant): String = dateTimeString(instant)

// Полная дата в выбранном формате (как dateString).
fun fullDateString(instant: Instant): String = dateString(instant)

/**
 * Секунды прибора — местное время системной зоны, записанное как epoch-секунды.
 * Переводим в Instant, вычитая смещение зоны (две итерации — для точности около смены смещения).
 */
fun deviceEpochSecondsToInstant(deviceEpochSeconds: Long): Instant {
    // Device seconds hold local wall time. For example, in UTC+3 a device value of 10800 gives a
    // first guess of 10800, an offset of +3 h, and a result of 0. The second pass rechecks the
    // offset at the corrected instant, which matters when the zone's offset changes between the
    // two instants.
    val zone = ZoneId.systemDefault()
    var guess = Instant.ofEpochSecond(deviceEpochSeconds)
    repeat(2) {
        val offsetSec = zone.rules.getOffset(guess).totalSeconds.toLong()
        guess = Instant.ofEpochSecond(deviceEpochSeconds - offsetSec)
    }
    return guess
}

/** Обратное преобразование: Instant → местное время системной зоны в виде epoch-секунд прибора. */
fun instantToDeviceEpochSeconds(instant: Instant): Long {
    // Adds the zone offset that applies at the instant, so for a time not near an offset change
    // this exactly undoes deviceEpochSecondsToInstant.
    val zone = ZoneId.systemDefault()
    val offsetSec = zone.rules.getOffset(instant).totalSeconds.toLong()
    return instant.epochSecond + offsetSec
}

/**
 * Pattern for canonical output; HH zero-pads the hour.
 */
private val TIME_HMS_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Маска ввода строки **HH:MM:SS**: допустимы цифры без двоеточий или с ними.
 */
fun formatTimeHmsMaskInput(input: String, previous: String): String {
    // Keeps at most six digits and drops every other character. When the input is shorter than
    // previous, the user is deleting, so no colon is appended after exactly 2 or 4 digits and
    // backspacing over a colon works. For example, "123" gives "12:3"; typing "12" gives "12:";
    // deleting back to "12" gives "12".
    val d = input.filter { it.isDigit() }.take(6)
    val deleting = input.length < previous.length
    val h = d.take(2)
    val m = d.drop(2).take(2)
    val s = d.drop(4).take(2)
    return buildString {
        append(h)
        if (d.length > 2 || (!deleting && d.length == 2)) {
            append(':')
            append(m)
        }
        if (d.length > 4 || (!deleting && d.length == 4)) {
            append(':')
            append(s)
        }
    }
}

/**
 * With six or more digits, the first six are read as HHmmss whatever the separators, so "123456"
 * becomes 12:34:56. Otherwise the text needs exactly three colon-separated parts with at least two
 * characters for minutes and seconds, so "9:05:07" parses and "12:3:45" gives null. Out-of-range
 * values make LocalTime.of throw, and the result is null.
 */
fun parseTimeHmsFlexible(text: String): LocalTime? {
    val t = text.trim()
    if (t.isEmpty()) return null
    val digits = t.filter { it.isDigit() }
    if (digits.length >= 6) {
        val h = digits.take(2).toIntOrNull() ?: return null
        val m = digits.drop(2).take(2).toIntOrNull() ?: return null
        val s = digits.drop(4).take(2).toIntOrNull() ?: return null
        return runCatching { LocalTime.of(h, m, s) }.getOrNull()
    }
    val parts = t.split(':')
    if (parts.size != 3) return null
    if (parts[1].length < 2 || parts[2].length < 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    val s = parts[2].toIntOrNull() ?: return null
    return runCatching { LocalTime.of(h, m, s) }.getOrNull()
}

/**
 * Valid six-digit input becomes zero-padded HH:mm:ss. Fewer digits, or an invalid time such as
 * "99:99:99", get the mask form with an empty previous value, so colons follow the 2nd and 4th
 * digits.
 */
fun canonicalizeTimeHmsInput(text: String): String {
    val t = text.trim()
    if (t.isEmpty()) return ""
    val digits = t.filter { it.isDigit() }
    if (digits.length >= 6) {
        val parsed = parseTimeHmsFlexible(t)
        if (parsed != null) return parsed.format(TIME_HMS_FORMATTER)
    }
    return formatTimeHmsMaskInput(t, "")
}

/**
 * Values of zero or below count as 1 s. Units truncate: 90 gives "1 min" and 7199 gives "1 h".
 */
fun formatRecordIntervalSec(seconds: Int, lang: AppLanguage): String {
    val s = seconds.coerceAtLeast(1)
    val sec = if (lang == AppLanguage.RU) "с" else "s"
    val min = if (lang == AppLanguage.RU) "мин" else "min"
    val hr = if (lang == AppLanguage.RU) "ч" else "h"
    return when {
        s < 60 -> "$s $sec"
        s < 3600 -> "${s / 60} $min"
        else -> "${s / 3600} $hr"
    }
}

/**
 * With six digits the masked text goes through canonicalizeTimeHmsInput. That keeps the parsed
 * HH:mm:ss when the time is valid and the masked text when it is not.
 */
fun formatTimeHmsMaskInputOrCanonical(input: String, previous: String): String {
    val masked = formatTimeHmsMaskInput(input, previous)
    val digitCount = masked.filter { it.isDigit() }.length
    return if (digitCount >= 6) canonicalizeTimeHmsInput(masked) else masked

}

/**
 * Разбор даты/времени: сначала ISO-8601, затем локализованные, пользовательские
 * и типовые шаблоны в системной зоне.
 */
fun parseDateTimeFlexible(text: String): Instant? {
    val raw = text.trim()
    if (raw.isBlank()) return null
    // Accepts only an ISO instant with an offset, such as "2026-05-02T09:36:12Z". On success the
    // lambda returns from the function directly.
    runCatching { return Instant.parse(raw) }
    val zone = ZoneId.systemDefault()
    val locale = osFormatLocale()
    // Order decides ambiguous input. The first formatter that parses wins, so "02/05/2026" is read
    // by the locale's SHORT style before the fixed MM/dd and dd-MM patterns are tried.
    val candidates = mutableListOf<DateTimeFormatter>(
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale).withZone(zone),
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).withZone(zone),
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withLocale(locale).withZone(zone),
        DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale).withZone(zone),
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).withZone(zone),
        customDateTimeFormatter(),
        customDateFormatter()
    )
    val patterns = listOf(
        "dd.MM.yyyy HH:mm:ss",
        "dd.MM.yyyy HH:mm",
        "dd.MM.yyyy",
        "MM/dd/yyyy HH:mm:ss",
        "MM/dd/yyyy HH:mm",
        "MM/dd/yyyy",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "yyyy/MM/dd",
        "dd-MM-yyyy HH:mm:ss",
        "dd-MM-yyyy HH:mm",
        "dd-MM-yyyy",
        "MM-dd-yyyy HH:mm:ss",
        "MM-dd-yyyy HH:mm",
        "MM-dd-yyyy"
    )
    patterns.forEach { pattern ->
        runCatching {
            candidates += DateTimeFormatter.ofPattern(pattern, locale).withZone(zone)
        }
    }
    // Each candidate is tried through parseWithFormatter, and the first non-null result is
    // returned.
    for (formatter in candidates) {
        val parsed = parseWithFormatter(raw, formatter, zone)
        if (parsed != null) return parsed
    }
    return null
}

/** Разбор даты и времени из отдельных полей, напр. «02.05.2026» + «9:36:12». */
fun parseDateTimeForDeviceFields(dateStr: String, timeStr: String): Instant? {
    val d = dateStr.trim()
    val t = timeStr.trim()
    if (d.isBlank() && t.isBlank()) return null
    val combined = listOf(d, t).filter { it.isNotBlank() }.joinToString(" ")
    parseDateTimeFlexible(combined)?.let { return it }
    if (d.isBlank()) return null
    val zone = ZoneId.systemDefault()
    val dateParseFormats = listOf(
        FormatStyle.SHORT,
        FormatStyle.MEDIUM,
        FormatStyle.LONG,
        FormatStyle.FULL
    )
    val timePatterns = listOf("HH:mm:ss", "H:mm:ss", "HH:mm", "H:mm")
    // distinct() avoids trying the same locale twice when the OS locale is already Russian.
    val locales = listOf(osFormatLocale(), localeRU).distinct()
    val parsedDate = locales
        .firstNotNullOfOrNull { locale ->
            dateParseFormats.firstNotNullOfOrNull { style ->
                runCatching {
                    LocalDate.parse(d, DateTimeFormatter.ofLocalizedDate(style).withLocale(locale))
                }.getOrNull()
            }
        } ?: return null
    val parsedTime = if (t.isBlank()) {
        LocalTime.MIDNIGHT
    } else {
        timePatterns.firstNotNullOfOrNull { p ->
            runCatching { LocalTime.parse(t, DateTimeFormatter.ofPattern(p, Locale.ROOT)) }.getOrNull()
        } ?: return null
    }
    // The local date-time is placed in the system zone. Gap and overlap times follow
    // ZonedDateTime's resolution rules.
    return parsedDate.atTime(parsedTime).atZone(zone).toInstant()
}

/**
 * Because the candidate formatters carry a zone, Instant.from succeeds when the text has both a
 * date and a time. A time without a zone falls to LocalDateTime, and date-only text becomes the
 * start of that day in the zone.
 */
private fun parseWithFormatter(
    text: String,
    formatter: DateTimeFormatter,
    zone: ZoneId
): Instant? {
    runCatching { return Instant.from(formatter.parse(text)) }
    runCatching { return LocalDateTime.parse(text, formatter).atZone(zone).toInstant() }
    runCatching { return LocalDate.parse(text, formatter).atStartOfDay(zone).toInstant() }
    return null
}

const val UNAVAILABLE_MARK = "\u2014"

/**
 * A disconnected device, a null value, or epoch seconds at or before zero all show the
 * placeholder.
 */
fun deviceTimeTextOrDash(instant: Instant?, deviceConnected: Boolean): String {
    if (!deviceConnected) return UNAVAILABLE_MARK
    if (instant == null || instant.epochSecond <= 0L) return UNAVAILABLE_MARK
    return dateTimeString(instant)
}

private fun isWindows(): Boolean {
    // orEmpty() treats a missing os.name as not Windows.
    return System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
}
