/*
 * Runs the log export end to end in a temporary storage root. AppLogger writes the live log, and a
 * rotated file is added by hand. The export password is read from the secret file, and
 * PlatformLogging.exportLogsZip packs both logs into a ZIP that only that password opens.
 */
package com.garvimex.shell

import com.garvimex.StoragePaths
import com.garvimex.logging.AppLogger
import com.garvimex.logging.LogExportPasswordOutcome
import com.garvimex.logging.PlatformLogging
import com.garvimex.logging.readLogExportZipPassword
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

class LogExportZipTest {
    @Test
    fun logsExportAsZipThatTheSecretOpens() {
        val root = Files.createTempDirectory("logs").toFile()
        StoragePaths.setTestRootOverride(root.path)
        try {
            AppLogger.start()
            AppLogger.info("Test", "exported line")
            // A rotated file beside the live log must reach the archive byte for byte.
            File(StoragePaths.logsDir(), "eclerk-app.log.1").writeText("rotated line\n")
            // The padding around abc doesn't rescue it: this secret is refused as too short, while
            // the six letters below are accepted.
            StoragePaths.logExportSecretFile().writeText("\n  abc \n")
            assertEquals(LogExportPasswordOutcome.SecretTooShort, readLogExportZipPassword())
            StoragePaths.logExportSecretFile().writeText("\ns3cret\n")
            val pwd = (readLogExportZipPassword() as LogExportPasswordOutcome.Ok).password
            val zip = File(root, "out/logs.zip")
            PlatformLogging.exportLogsZip(zip, pwd).getOrThrow()
            // Zip4j throws ZipException on a wrong password, which shows the entries are
            // encrypted.
            assertFailsWith<ZipException> { ZipFile(zip, "wrong".toCharArray()).extractAll(File(root, "bad").path) }
            ZipFile(zip, pwd.toCharArray()).extractAll(File(root, "x").path)
            // Live log lines take the form LEVEL/tag: message.
            assertTrue(File(root, "x/eclerk-app.log").readText().contains("INFO/Test: exported line"))
            assertEquals("rotated line\n", File(root, "x/eclerk-app.log.1").readText())
        } finally {
            // Runs even when an assertion fails, so the logger is stopped and the root override is
            // cleared for the tests that follow.
            AppLogger.shutdown()
            StoragePaths.setTestRootOverride(null)
        }
    }
}
