/*
 * Runs the FgisMeterVerification check for a device and unwraps its outcome, returning the summary
 * on success or throwing with a message chosen by app language on failure.
 */
package com.garvimex.verification

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.verification.FgisMeterVerification
import com.garvimex.verification.MeterVerificationOutcome
import com.garvimex.verification.MeterVerificationSummary

/**
 * Failure reaches callers as an IllegalStateException thrown by error, not as a return value, so
 * callers must catch it.
 */
internal suspend fun fetchMeterVerificationSummary(device: Device, appLang: AppLanguage): MeterVerificationSummary =
    when (val r = FgisMeterVerification.check(device)) {
        // Only RU picks messageRu; every other language gets messageEn.
        is MeterVerificationOutcome.Failure -> error(if (appLang == AppLanguage.RU) r.messageRu else r.messageEn)
        is MeterVerificationOutcome.Success -> r.summary
    }
