/*
 * Holds the app's fixed color tokens as light/dark pairs, plus helpers that pick the dark or light
 * variant from an isDark flag. Chart, connection-status, audit and channel colors are not computed
 * here. Those helpers delegate to DsChartTheme, DsConnectionTheme, DsAuditColors and
 * ChartChannelColors. Members marked @Deprecated forward to their replacements. The nested
 * ConnectionKind is mapped to DsConnectionKind by a private extension before every connection
 * lookup. The object holds only vals, so theme switching happens entirely through the isDark
 * argument each caller passes.
 */
package com.garvimex.theme

import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvimex.audit.AuditAction
import com.garvimex.device.DeviceChannel
import kotlin.ReplaceWith

/**
 * Vals are initialized once, when the object is first accessed, and never change afterwards.
 */
object DS {
    // Фирменные accent
    val blue600 = Color(0xFF2563EB)
    val blue700 = Color(0xFF1D4ED8)
    val blue100 = Color(0xFFDBEAFE)
    val blue400 = Color(0xFF60A5FA)

    // Фоны/поверхности
    val surfaceLight = Color(0xFFFFFFFF)
    val surfaceDark = Color(0xFF18181B)
    /**
     * bgLight holds the same value as containerLight, so in light theme a container drawn on the
     * page background does not stand out by fill alone.
     */
    val bgLight = Color(0xFFF3F4F6)
    val bgDark = Color(0xFF0F0F10)

    // Контейнеры
    val containerLight = Color(0xFFF3F4F6)
    val containerDark = Color(0xFF27272A)
    val borderLight = Color(0xFFE5E7EB)
    val borderDark = Color(0xFF27272A)

    // Текст
    val textPrimaryLight = Color(0xFF111827)
    val textPrimaryDark = Color(0xFFFFFFFF)
    val textMutedLight = Color(0xFF6B7280)
    val textMutedDark = Color(0xFF9CA3AF)
    val textSubLight = Color(0xFF374151)
    val textSubDark = Color(0xFFD4D4D8)

    // Статусы / error
    val red600 = Color(0xFFDC2626)
    val red100 = Color(0xFFFEE2E2)
    val red900bg = Color(0xFF450A0A)
    val green600 = Color(0xFF16A34A)
    val green400 = Color(0xFF4ADE80)
    val amber400 = Color(0xFFFBBF24)
    val amber500 = Color(0xFFF59E0B)

    // Палитра графика и каналов
    val channelColors = listOf(
        Color(0xFFEF4444), // red
        Color(0xFF3B82F6), // blue
        Color(0xFF10B981), // green
        Color(0xFF8B5CF6), // violet
        Color(0xFFF59E0B), // amber
        Color(0xFF06B6D4), // cyan
    )

    /** Цвет точки у сводки «текущие показатели» Ah — тот же, что у 6-го ряда графика. */
    val channelColorDerivedAh: Color = channelColors[5]

    /** Цвет точки у сводки «текущие показатели» Td — третий цвет палитры каналов. */
    val channelColorDerivedTd: Color = channelColors[2]

    val warningAmber = Color(0xFFD97706)

    @Composable
    fun surface(isDark: Boolean) = if (isDark) surfaceDark else surfaceLight

    @Composable
    fun bg(isDark: Boolean) = if (isDark) bgDark else bgLight

    @Composable
    fun container(isDark: Boolean) = if (isDark) containerDark else containerLight

    /**
     * Строка настроек на модалке: в светлой теме используем [container], в тёмной — светлее,
     * чем [surface], чтобы строка «не растворялась» в фоне модалки ([surface]).
     */
    @Composable
    fun settingsRowBg(isDark: Boolean): Color =
        if (isDark) Color(0xFF52525B) else containerLight

