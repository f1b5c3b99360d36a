package com.garvimex.online.ui.export

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.pickSaveReportFile

import java.io.File

/** Имя файла и диалог сохранения для HTML-отчёта. */
internal fun pickHtmlReportFile(suggested: String, appLang: AppLanguage): File? =
    pickSaveReportFile(
        defaultName = suggested,
        extension = "html",
        dialogTitle = I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_HTML),
    )
