package com.garvimex.online.ui.export

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.pickSaveReportFile
import java.io.File

/** Системный диалог сохранения CSV-отчёта онлайн. */
internal fun pickReportCsvFile(suggested: String, appLang: AppLanguage): File? =
    pickSaveReportFile(suggested, "csv", I18n.string(appLang, TrKey.ONLINE_EXPORT_PICK_SAVE_CSV))
