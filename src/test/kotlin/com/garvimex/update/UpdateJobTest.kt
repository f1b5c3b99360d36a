/*
 * Runs a manual update check and a download against the local update server that start.sh
 * launches, then checks that a SHA-256 mismatch is refused.
 */
package com.garvimex.update

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class UpdateJobTest {
    @Test
    fun checkFindsNewerVersionAndDownloadIsVerified() = runBlocking {
        // Error output is merged into standard output, so one reader sees all of it and the child
        // can't stall on a full error pipe.
        val server = ProcessBuilder("sh", "stubs/update-server/start.sh").redirectErrorStream(true).start()
        try {
            val out = server.inputStream.bufferedReader()
            // Blocks until the server prints its ready line, which it does only after it starts
            // listening.
            generateSequence { out.readLine() }.first { it.startsWith("Update stand-in") }
            val manifest = assertIs<UpdateCheckResult.Available>(AppUpdate.checkForUpdates(manual = true)).manifest
            assertEquals("2.0.2", manifest.versionSemver)
            val file = File.createTempFile("update", ".deb").apply { deleteOnExit() }
            // The manifest's sizeBytes is passed along, and progress reports are ignored.
            AppUpdate.downloadFile(manifest.downloadUrl, file, manifest.sizeBytes) { _, _ -> }
            AppUpdate.verifySha256(file, manifest.sha256)
        } finally {
            server.destroy()
            server.waitFor()
        }
    }

    @Test
    fun wrongSha256IsRefused() {
        val file = File.createTempFile("update", ".deb").apply { deleteOnExit(); writeText("package") }
        // Sixty-four zeros form a well-formed hex digest that doesn't match the file, so
        // verifySha256 throws IllegalStateException.
        assertFailsWith<IllegalStateException> { AppUpdate.verifySha256(file, "0".repeat(64)) }
    }
}
