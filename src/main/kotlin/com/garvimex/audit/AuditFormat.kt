/*
 * Writes audit entries as single JSON lines to audit.jsonl under the storage root, reads them
 * back, and chains each entry's SHA-256 checksum to the entry before it. auditHashInput builds the
 * checksum input from the id, the second-precision timestamp text, the action name, the detail,
 * the operator and the previous hash. parseAuditJsonLine recomputes that checksum from the parsed
 * fields and the prevHash its caller passes, so lines have to be checked in file order. The writer
 * and the parser must agree on key order, quoting and escapes, so changing one means changing the
 * other.
 */
package com.garvimex.audit

import com.garvimex.StoragePaths
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets

/**
 * Formats whole seconds only, so sub-second precision is dropped. The checksum is built from this
 * text, so it still matches after a write and reparse.
 */
val auditIsoFmt: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .withZone(ZoneOffset.UTC)

/**
 * Each of the 32 digest bytes becomes two lower-case hex digits, giving a 64-character string.
 */
fun auditSha256(input: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    return md.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

fun auditFile(): File = File(StoragePaths.rootDir(), "audit.jsonl")

/**
 * Fields are joined with '|' as-is. prevHash links each entry's checksum to the entry before it.
 */
fun auditHashInput(
    id: Long,
    ts: Instant,
    action: AuditAction,
    detail: String,
    operator: String,
    prevHash: String
): String =
    "${id}|${auditIsoFmt.format(ts)}|${action.name}|$detail|$operator|$prevHash"

/**
 * Keys are written in this fixed order with no spaces, and id must stay first, because lng ends
 * its number at the first ',' or '}' anywhere in the line.
 */
fun AuditEntry.toJsonLine(): String =
    "{" +
        "\"id\":$id," +
        "\"ts\":\"${auditIsoFmt.format(timestamp)}\"," +
        "\"action\":\"${action.name}\"," +
        "\"detail\":\"${detail.escapeJson()}\"," +
        "\"operator\":\"${operator.escapeJson()}\"," +
        "\"checksum\":\"$checksum\"" +
        "}"

/**
 * Returns null if any step throws, such as a bad date or an unknown action. The last field records
 * whether the stored checksum equals the one recomputed from prevHash.
 */
fun parseAuditJsonLine(line: String, prevHash: String): AuditEntry? = runCatching {
    fun str(key: String): String {
        // The added 4 covers the quote before the key and the three characters `":"` after it.
        var i = line.indexOf("\"$key\":\"") + key.length + 4
        // Unescaped in one pass, so an escaped quote does not end the value and "\\n" stays a
        // backslash before 'n'.
        return buildString {
            while (line[i] != '"') {
                val c = line[i++]
                append(if (c != '\\') c else line[i++].let { if (it == 'n') '\n' else it })
            }
        }
    }
    fun lng(key: String): Long {
        // The added 3 skips the quote before the key and the two characters `":` after it.
        val start = line.indexOf("\"$key\":") + key.length + 3
        val end = line.indexOfFirst { it == ',' || it == '}' }.let { if (it == -1) line.length else it }
        return line.substring(start, end).trim().toLong()
    }
    val id = lng("id")
    val ts = Instant.from(auditIsoFmt.parse(str("ts")))
    val action = AuditAction.valueOf(str("action"))
    val detail = str("detail")
    val operator = str("operator")
    val storedChecksum = str("checksum")
    val expected = auditSha256(auditHashInput(id, ts, action, detail, operator, prevHash))
    AuditEntry(id, ts, action, detail, operator, storedChecksum, storedChecksum == expected)
}.getOrNull()

/**
 * Backslashes are escaped first so the ones added for quotes and newlines are not doubled.
 */
private fun String.escapeJson(): String =
    replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
