package com.garvimex

/**
 * Two-valued mode, so any exhaustive when must handle both AUTO and MANUAL.
 */
enum class AdjMode { AUTO, MANUAL }