    /** Фон при наведении для строк/карточек в модалках настроек, отличный от `settingsRowBg`. */
    @Composable
    fun settingsRowHoverBg(isDark: Boolean): Color =
        if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)

    /** Фон нечётных строк таблиц (как в ReportDataTableItemContent). */
    @Composable
    fun surfaceAlt(isDark: Boolean) = container(isDark).copy(alpha = 0.5f)

    @Composable
    fun border(isDark: Boolean) = if (isDark) borderDark else borderLight

    @Composable
    fun accentPrimary(isDark: Boolean) = if (isDark) blue400 else blue600

    @Composable
    fun textPrimary(isDark: Boolean) = if (isDark) textPrimaryDark else textPrimaryLight

    @Composable
    fun textMuted(isDark: Boolean) = if (isDark) textMutedDark else textMutedLight

    @Composable
    fun textSub(isDark: Boolean) = if (isDark) textSubDark else textSubLight

    @Deprecated("Use checkboxUncheckedStroke", ReplaceWith("checkboxUncheckedStroke(isDark)"))
    fun checkboxUnchecked(isDark: Boolean) = checkboxUncheckedStroke(isDark)

    /**
     * Forwards to dsCheckboxColors with the same argument; the ReplaceWith lets the IDE rewrite
     * call sites automatically.
     */
    @Composable
    @Deprecated("Use dsCheckboxColors", ReplaceWith("dsCheckboxColors(isDark)"))
    fun checkboxColors(isDark: Boolean): CheckboxColors = dsCheckboxColors(isDark)

    @Composable
    @Deprecated("Use dsSwitchColors", ReplaceWith("dsSwitchColors(isDark)"))
    fun switchColors(isDark: Boolean): SwitchColors = dsSwitchColors(isDark)

    /**
     * The dark value equals settingsRowHoverBg's dark value and the light value equals
     * borderLight, so editing one of them does not update the others.
     */
    @Composable
    fun progressTrackColor(isDark: Boolean) =
        if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)

    /**
     * Always passes null as the third argument of defaultColorForChannel; with the default
     * paletteIndex of 0, a call with only a type gets the first palette slot for that type.
     */
    fun channelColorByType(type: DeviceChannel.Type, paletteIndex: Int = 0): Color =
        ChartChannelColors.defaultColorForChannel(type, paletteIndex, null)

    fun chartPlotFill(isDark: Boolean): Color = DsChartTheme.plotFill(isDark)

    fun chartGridMinor(isDark: Boolean): Color = DsChartTheme.gridMinor(isDark)

    fun chartAxisHeavy(isDark: Boolean): Color = DsChartTheme.axisHeavy(isDark)

    fun chartAxisTick(isDark: Boolean): Color = DsChartTheme.axisTick(isDark)

    fun chartCursorTime(isDark: Boolean): Color = DsChartTheme.cursorTime(isDark)

    fun chartSessionBoundary(isDark: Boolean): Color = DsChartTheme.sessionBoundary(isDark)

    /**
     * Its three constants map one-to-one onto DsConnectionKind through toDs below.
     */
    @Deprecated("Use DsConnectionKind", ReplaceWith("DsConnectionKind"))
    enum class ConnectionKind { Connected, OfflineEcl, Disconnected }

    /**
     * Converts the kind with toDs before each lookup, so DsConnectionTheme only ever receives a
     * DsConnectionKind.
     */
    fun connectionBackground(isDark: Boolean, kind: ConnectionKind): Color =
        DsConnectionTheme.background(isDark, kind.toDs())

    fun connectionForeground(isDark: Boolean, kind: ConnectionKind): Color =
        DsConnectionTheme.foreground(isDark, kind.toDs())

    fun connectionDot(isDark: Boolean, kind: ConnectionKind): Color =
        DsConnectionTheme.dot(isDark, kind.toDs())

    /**
     * Takes no theme flag; the result depends only on the action as passed to
     * DsAuditColors.actionColor.
     */
    fun auditActionColor(action: AuditAction): Color =
        DsAuditColors.actionColor(action)
}

/**
 * The when has no else branch, so adding a constant to ConnectionKind stops compilation until a
 * matching branch is added here.
 */
private fun DS.ConnectionKind.toDs(): DsConnectionKind = when (this) {
    DS.ConnectionKind.Connected -> DsConnectionKind.Connected
    DS.ConnectionKind.OfflineEcl -> DsConnectionKind.OfflineEcl
    DS.ConnectionKind.Disconnected -> DsConnectionKind.Disconnected
}
