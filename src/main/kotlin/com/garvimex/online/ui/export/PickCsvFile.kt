/*
 * Shows a save dialog for a CSV report with a localized title and suggested name, returning the
 * chosen file or null.
 */
package com.garvimex.online.ui.export

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.pickSaveReportFile
import java.io.File

internal fun pickCsvFile(
    suggestedFileName: String,
    appLang: AppLanguage,
): File? {
    return pickSaveReportFile(
        defaultName = suggestedFileName,
        extension = "csv",
        dialogTitle = I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_CSV),
    )
}
