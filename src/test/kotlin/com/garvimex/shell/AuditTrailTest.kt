/*
 * Exercises the audit log through AuditLogger and AuditStore, each test in a fresh temporary
 * storage root. Entries are logged, then reloaded from the audit file as after a restart, then
 * checked with verifyChain and exported as semicolon-separated CSV. One test leaves the file
 * intact and the other edits it by hand.
 */
package com.garvimex.shell

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.audit.AuditStore
import com.garvimex.audit.auditFile
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AuditTrailTest {
    @BeforeTest
    fun setUp() {
        // The fresh directory and resetForTests clear both the file and the in-memory state, so
        // ids start at 1 in every test.
        StoragePaths.setTestRootOverride(Files.createTempDirectory("audit").toString())
        AuditStore.resetForTests()
    }

    @AfterTest
    fun tearDown() = StoragePaths.setTestRootOverride(null)

    @Test
    fun chainSurvivesRestartAndExportsCsv() {
        AuditLogger.log(AuditAction.APP_START, "Application start")
        AuditLogger.log(AuditAction.REPORT_EXPORT, "PDF C:\\reports\\new \"a;b\".pdf")
        AuditStore.reloadFromDiskForTests()
        assertTrue(AuditLogger.verifyChain())
        // entries() lists newest first, while the CSV lists oldest first: csv[1] is id 1 and
        // csv[2] is id 2.
        assertEquals(listOf(2L, 1L), AuditLogger.entries().map { it.id })
        val csv = AuditLogger.exportCsv().lines()
        assertEquals(4, csv.size)
        // The detail contains a semicolon and quotes, so it is quoted with inner quotes doubled.
        // The line then ends with the OS user name and the mark OK.
        assertTrue(csv[2].endsWith(";\"PDF C:\\reports\\new \"\"a;b\"\".pdf\";${System.getProperty("user.name")};OK"), csv[2])
    }

    @Test
    fun editedRecordBreaksTheChain() {
        AuditLogger.log(AuditAction.APP_START, "Application start")
        AuditLogger.log(AuditAction.APP_STOP, "Application shutdown")
        // Only the record's text changes in the file, so after reload that record no longer
        // matches the chain data stored with it.
        auditFile().writeText(auditFile().readText().replace("Application start", "Application started"))
        AuditStore.reloadFromDiskForTests()
        assertFalse(AuditLogger.verifyChain())
        // Only the edited first record, last in this newest-first list, is flagged; the later
        // record still checks as intact.
        assertEquals(listOf(true, false), AuditLogger.entries().map { it.integrityOk })
        assertTrue(AuditLogger.exportCsv().lines()[1].endsWith(";НАРУШЕНА"))
    }
}
