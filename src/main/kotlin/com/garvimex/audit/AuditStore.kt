/*
 * Keeps an append-only audit log in memory and mirrors it to a file with one JSON line per entry.
 * Each checksum hashes the entry's fields together with the previous checksum, starting from
 * "genesis". Every public method except exportCsvString is synchronized and calls init first, so
 * the file is read lazily once.
 */
package com.garvimex.audit

import java.time.Instant

object AuditStore {
    private val _entries = mutableListOf<AuditEntry>()
    /**
     * Once true, init never rereads the file until a test reset clears it.
     */
    private var loaded = false

    @Synchronized
    fun init() {
        if (loaded) return
        loaded = true
        val f = auditFile()
        if (!f.exists()) return
        var prevHash = "genesis"
        f.forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            // Rejected lines are skipped and leave prevHash as the last accepted checksum.
            val entry = parseAuditJsonLine(line, prevHash) ?: return@forEachLine
            _entries.add(entry)
            prevHash = entry.checksum
        }
    }

    @Synchronized
    fun append(action: AuditAction, detail: String, operator: String) {
        init()
        val prevHash = _entries.lastOrNull()?.checksum ?: "genesis"
        // Ids continue from the last entry, for example 41 becomes 42, and 1 is used when the log
        // is empty.
        val id = (_entries.lastOrNull()?.id ?: 0L) + 1L
        val ts = Instant.now()
        val checksum = auditSha256(auditHashInput(id, ts, action, detail, operator, prevHash))
        val entry = AuditEntry(id, ts, action, detail, operator, checksum, true)
        _entries.add(entry)
        // The entry is added to memory before the file write, so a failed write leaves memory
        // ahead of disk.
        auditFile().appendText(entry.toJsonLine() + "\n", Charsets.UTF_8)
    }

    @Synchronized
    fun all(): List<AuditEntry> {
        init()
        return _entries.toList()
    }

    @Synchronized
    fun verify(): Boolean {
        init()
        var prev = "genesis"
        for (e in _entries) {
            val expected = auditSha256(auditHashInput(e.id, e.timestamp, e.action, e.detail, e.operator, prev))
            if (e.checksum != expected) return false
            prev = e.checksum
        }
        return true
    }

    @Synchronized
    fun clearAll() {
        init()
        _entries.clear()
        // Keeping loaded true stops init from reading the file back if the delete below fails.
        loaded = true
        runCatching { auditFile().delete() }
    }

    @Synchronized
    fun resetForTests() {
        _entries.clear()
        loaded = false
        runCatching { auditFile().delete() }
    }

    @Synchronized
    fun reloadFromDiskForTests() {
        _entries.clear()
        loaded = false
        init()
    }

    fun exportCsvString(): String {
        val sb = StringBuilder()
        // Writes a UTF-8 byte order mark ahead of the semicolon-separated rows.
        sb.append("\uFEFF")
        sb.append("ID;Время (UTC);Действие;Описание;Оператор;Целостность\n")
        for (e in all()) {
            sb.append(
                "${e.id};${auditIsoFmt.format(e.timestamp)};${e.action.displayName};" +
                    "${escapeCsv(e.detail)};${escapeCsv(e.operator)};${if (e.integrityOk) "OK" else "НАРУШЕНА"}\n",
            )
        }
        return sb.toString()
    }

    /**
     * For example, a"b becomes "a""b", and text with no semicolon, quote or newline passes through
     * unchanged.
     */
    private fun escapeCsv(s: String): String =
        if (s.contains(';') || s.contains('"') || s.contains('\n')) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else {
            s
        }
}
