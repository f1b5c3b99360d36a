/*
 * Two modes, each mapped to one translated label.
 */
package com.garvimex

import com.garvimex.common.AppLanguage

enum class AdjMode {
    AUTO, MANUAL;

    /**
     * Any value other than AUTO yields the manual-mode text.
     */
    fun label(lang: AppLanguage): String =
        I18n.string(lang, if (this == AUTO) TrKey.CALIB_MODE_AUTO else TrKey.CALIB_MODE_MANUAL)
}
