/*
 * Asks the user where to save an xlsx report, with a localized dialog title, and returns the
 * chosen file or null.
 */
package com.garvimex.online.ui.export

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.pickSaveReportFile
import java.io.File

internal suspend fun pickXlsSaveFile(suggested: String, appLang: AppLanguage): File? =
    pickSaveReportFile(
        suggested,
        "xlsx",
        I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_XLS),
    )
