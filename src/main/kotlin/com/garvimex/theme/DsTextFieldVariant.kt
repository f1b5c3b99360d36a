/*
 * Declares two variants, Default and Threshold; an exhaustive when over this enum must handle
 * both.
 */
package com.garvimex.theme

/**
 * Вариант DsTextField.
 */
enum class DsTextFieldVariant {
    Default,
    Threshold
}
