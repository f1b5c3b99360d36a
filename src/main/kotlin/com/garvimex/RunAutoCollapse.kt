/*
 * Forwards the auto-collapse flag to the navigation state for applying.
 */
package com.garvimex

// Применяет авто-сворачивание навигации
internal fun runAutoCollapse(
    navigationState: NavigationState,
    autoCollapse: Boolean,
) {
    navigationState.applyAutoCollapse(autoCollapse)
}
