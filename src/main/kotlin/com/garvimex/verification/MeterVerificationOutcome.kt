/*
 * Result type with two cases: a parsed Success with records and a summary, or a Failure that
 * carries only a message in each language.
 */
package com.garvimex.verification

import java.time.LocalDate

/** Итог [FgisMeterVerification.check]. */
sealed class MeterVerificationOutcome {
    data class Success(
        val records: List<MeterVerificationRecord>,
        val primary: MeterVerificationRecord?,
        val validUntil: LocalDate?,
        val isWithinValidityPeriod: Boolean,
        val hasUnfitNotice: Boolean,
        val summary: MeterVerificationSummary,
    ) : MeterVerificationOutcome()

    data class Failure(val messageRu: String, val messageEn: String) : MeterVerificationOutcome()
}
