package com.garvimex.hid.deviceops

/** Сценарий «Оставить активные сессии» без нормализации. */
internal object LegacyNonOffDialogOps {

    /**
     * Without a device the pending decision is still dropped, but no choice is recorded and the
     * catalog is not loaded.
     */
    fun dismissKeepSessions(env: LegacyNonOffDialogEnvironment) {
        if (env.currentDevice() == null) {
            env.clearPendingDecision()
            return
        }
        env.markUserChoseKeepSessions()
        env.clearPendingDecision()
        env.loadCatalogOnly()
    }

    /**
     * Сценарий «Принять изменения и отключить сессии»; возвращает true, если запущена цепочка через [startNormalizeLikeSave].
     */
    fun acceptAndNormalize(env: LegacyNonOffDialogEnvironment): Boolean {
        // Busy or nothing pending: returns false and leaves the decision untouched.
        if (env.isBusy()) return false
        env.pendingDecision() ?: return false
        env.markUserChoseNormalize()
        env.clearPendingDecision()
        env.startNormalizeLikeSave()
        return true
    }
}
