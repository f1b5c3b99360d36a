package com.garvimex

/** Публичные контакты и название для UI. */
object SupportContacts {
    /**
     * These are const vals, so they are inlined at call sites and changes need recompiling.
     */
    const val ORGANIZATION_RU = "НПК «Вендор»"
    const val ORGANIZATION_EN = "VENDOR"
    const val WEB_URL = "https://vendor.example"
    const val SUPPORT_EMAIL = "marketing@vendor.example"
}
