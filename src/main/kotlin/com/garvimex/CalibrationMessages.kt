/*
 * Two composables show centered content in the current app language and theme. MessageBlock shows
 * the text held in a caller-supplied MutableState and clears it from its OK button, so the caller
 * decides visibility from that state. UnavailableNotice shows a title above a muted hint. Neither
 * keeps state of its own: strings come from I18n by key and colors from DS by the dark flag.
 */
package com.garvimex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton

@Composable
internal fun MessageBlock(isDark: Boolean, appLang: AppLanguage, message: MutableState<String>) {
    Column(
        modifier = Modifier.padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reading message.value here ties this Text to the state, so it recomposes with the new
        // text whenever the caller or the button changes it.
        Text(message.value, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(bottom = 14.dp))
        // OK empties the caller-owned state, and emptying it is how the message is dismissed.
        PrimaryButton(I18n.string(appLang, TrKey.CALIB_OK), onClick = { message.value = "" })
    }
}

@Composable
internal fun ColumnScope.UnavailableNotice(appLang: AppLanguage, isDark: Boolean) {
    // Being a ColumnScope extension, this can only be called from inside a Column's content.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(I18n.string(appLang, TrKey.CALIB_UNAVAILABLE_TITLE), color = DS.textPrimary(isDark), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text(I18n.string(appLang, TrKey.CALIB_UNAVAILABLE_HINT), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth())
    }
}
