/*
 * Checks a meter's verification status in the FGIS registry through an OEI server, using the
 * device serial number and the meter-type registry number chosen from the manufacture date. check
 * validates the configured base URL, builds a GET query, and fetches the JSON body on the IO
 * dispatcher. It parses the body into records, keeps those whose serial and type match, and picks
 * the record with the latest validity date. That record drives the fit/unfit heuristics and a
 * bilingual summary with a sanitized FGIS link. Every non-cancellation error becomes a bilingual
 * Failure, and the whole check runs under one overall timeout.
 */
package com.garvimex.verification

import com.garvimex.device.Device
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Проверка поверки прибора по реестру ФГИС через сервер OEI.
 *
 * Отправляет: `regkey`, `export_type=2`, `mi_number` (заводской номер из [Device.serialNumber]) и `mitypeNumber`.
 * Группа ФГИС — по дате производства ([Device.config.dateManufactured]), порог 2021-01-01: **до 2021** — 61870-15,
 * с 2021-01-01 — 80931-21. Разбор ответа: [parseRecords].
 */
object FgisMeterVerification {

    /**
     * Lenient parsing lets parseToJsonElement accept looser JSON syntax from the server;
     * ignoreUnknownKeys has no effect on the element-tree parsing used here.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Returns the trimmed input unchanged rather than a rebuilt URI, so callers get exactly what
     * was configured minus surrounding whitespace.
     */
    fun validateMeterVerificationBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim()
        require(trimmed.isNotEmpty()) { "Meter verification base URL is empty" }

