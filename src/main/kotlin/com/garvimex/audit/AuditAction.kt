/*
 * Lists the kinds of auditable events; each constant carries the Russian label that the CSV export
 * writes into its action column.
 */
package com.garvimex.audit

/**
 * Changing a displayName alters the action column of later exports, but not the stored checksums,
 * which take the enum itself.
 */
enum class AuditAction(val displayName: String) {
    APP_START("Запуск приложения"),
    APP_STOP("Завершение приложения"),
    CONFIG_WRITE("Запись конфигурации в прибор"),
    SESSION_LOAD("Загрузка сессий"),
    REPORT_EXPORT("Экспорт отчёта"),
    TEMPLATE_SAVE("Сохранение шаблона"),
    TEMPLATE_DELETE("Удаление шаблона"),
    SETTINGS_CHANGE("Изменение настроек"),
    CALIBRATION_WRITE("Запись калибровки"),
    BUG_REPORT_OPEN("Сообщить об ошибке"),
    BUG_REPORT_EXPORT("Выгрузка отчёта об ошибке"),
}
