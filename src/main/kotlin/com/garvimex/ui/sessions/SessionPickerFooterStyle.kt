/*
 * Lists two footer variants, DataApply and LoadSelected, which carry no data or behaviour.
 */
package com.garvimex.ui.sessions

enum class SessionPickerFooterStyle {
    DataApply,

    LoadSelected,
}
