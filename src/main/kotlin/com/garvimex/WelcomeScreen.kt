/*
 * Renders a welcome card centered in the available space, with a translated title, a hint, one
 * button and a footnote. Every color comes from DS and depends only on isDark, and every string
 * comes through t with a TrKey key. The screen keeps no state of its own: the button hands its
 * click straight to the caller's onLoadEcl.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

@Composable
fun WelcomeScreen(
    isDark:   Boolean,
    onLoadEcl: () -> Unit,
) {
    // Both values are looked up once per composition and shared by the card's background and its
    // outline, so the two always match the same theme.
    val border  = DS.border(isDark)
    val surface = DS.surface(isDark)

    Box(
        modifier         = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: background and border come before padding, so they cover
        // the whole card and the 48 dp inset lands inside the outline.
        Column(
            modifier            = Modifier
                .background(surface, Radius.dialogShape)
                .border(1.dp, border, Radius.dialogShape)
                .padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                t(TrKey.WELCOME_TITLE),
                style      = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color      = if (isDark) Color.White else DS.textPrimaryLight,
            )
            Text(
                t(TrKey.WELCOME_HINT),
                style     = MaterialTheme.typography.bodyMedium,
                color     = DS.textMuted(isDark),
                textAlign = TextAlign.Center,
                modifier  = Modifier.widthIn(max = 420.dp),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment     = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick  = onLoadEcl,
                    shape    = Radius.cardShape,
                ) {
                    Text(t(TrKey.WELCOME_LOAD_ECL), style = MaterialTheme.typography.labelMedium)
                }
            }

            Text(
                t(TrKey.WELCOME_FOOTNOTE),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark).copy(alpha = 0.6f),
            )
        }
    }
}
