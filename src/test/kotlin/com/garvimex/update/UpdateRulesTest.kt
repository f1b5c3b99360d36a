/*
 * Covers the update rules that need no network: comparing the remote version with the installed
 * one, the URL checks of UpdateManifestValidator, and the 24-hour spacing of the startup check in
 * UpdatePrefs.
 */
package com.garvimex.update

import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdateRulesTest {
    @Test
    fun remoteVersionIsComparedWithTheInstalledBuild() {
        assertTrue(isRemoteVersionNewer("2.0.1.2.baceff0", "2.0.2"))
        assertFalse(isRemoteVersionNewer("2.0.1.2.baceff0", "2.0.1.2"))
        // With four segments the installed fourth one is a build number, not a hotfix.
        assertTrue(isRemoteVersionNewer("2.0.1.7", "2.0.1.1"))
        // A shorter remote version such as 2.0 is older, so missing segments never make it win.
        assertFalse(isRemoteVersionNewer("2.0.1.2.baceff0", "2.0"))
    }

    @Test
    fun manifestOnlyOverHttpsFromVendorHosts() {
        UpdateManifestValidator.validateManifestUrl(CANONICAL_UPDATE_MANIFEST_URL_LINUX)
        // Plain http and a subdomain of the vendor host are refused with IllegalArgumentException;
        // download URLs must use https too.
        assertFailsWith<IllegalArgumentException> { UpdateManifestValidator.validateManifestUrl("http://vendor.example/update.json") }
        assertFailsWith<IllegalArgumentException> { UpdateManifestValidator.validateManifestUrl("https://cdn.vendor.example/update.json") }
        assertFailsWith<IllegalArgumentException> { UpdateManifestValidator.validateDownloadUrl("http://vendor.example/a.deb") }
    }

    @Test
    fun startupCheckRunsAgainAfter24Hours() {
        UpdatePrefs.recordCheckCompleted()
        val last = UpdatePrefs.lastCheckEpochMs()
        // 86_400_000 ms is exactly 24 hours: one millisecond short, the check is skipped, and at
        // the mark it runs again.
        assertFalse(UpdatePrefs.shouldRunStartupCheck(last + 86_399_999))
        assertTrue(UpdatePrefs.shouldRunStartupCheck(last + 86_400_000))
    }
}
