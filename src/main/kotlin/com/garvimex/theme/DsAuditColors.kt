/*
 * Maps every audit event type to its log color, mixing literal ARGB values with DS palette tokens.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color
import com.garvimex.audit.AuditAction

/**
 * Цвета аудит-лога по типу события.
 */
object DsAuditColors {
    /**
     * This is an exhaustive when with no else branch, so a new AuditAction will not compile until
     * it gets a color here.
     */
    fun actionColor(action: AuditAction): Color = when (action) {
        AuditAction.APP_START, AuditAction.APP_STOP -> Color(0xFF6366F1)
        AuditAction.CONFIG_WRITE, AuditAction.CALIBRATION_WRITE -> Color(0xFF0EA5E9)
        AuditAction.SESSION_LOAD -> Color(0xFF10B981)
        AuditAction.REPORT_EXPORT -> DS.amber500
        AuditAction.TEMPLATE_SAVE -> DS.channelColors[3]
        AuditAction.TEMPLATE_DELETE -> DS.channelColors[0]
        AuditAction.SETTINGS_CHANGE -> DS.textMutedLight
        AuditAction.BUG_REPORT_OPEN, AuditAction.BUG_REPORT_EXPORT -> Color(0xFF64748B)
    }
}
