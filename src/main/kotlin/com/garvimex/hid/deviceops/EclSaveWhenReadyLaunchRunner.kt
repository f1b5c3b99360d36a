/*
 * Picks a save path for the ECL file: with no save target it reports an error, without USB it
 * writes directly, and otherwise it launches a coroutine that first waits for sessions through
 * EclSaveWhenReadyRunner. Each path calls onResult once.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Запуск сохранения ECL с ожиданием по USB или прямым путём без подключения по USB.
 */
object EclSaveWhenReadyLaunchRunner {

    fun launch(
        scope: CoroutineScope,
        env: EclSaveWhenReadyLaunchEnvironment,
        file: File,
        onResult: (ok: Boolean, message: String) -> Unit,
    ) {
        if (!env.hasSaveTarget()) {
            onResult(false, I18n.deviceString(TrKey.OPS_ECL_NO_SAVE_TARGET))
            return
        }
        // Without USB no sessions are loaded, so the write runs on the calling thread and onResult
        // fires before launch returns.
        if (!env.isUsbConnected()) {
            val ok = env.saveEclDirect(file)
            val msg = if (ok) I18n.deviceString(TrKey.OPS_SAVED_FILE_FMT, file.name)
            else I18n.deviceString(TrKey.OPS_FILE_WRITE_ERROR)
            onResult(ok, msg)
            return
        }
        scope.launch {
            val r = EclSaveWhenReadyRunner.saveWhenReady(env.whenReadyEnv(), file)
            onResult(r.ok, r.message)
        }
    }
}
