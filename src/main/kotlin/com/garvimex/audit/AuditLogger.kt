/*
 * A thin facade over AuditStore that supplies the default operator and reverses the list order for
 * display.
 */
package com.garvimex.audit

object AuditLogger {
    fun log(action: AuditAction, detail: String, operator: String = defaultAuditOperator()) =
        AuditStore.append(action, detail, operator)

    /**
     * AuditStore keeps entries oldest first, so this returns the newest first.
     */
    fun entries(): List<AuditEntry> = AuditStore.all().reversed()
    fun verifyChain(): Boolean = AuditStore.verify()
    fun exportCsv(): String = AuditStore.exportCsvString()
    fun clearAll() = AuditStore.clearAll()
}
