/*
 * Renders a verification summary as a left-aligned column with a tone-colored headline, then one
 * secondary-colored text per detail line, then an optional one-line link. The language setting
 * picks between the Ru and En text fields of the summary. The link is shown only when fgisUserLink
 * is non-null and sanitizeFgisUserLink also returns non-null for it.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.theme.DS
import com.garvimex.verification.FgisMeterVerification
import com.garvimex.verification.MeterVerificationSummary
import com.garvimex.verification.MeterVerificationTone

@Composable
fun DeviceVerificationResultCard(summary: MeterVerificationSummary, appLang: AppLanguage, isDark: Boolean) {
    // Any language other than RU, not only English, selects the En fields.
    val headline = if (appLang == AppLanguage.RU) summary.headlineRu else summary.headlineEn
    val lines = if (appLang == AppLanguage.RU) summary.lineRu else summary.lineEn
    // This when is an expression with no else branch, so a new tone will not compile until it gets
    // a color here.
    val headlineColor = when (summary.tone) {
        MeterVerificationTone.POSITIVE -> Color(0xFF15803D)
        MeterVerificationTone.WARNING -> Color(0xFFD97706)
        MeterVerificationTone.NEGATIVE -> DS.red600
        MeterVerificationTone.NEUTRAL -> DS.textSub(isDark)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(
            headline,
            Modifier.fillMaxWidth(),
            color = headlineColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        // An empty list leaves only the headline, plus the link if there is one.
        lines.forEach { line ->
            Text(
                line,
                Modifier.fillMaxWidth(),
                color = DS.textSub(isDark),
                style = MaterialTheme.typography.labelSmall
            )
        }
        summary.fgisUserLink?.let { raw ->
            FgisMeterVerification.sanitizeFgisUserLink(raw)?.let { url ->
                val uriHandler = LocalUriHandler.current
                // The lambda is rebuilt only when the handler or the URL changes, and runCatching
                // makes a failed openUri do nothing instead of throwing from the click.
                val openUrl: () -> Unit = remember(uriHandler, url) { { runCatching { uriHandler.openUri(url) } } }
                // With wrapContentWidth, the click area is only as wide as the text, and a long
                // URL is cut at the edge rather than wrapped or ellipsized.
                Text(
                    text = url,
                    modifier = Modifier.wrapContentWidth(Alignment.Start).clickable(onClick = openUrl),
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = DS.blue600,
                        textDecoration = TextDecoration.Underline,
                    ),
                )
            }
        }
    }
}
