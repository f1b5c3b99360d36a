/*
 * Result of getting the log export password. Ok carries the password, and each other case says why
 * none is available.
 */
package com.garvimex.logging

sealed class LogExportPasswordOutcome {
    data class Ok(val password: String) : LogExportPasswordOutcome()
    data object MissingFile : LogExportPasswordOutcome()
    data object SecretTooShort : LogExportPasswordOutcome()
    data object ReadFailed : LogExportPasswordOutcome()
    data object UnsupportedPlatform : LogExportPasswordOutcome()
}