        // Any parse failure, whatever its type, is rethrown as IllegalArgumentException so that
        // friendlyVerificationFailure can show its message to the user.
        val uri = try {
            URI(trimmed)
        } catch (_: Throwable) {
            throw IllegalArgumentException("Invalid meter verification base URL")
        }

        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)
        // A value without a scheme, such as "oei-proxy" alone, parses with a null host and is
        // rejected here before the scheme check runs.
        require(!host.isNullOrBlank()) { "Meter verification base URL has no host" }

        return when (scheme) {
            "https" -> trimmed
            "http" -> {
                require(host in httpAllowlistedHosts) {
                    "Meter verification over HTTP is only allowed for configured OEI proxy hosts"
                }
                trimmed
            }
            else -> throw IllegalArgumentException("Meter verification base URL must use http or https")
        }
    }

    /**
     * Settings are read inside the timeout, so a failure reading prefs or an invalid URL also ends
     * up as a Failure outcome rather than an exception.
     */
    suspend fun check(device: Device): MeterVerificationOutcome = withContext(Dispatchers.IO) {
        try {
            // CHECK_TIMEOUT_MS bounds the whole check; when it expires, withTimeout throws
            // TimeoutCancellationException, which the first catch turns into a Failure.
            withTimeout(CHECK_TIMEOUT_MS) {
                val regkey = MeterVerificationPrefs.regKey()
                val base = validateMeterVerificationBaseUrl(MeterVerificationPrefs.baseUrl())
                val serialPrimary = device.serialNumber.toString().trim()
                // A serial of "0" is treated the same as a missing one, since a numeric zero is
                // what toString yields when no serial is set.
                if (serialPrimary.isEmpty() || serialPrimary == "0") {
                    return@withTimeout MeterVerificationOutcome.Failure(
                        "Без серийного номера прибора проверку сделать нельзя.",
                        "A serial number is required to run this check.",
                    )
                }
                val mitypeNumber = meterTypeRegistryNumberForManufactureDate(device.config.dateManufactured)
                // Keyed by vriId, so a duplicate registry record replaces the earlier value but
                // keeps its first position in insertion order.
                val merged = LinkedHashMap<String, MeterVerificationRecord>()
                fun addAll(list: List<MeterVerificationRecord>) {
                    // Only rows whose mi_number matches the device serial under serialMatches are
                    // kept, because the server may return near matches.
                    list.forEach { r ->
                        if (serialMatches(r.miNumber, serialPrimary)) merged[r.vriId] = r
                    }
                }
                addAll(
                    parseRecords(
                        httpGet(buildRequestUrl(base, regkey, serialPrimary, mitypeNumber)),
                    ),
                )
                val raw = merged.values.toList()
                // Rows are filtered by type registry number after merging; rows with no
                // mitypeNumber pass, per registryNumberMatches.
                val records = raw
                    .filter { registryNumberMatches(it.mitypeNumber, mitypeNumber) }
                // An empty result is still a Success, with a warning summary, not a Failure: the
                // registry answered but had nothing for this meter.
                if (records.isEmpty()) {
                    return@withTimeout MeterVerificationOutcome.Success(
                        records = emptyList(),
                        primary = null,
                        validUntil = null,
                        isWithinValidityPeriod = false,
                        hasUnfitNotice = false,
                        summary = summaryNotFound(),
                    )
                }
                // Rows with a missing or unparsable valid_date compare as LocalDate.MIN, so any
                // dated row wins; among equal dates the first in list order is kept.
                val primary = records.maxWithOrNull(compareBy { parseRuDate(it.validDate) ?: LocalDate.MIN })
                val until = parseRuDate(primary?.validDate)
                val today = LocalDate.now()
                // The validity end date is inclusive: if until is today, inPeriod is true. An
                // unparsable date gives until == null and inPeriod false.
                val inPeriod = until != null && !until.isBefore(today)
                // records is non-empty here, so maxWithOrNull returned a value and the assertion
                // holds.
                val p = primary!!
                val unfit = isUnfitNoticeForRecord(p)
                val summary = buildSummaryPrimary(p, inPeriod, unfit, records.size)
                MeterVerificationOutcome.Success(
                    records = records,
                    primary = p,
                    validUntil = until,
                    isWithinValidityPeriod = inPeriod,
                    hasUnfitNotice = unfit,
                    summary = summary,
                )
            }
        } catch (e: TimeoutCancellationException) {
            val (ruMsg, enMsg) = friendlyVerificationFailure(e)
            MeterVerificationOutcome.Failure(ruMsg, enMsg)
        } catch (e: CancellationException) {
            // Other cancellations are rethrown so that cancelling the caller's coroutine is not
            // turned into a Failure result.
            throw e
        } catch (e: Exception) {
            val (ruMsg, enMsg) = friendlyVerificationFailure(e)
            MeterVerificationOutcome.Failure(ruMsg, enMsg)
        }
    }

    private fun summaryNotFound(): MeterVerificationSummary =
        MeterVerificationSummary(
            tone = MeterVerificationTone.WARNING,
            headlineRu = "Записей о поверке не найдено",
            headlineEn = "No verification records found",
            lineRu = emptyList(),
            lineEn = emptyList(),
            fgisUserLink = null,
        )

    /**
     * Preference order: the vri_link when it already points to a results page, then a results page
     * built from vriId, then any other vri_link, then the type URL; each candidate goes through
     * sanitizeFgisUserLink.
     */
    private fun bestFgisUserLink(rec: MeterVerificationRecord): String? {
        val fromVri = normalizeFgisHttpUrl(rec.vriLink)
        if (fromVri != null && isVerificationResultUrl(fromVri)) {
            return sanitizeFgisUserLink(fromVri)
        }
        vriResultsPageFromVriId(rec.vriId)?.let { return sanitizeFgisUserLink(it) }
        if (fromVri != null) return sanitizeFgisUserLink(fromVri)
        return sanitizeFgisUserLink(normalizeFgisHttpUrl(rec.fgisTypeUrl))
    }

    /**
     * The check is a substring test, so a path containing "/cm/results/" anywhere qualifies.
     */
    private fun isVerificationResultUrl(url: String): Boolean =
        url.contains("/cm/results/", ignoreCase = true)

    /**
     * Пропускает только `https://fgis.gost.ru/...` (или `www.fgis.gost.ru`); путь, query и fragment сохраняются.
     */
    fun sanitizeFgisUserLink(url: String?): String? {
        if (url == null) return null
        val s = url.trim()
        if (s.isEmpty()) return null
        val uri = runCatching { URI(s) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (host != "fgis.gost.ru" && host != "www.fgis.gost.ru") return null
        // Raw path, query and fragment are appended as-is, so percent-encoding from the source is
        // preserved; an empty path becomes "/".
        val path = (uri.rawPath ?: uri.path ?: "").ifEmpty { "/" }
        val sb = StringBuilder()
        sb.append("https://").append(host)
        if (uri.port > 0 && uri.port != 443) {
            sb.append(':').append(uri.port)
        }
        sb.append(path)
        uri.rawQuery?.takeIf { it.isNotEmpty() }?.let { sb.append('?').append(it) }
        uri.rawFragment?.takeIf { it.isNotEmpty() }?.let { sb.append('#').append(it) }
        return sb.toString()
    }

    /**
     * Хосты, для которых разрешён запрос по HTTP.
     */
    private val httpAllowlistedHosts: Set<String> = setOf(
        "oei-proxy.example",
    )

    private fun normalizeFgisHttpUrl(url: String?): String? {
        if (url == null) return null
        val u = url.trim().ifEmpty { null } ?: return null
        if (u.startsWith("/")) return "https://fgis.gost.ru$u"
        if (u.length >= "http://".length && u.substring(0, "http://".length).equals("http://", ignoreCase = true)) {
            return "https://" + u.substring("http://".length)
        }
        if (u.startsWith("https://", ignoreCase = true)) return u
        return null
    }

    /**
     * Builds the FGIS results page for a record id. For example, "12345" becomes
     * ".../cm/results/1-12345", "1-12345" is kept, and an id that is already a results URL is
     * returned directly.
     */
    private fun vriResultsPageFromVriId(vriId: String): String? {
        val id = vriId.trim()
        if (id.isEmpty()) return null
        normalizeFgisHttpUrl(id)?.takeIf { isVerificationResultUrl(it) }?.let { return it }
        val suffix = when {
            id.matches(Regex("^\\d+-\\d+\$")) -> id
            id.all { it.isDigit() } -> "1-$id"
            else -> id
        }
        return "https://fgis.gost.ru/fundmetrology/cm/results/$suffix"
    }

    private fun buildSummaryPrimary(
        primary: MeterVerificationRecord,
        inPeriod: Boolean,
        hasUnfit: Boolean,
        total: Int,
    ): MeterVerificationSummary {
        // Tone precedence: an expired verification is NEGATIVE even if an unfit notice also
        // exists, an unfit notice beats a valid date, and only then is it POSITIVE.
        val (tone, h, e) = when {
            !inPeriod -> Triple(
                MeterVerificationTone.NEGATIVE,
                "Поверка не действует",
                "Verification expired",
            )
            hasUnfit -> Triple(
                MeterVerificationTone.WARNING,
                "В реестре: непригодность",
                "Unfit notice in registry",
            )
            else -> Triple(
                MeterVerificationTone.POSITIVE,
                "Поверка действует",
                "Verification valid",
            )
        }
        val ver = primary.verificationDate?.trim()
        val until = primary.validDate?.trim()
        // Example: ver "01.02.2024", until "31.01.2026" and total 3 give "Поверка: 01.02.2024 · до
        // 31.01.2026 · записей: 3"; the row count is shown only when more than one record matched.
        val lineRu = buildString {
            when {
                !ver.isNullOrEmpty() && !until.isNullOrEmpty() ->
                    append("Поверка: $ver · до $until")
                !until.isNullOrEmpty() -> append("Действительна до $until")
                !ver.isNullOrEmpty() -> append("Дата поверки $ver")
                else -> append("Даты в выдаче не указаны")
            }
            if (total > 1) append(" · записей: $total")
        }
        val lineEn = buildString {
            when {
                !ver.isNullOrEmpty() && !until.isNullOrEmpty() ->
                    append("Verified $ver · valid until $until")
                !until.isNullOrEmpty() -> append("Valid until $until")
                !ver.isNullOrEmpty() -> append("Verification date $ver")
                else -> append("No dates in response")
            }
            if (total > 1) append(" · $total rows")
        }
        // The link comes from the primary record only, not from the other matched rows.
        val link = bestFgisUserLink(primary)
        return MeterVerificationSummary(
            tone = tone,
            headlineRu = h,
            headlineEn = e,
            lineRu = listOf(lineRu),
            lineEn = listOf(lineEn),
            fgisUserLink = link,
        )
    }

    /**
     * Эвристика: если в [additional_info] есть явный признак пригодности, **не** красим как «непригодность в реестре» только из‑за слов про «извещение об непригодности» в тексте сертификата СИ.
     * `null` — нет однозначного сигнала; продолжаем по [result_doc_type].
     */
    private fun additionalInfoIndicatesFit(info: String?): Boolean? {
        // Returns true for an explicit fit marker, false for an explicit unfit marker, and null
        // when neither is found.
        if (info.isNullOrBlank()) return null
        // Normalization makes the patterns tolerant: ё becomes е, a fullwidth colon becomes ':',
        // and line breaks, tabs and pipes collapse into single spaces.
        val t = info
            .lowercase(Locale.ROOT)
            .replace('\u0451', '\u0435')
            .replace('\uFF1A', ':')
            .replace(Regex("[\\r\\n\\t|]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Пригодность (позитив важнее, чем текст «непригодн…» в той же строке)
        if (Regex(
                // Формы: «СИ пригодно: да», «СИ пригодно: 1»
                "(си|с\\s*и)\\s+пригодно\\s*[:]\\s*(да|1)(\\s|\$|[.,;])",
            ).containsMatchIn(t)) {
            // The specific "СИ пригодно" forms are checked before the bare "пригодно"/"пригоден"
            // forms, and within each form "да/1" is checked before "нет/0", so the first matching
            // pattern decides.
            return true
        }
        if (Regex("(си|с\\s*и)\\s+пригодно\\s*[:]\\s*(нет|0)(\\s|\$|[.,;])").containsMatchIn(t)) {
            return false
        }
        if (Regex("пригодно\\s*[:]\\s*(да|1)(\\s|\$|[.,;])").containsMatchIn(t)) {
            return true
        }
        if (Regex("пригодно\\s*[:]\\s*(нет|0)(\\s|\$|[.,;])").containsMatchIn(t)) {
            return false
        }
        if (Regex("пригоден\\s*[:]\\s*(да|1)(\\s|\$|[.,;])").containsMatchIn(t)) {
            return true
        }
        if (Regex("пригоден\\s*[:]\\s*(нет|0)(\\s|\$|[.,;])").containsMatchIn(t)) {
            return false
        }
        return null
    }

    /** Номер «свидетельство о поверке» в реестре: С-… — поверено, не извещение о непригодности. */
    private fun resultDocNumLooksLikeFitCertificate(s: String?): Boolean {
        // Needs at least 5 characters, then a Cyrillic С or a Latin C or c, then a hyphen; for
        // example "С-АБ/01-02-2024" passes, and "С-1" is too short.
        val t = s?.trim() ?: ""
        if (t.length < 5) return false
        val c0 = t[0]
        if ((c0 == 'С' || c0 == 'C' || c0 == 'c') && t.getOrNull(1) == '-') return true
        return false
    }

    private fun isUnfitResultDocType(docType: String?): Boolean {
        if (docType.isNullOrBlank()) return false
        val d = docType
            .lowercase(Locale.ROOT)
            .replace('\u0451', '\u0435')
            .replace(Regex("\\s+"), " ")
            .trim()
        // Certificate or conclusion types that mention suitability are treated as fit before the
        // unfit patterns run, since "непригод" also contains "пригод".
        if (d.contains("свидетельств") && d.contains("пригод")) return false
        if (d.contains("заключени") && d.contains("пригод")) return false
        if (Regex("извещени\\w*\\s+о\\s+непригодн").containsMatchIn(d)) return true
        if (Regex("о\\s+непригодности").containsMatchIn(d)) return true
        if (Regex("не\\s+пригоден(\\s|[.,;]|\$)").containsMatchIn(d)) return true
        if (Regex("непригоден(\\s|[.,;]|\$)").containsMatchIn(d)) return true
        return false
    }

    private fun isUnfitNoticeForRecord(primary: MeterVerificationRecord): Boolean {
        // A certificate-style document number settles the case as fit before any text is examined.
        if (resultDocNumLooksLikeFitCertificate(primary.resultDocNum)) return false
        // additional_info, the document type and the document number are joined with newlines, so
        // a fit or unfit marker in any of them is seen by additionalInfoIndicatesFit.
        val info = sequenceOf(
            primary.additionalInfo,
            primary.resultDocType,
            primary.resultDocNum,
        ).filterNotNull().joinToString("\n")
        when (additionalInfoIndicatesFit(info)) {
            true -> return false
            false -> return true
            null -> { }
        }
        // Only when the text gives no explicit signal does the document type decide.
        return isUnfitResultDocType(primary.resultDocType)
    }

    /**
     * 61870-15 — для приборов, произведённых до 2021-01-01, 80931-21 — с 2021-01-01 и позже
     * (дата производства берётся в системном часовом поясе).
     */
    private val METER_TYPE_REGISTRY_CUTOFF = LocalDate.of(2021, 1, 1)
    private val METER_TYPE_REGISTRY_BEFORE_2021 = "61870-15"
    private val METER_TYPE_REGISTRY_FROM_2021 = "80931-21"

    internal fun meterTypeRegistryNumberForManufactureDate(dateManufactured: Instant): String {
        // The instant is converted in the system time zone. For example, 2020-12-31T22:00Z in a
        // UTC+3 zone is 2021-01-01 locally and selects 80931-21.
        val d = dateManufactured.atZone(ZoneId.systemDefault()).toLocalDate()
        return if (d.isBefore(METER_TYPE_REGISTRY_CUTOFF)) {
            METER_TYPE_REGISTRY_BEFORE_2021
        } else {
            METER_TYPE_REGISTRY_FROM_2021
        }
    }

    // Сравниваем только буквы и цифры без учёта регистра, разделители игнорируются.
    private fun registryNumberMatches(apiNumber: String?, expected: String): Boolean {
        val normalized = apiNumber?.filter { it.isLetterOrDigit() } ?: ""
        // Example: "61870-15", "6187015" and "61870 15" all reduce to "6187015" and match the
        // expected value.
        if (normalized.isEmpty()) return true  // не прислали — не отсеиваем
        return normalized.equals(expected.filter { it.isLetterOrDigit() }, ignoreCase = true)
    }

    /**
     * Compares exactly, ignoring whitespace and case, and then by digits alone with leading zeros
     * removed. So "00123" matches "123" and "AB-0123" matches "123". Two values with no digits
     * both reduce to "0" and match.
     */
    private fun serialMatches(apiNumber: String, deviceSerial: String): Boolean {
        val a = apiNumber.trim().filter { !it.isWhitespace() }
        val d = deviceSerial.trim().filter { !it.isWhitespace() }
        if (a.equals(d, ignoreCase = true)) return true
        val na = a.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }
        val nd = d.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }
        return na == nd
    }

    /**
     * Formats are tried in list order, and the first that parses wins.
     */
    private val dateFmtFlexible = listOf(
        DateTimeFormatter.ofPattern("d.M.yyyy"),
        DateTimeFormatter.ofPattern("dd.MM.yyyy"),
    )

    /**
     * Returns null for null, blank or unparsable text; callers treat null as "no date".
     */
    private fun parseRuDate(s: String?): LocalDate? {
        val t = s?.trim() ?: return null
        if (t.isEmpty()) return null
        for (f in dateFmtFlexible) {
            try {
                return LocalDate.parse(t, f)
            } catch (_: DateTimeParseException) { }
        }
        return null
    }

    /**
     * Короткие тексты для «не удалось проверить» (RU и EN с одним смыслом).
     */
    private fun friendlyVerificationFailure(e: Throwable): Pair<String, String> {
        // The last element of the cause chain is the root cause, and that is what is classified.
        val chain = generateSequence(e) { it.cause }
        val last = chain.last()
        // withTimeout — это CancellationException, а не java.net.SocketTimeoutException.
        if (last is SocketTimeoutException || last is ConnectException || e is TimeoutCancellationException) {
            return "Сервер ФГИС (OEI) не отвечает. Проверьте интернет или повторите позже." to
                "FGIS (OEI) server did not respond. Check your connection or try again later."
        }
        when (last) {
            is UnknownHostException -> return "Не удалось найти сервер проверки поверки. Проверьте интернет." to
                "Verification server host could not be resolved. Check your connection."
            is IllegalArgumentException -> {
                val m = last.message
                return (m ?: "Некорректный адрес сервера поверки.") to (m ?: "Invalid verification server URL.")
            }
        }
        // Non-2xx responses thrown by httpGet are IllegalStateException and land in this generic
        // message.
        return "Проверку сейчас выполнить не удалось. Проверьте интернет и попробуйте ещё раз позже." to
            "Couldn’t run the check right now. Check your internet and try again later."
    }

    private fun buildRequestUrl(base: String, regkey: String, serial: String, mitypeNumber: String): String {
        val sb = StringBuilder()
        sb.append(base.trimEnd('/'))
        sb.append("?regkey=").append(urlEncode(regkey))
        sb.append("&export_type=2")
        sb.append("&mi_number=").append(urlEncode(serial))
        sb.append("&mitypeNumber=").append(urlEncode(mitypeNumber))
        return sb.toString()
    }

    /**
     * Form encoding turns spaces into '+' and escapes '&' and '=', so a serial containing them
     * cannot break the query.
     */
    private fun urlEncode(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8)

    private fun httpGet(urlStr: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection)
        conn.requestMethod = "GET"
        conn.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        conn.readTimeout = HTTP_READ_TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json,text/json,*/*")
        return try {
            val code = conn.responseCode
            // For error codes the body comes from errorStream, which may be null; that gives an
            // empty text.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream)
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            // At most 500 characters of the error body go into the exception message.
            if (code !in 200..299) error("HTTP $code: ${text.take(500)}")
            text
        } finally {
            // The connection is released in finally, whether reading succeeds or throws.
            conn.disconnect()
        }
    }

    /**
     * Разбирает тело ответа
     */
    private fun parseRecords(body: String): List<MeterVerificationRecord> {
        val t = body.trim()
        // An empty body or a literal "[]" short-circuits without invoking the JSON parser.
        if (t.isEmpty() || t == "[]") return emptyList()
        val root = json.parseToJsonElement(t)
        // Accepts either a top-level array or an object wrapping the array under "data" (tried
        // first) or "items"; any other shape yields no records.
        val arr: JsonArray = when (root) {
            is JsonArray -> root
            is JsonObject -> {
                root.jsonObject["data"]?.jsonArray
                    ?: root.jsonObject["items"]?.jsonArray
                    ?: return emptyList()
            }
            else -> return emptyList()
        }
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Rows without vri_id or mi_number are skipped, because both are needed for
            // de-duplication and serial matching.
            val vriId = o.stringField("vri_id") ?: return@mapNotNull null
            val miNum = o.stringField("mi_number") ?: return@mapNotNull null
            MeterVerificationRecord(
                vriId = vriId,
                miNumber = miNum,
                miModification = o.stringField("mi_modification"),
                mitypeTitle = o.stringField("mitypeTitle"),
                mitypeType = o.stringField("mitypeType"),
                mitypeNumber = o.stringField("mitypeNumber"),
                verificationDate = o.stringField("verification_date"),
                validDate = o.stringField("valid_date"),
                resultDocType = o.stringField("result_doc_type"),
                resultDocNum = o.stringField("result_docnum") ?: o.stringField("resultDocnum"),
                additionalInfo = o.stringField("additional_info") ?: o.stringField("additionalInfo"),
                orgTitle = o.orgTitle(),
                vriLink = o.stringField("vri_link") ?: o.stringField("vriLink"),
                fgisTypeUrl = o.stringField("mitypeURL") ?: o.stringField("mitypeUrl"),
            )
        }
    }

    private fun JsonObject.stringField(key: String): String? {
        // A JSON null has null content and yields null here; values are trimmed, and blank text
        // becomes null.
        val p = this[key]?.jsonPrimitive ?: return null
        return p.contentOrNull?.trim()?.ifEmpty { null }
    }

    private fun JsonObject.orgTitle(): String? {
        // The first non-blank value among these keys, in this order, is used as the organization
        // title.
        for (k in listOf("org_title", "orgTitle", "organization", "org_name", "poverka_org_title")) {
            val s = stringField(k)
            if (s != null) return s
        }
        return null
    }

    /**
     * The overall limit of 40 000 ms equals the connect timeout of 12 000 ms plus the read timeout
     * of 28 000 ms.
     */
    private const val CHECK_TIMEOUT_MS = 40_000L
    private const val HTTP_READ_TIMEOUT_MS = 28_000
    private const val HTTP_CONNECT_TIMEOUT_MS = 12_000
}
