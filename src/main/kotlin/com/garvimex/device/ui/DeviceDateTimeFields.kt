/*
 * Defines two fixed 16 dp blue icons, a calendar and a clock, for date and time fields. Each icon
 * takes its accessibility description from a translation key.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import norvonix.common.generated.resources.ic_clock
import org.jetbrains.compose.resources.painterResource

/**
 * Private to this file. It takes no modifier, so callers cannot change its size or tint.
 */
@Composable
private fun calendarIcon() {
    Icon(
        painter = painterResource(Res.drawable.ic_calendar),
        contentDescription = t(TrKey.COMMON_SELECT_DATE),
        modifier = Modifier.size(16.dp),
        tint = DS.blue600,
    )
}

/**
 * Same as calendarIcon except for the drawable and the description key.
 */
@Composable
private fun clockIcon() {
    Icon(
        painter = painterResource(Res.drawable.ic_clock),
        contentDescription = t(TrKey.COMMON_SELECT_TIME),
        modifier = Modifier.size(16.dp),
        tint = DS.blue600,
    )
}
