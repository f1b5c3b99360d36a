/*
 * Holds compile-time build constants: a build identifier, a build date and an update manifest
 * address.
 */
package com.garvimex

// Автоматически генерировано — не редактировать вручную
internal object GeneratedBuildInfo {
    const val VERSION_BUILD      = "2.0.1.2.baceff0"
    const val BUILD_DATE         = "26.05.2026"
    const val UPDATE_MANIFEST_URL = "https://updates.example/apps/update/update.json"
}
