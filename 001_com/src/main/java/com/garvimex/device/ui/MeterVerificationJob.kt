package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.verification.FgisMeterVerification
import com.garvimex.verification.MeterVerificationOutcome
import com.garvimex.verification.MeterVerificationSummary

internal suspend fun runMeterVerificationJob(
    device: Device,
    appLang: AppLanguage,
    busy: MutableState<Boolean>,
    summary: MutableState<MeterVerificationSummary?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        when (val r = FgisMeterVerification.check(device)) {
            is MeterVerificationOutcome.Failure -> {
                // Each branch clears the other field.
                summary.value = null
                // Only RU picks messageRu; every other language gets messageEn.
                error.value = if (appLang == AppLanguage.RU) r.messageRu else r.messageEn
            }
            is MeterVerificationOutcome.Success -> {
                error.value = null
                summary.value = r.summary
            }
        }
    } finally {
        busy.value = false
    }
}
