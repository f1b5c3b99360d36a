/*
 * Wraps the save-file picker as a suspend lambda for withContext. It passes the suggested name,
 * the "pdf" extension and a localized title, and returns pickSaveReportFile's result unchanged,
 * including null.
 */
package com.garvimex.online.ui.export

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.pickSaveReportFile
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PickSaveAction(
  private val suggested: String,
  private val appLang: AppLanguage,
) : suspend (CoroutineScope) -> File? {
  override suspend fun invoke(scope: CoroutineScope): File? =
    pickSaveReportFile(
      suggested,
      "pdf",
      I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_PDF),
    )
}
