package com.garvimex

import androidx.compose.runtime.DisposableEffectResult

/**
 * Результат DisposableEffect: при уходе из композиции освобождает [ReportViewModel].
 */
class ReportViewModelDisposer(private val reportVm: ReportViewModel) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        reportVm.dispose()
    }
}
