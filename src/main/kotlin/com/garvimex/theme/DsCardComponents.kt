package com.garvimex.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * Карточки, контейнеры и заголовки дизайн-системы.
 * Цвета — [DS]; отступы — [Dimens]; скругления — [Radius].
 */

/** Карточка экрана: фон surface, рамка border, внутренний отступ [padding]. */
@Composable
fun AppCard(
    isDark: Boolean,
    modifier: Modifier = Modifier,
    padding: Dp = Dimens.cardPadding,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(padding),
        content = content,
    )
}

/** Вложенный блок внутри [AppCard]: фон container. */
@Composable
fun InnerContainer(
    isDark: Boolean,
    modifier: Modifier,
    innerContent: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .background(DS.container(isDark), Radius.cardShape)
            .padding(Dimens.innerPadding),
        content = innerContent,
    )
}

/** Карточка модального окна; ширину задаёт [modifier]. */
@Composable
fun AppDialogCard(
    isDark: Boolean,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .clip(Radius.dialogShape)
            .background(DS.surface(isDark), Radius.dialogShape)
            .border(1.dp, DS.border(isDark), Radius.dialogShape)
            .padding(Dimens.cardPadding),
        content = content,
    )
}

@Composable
fun AppDivider(isDark: Boolean, modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = 1.dp, color = DS.border(isDark))
}

/** Заголовок секции карточки; отступ снизу [Dimens.sectionGap]. */
@Composable
fun SectionTitle(text: String, isDark: Boolean) {
    Text(
        text,
        modifier = Modifier.padding(bottom = Dimens.sectionGap),
        color = DS.textPrimary(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
fun SubSectionTitle(text: String, isDark: Boolean) {
    Text(
        text,
        modifier = Modifier.padding(bottom = Dimens.xs),
        color = DS.textSub(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Строка «подпись — значение». */
@Composable
fun InfoRow(label: String, value: String, isDark: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
        Text(value, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
    }
}
