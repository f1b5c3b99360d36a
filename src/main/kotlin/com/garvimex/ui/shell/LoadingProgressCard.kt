/*
 * Shows a card describing a running load, erase or save operation from one LoadingProgress value.
 * The title is a localized stage name chosen by the prefix of the progress message, with a
 * percentage appended when one is known. The raw message appears beneath it. A known percentage
 * also adds a current/total counter and a filled bar; otherwise the bar animates without a fill
 * level.
 */
package com.garvimex.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.hid.LoadingProgress
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS

@Composable
fun LoadingProgressCard(prog: LoadingProgress, isDark: Boolean) {
    // Percent is the fraction times 100, truncated by toInt: a progress of 0.456 gives 45.6 and
    // the text " (45%)".
    val pct = if (prog.hasPercent) " (${(prog.progress * 100).toInt()}%)" else ""
    // Prefixes are matched case-sensitively in both Russian and English, and the first matching
    // branch wins. For example, "Step 2/3: ..." gives the reading-sessions title. The
    // initialization and save prefixes give the same default title as any unmatched message.
    val stage = when {
        prog.message.startsWith("Шаг 1/3") || prog.message.startsWith("Step 1/3") -> t(TrKey.LOADING_STAGE_PREPARING)
        prog.message.startsWith("Шаг 2/3") || prog.message.startsWith("Step 2/3") -> t(TrKey.LOADING_STAGE_READING_SESSIONS)
        prog.message.startsWith("Шаг 3/3") || prog.message.startsWith("Step 3/3") -> t(TrKey.LOADING_STAGE_PROCESSING)
        prog.message.startsWith("Очистка:") || prog.message.startsWith("Erase:") -> t(TrKey.LOADING_STAGE_ERASING)
        prog.message.startsWith("Инициализация") || prog.message.startsWith("Initialization") ||
            prog.message.startsWith("Инициализация прибора") || prog.message.startsWith("Device initialization") ||
            prog.message.startsWith("Сохранение") || prog.message.startsWith("Save:") ||
            prog.message.startsWith("Saving device") || prog.message.startsWith("Безопасное сохранение") ||
            prog.message.startsWith("Safe save") -> t(TrKey.LOADING_STAGE_DEFAULT)
        else -> t(TrKey.LOADING_STAGE_DEFAULT)
    }
    AppCard(isDark, Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(stage + pct, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    // A blank message falls back to the generic in-progress text, so this line
                    // never renders empty.
                    Text(prog.message.ifBlank { t(TrKey.LOADING_OPERATION_IN_PROGRESS) }, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
                }
                if (prog.hasPercent) Text("${prog.current} / ${prog.total}", color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            }
            if (prog.hasPercent) {
                // Clamping keeps the bar in range, so a progress of 1.2 is drawn as full and -0.1
                // as empty.
                LinearProgressIndicator(progress = { prog.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), color = DS.blue600, trackColor = DS.progressTrackColor(isDark))
            } else {
                // Without a percentage, the indeterminate variant animates continuously, since no
                // fill level can be shown.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = DS.blue600, trackColor = DS.progressTrackColor(isDark))
            }
        }
    }
}
