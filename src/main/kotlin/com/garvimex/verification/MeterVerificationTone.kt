/*
 * Enumerates four tone constants, POSITIVE first, in declaration order.
 */
package com.garvimex.verification

enum class MeterVerificationTone {
    POSITIVE,

    WARNING,

    NEGATIVE,

    NEUTRAL,
}
