/*
 * Names the three tones an export status can take.
 */
package com.garvimex.online.ui

enum class ExportStatusTone {
    NEUTRAL,
    SUCCESS,
    ERROR,
}
