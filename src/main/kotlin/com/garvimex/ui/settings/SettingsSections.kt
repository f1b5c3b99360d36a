/*
 * Builds the bodies of several settings sections from the theme's building blocks.
 * DiagnosticsContent and AboutContent emit rows straight into whatever column calls them.
 * AppearanceSection, UnitsSection and LanguageSection each draw a SectionTitle and then wrap their
 * content in a full-width InnerContainer. Each content lambda runs in the container's own
 * ColumnScope, which lets ColumnScope extensions such as SettingsUnitsSection and
 * languageSettingsRows be called inside it. The only state touched here is showLogExportDialog,
 * which DiagnosticsContent sets to true.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.AppBuildInfo
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.logging.PlatformLogging
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.SectionTitle

// Diagnostics section content: save hint plus the log export button when the platform supports it.
@Composable
internal fun DiagnosticsContent(
    isDark: Boolean,
    showLogExportDialog: MutableState<Boolean>,
    innerContainer: ColumnScope,
) {
    // The fixed 17 sp line height overrides the labelSmall style's own, keeping a wrapped hint
    // evenly spaced.
    Text(
        text = t(TrKey.SETTINGS_DIAG_SAVE_HINT),
        lineHeight = 17.sp,
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(10.dp))
    // Devices without encrypted log export get an explanatory text instead of the button, so the
    // dialog flag is never set there.
    if (PlatformLogging.supportsEncryptedLogExport) {
        // A full-width Box with CenterStart keeps the button at the start while widthIn caps it at
        // 280 dp.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            // The click only sets the flag to true; nothing here shows the dialog or resets the
            // flag.
            PrimaryOutlineButton(
                text = t(TrKey.SETTINGS_DIAG_EXPORT_BTN),
                onClick = { showLogExportDialog.value = true },
                isDark = isDark,
                modifier = Modifier.widthIn(max = 280.dp),
            )
        }
    } else {
        // Shown in place of the button, so on these platforms the diagnostics area offers no
        // action at all.
        Text(
            text = t(TrKey.SETTINGS_DIAG_EXPORT_UNAVAILABLE),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark),
        )
    }
}

/**
 * About section content: version, build number, build date and vendor, each row 8 dp apart.
 */
@Composable
internal fun AboutContent(
    isDark: Boolean,
    innerContainer: ColumnScope,
) {
    // The version is a fixed literal, while build number and date are read from AppBuildInfo.
    InfoRow(t(TrKey.SETTINGS_ABOUT_VERSION), "Eclerk 2.0", isDark)
    Spacer(Modifier.height(8.dp))
    // Build number and date are shown exactly as AppBuildInfo holds them, with no formatting here.
    InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_NUMBER), AppBuildInfo.versionBuild, isDark)
    Spacer(Modifier.height(8.dp))
    InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_DATE), AppBuildInfo.buildDate, isDark)
    Spacer(Modifier.height(8.dp))
    // The vendor value comes from a translation key, so unlike the version it changes with the app
    // language.
    InfoRow(t(TrKey.SETTINGS_ABOUT_VENDOR), t(TrKey.SETTINGS_VENDOR_GARVIMEX), isDark)
}

@Composable
internal fun AppearanceSection(
    isDark: Boolean,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_APPEARANCE), isDark)
    // The inner content receives the container's own scope through this, not the outer card scope.
    InnerContainer(isDark, Modifier.fillMaxWidth(), innerContent = {
        ThemeSwitchContent(isDark, this)
    }
    )
}

@Composable
internal fun UnitsSection(
    isDark: Boolean,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_UNITS_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth(), innerContent = {
        SettingsUnitsSection(isDark)
    }
    )
}

/**
 * Unlike the other two sections this is a ColumnScope extension, and it passes onLanguageChange
 * through unchanged as the chips' setLanguage callback.
 */
@Composable
internal fun ColumnScope.LanguageSection(
    isDark: Boolean,
    onLanguageChange: (AppLanguage) -> Unit,
) {
    SectionTitle(t(TrKey.SETTINGS_LANG_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth(), innerContent = {
        languageSettingsRows(isDark, onLanguageChange)
    }
    )
}
