/*
 * Names four overlay states, with None meaning no overlay is shown.
 */
package com.garvimex

internal enum class InstructionOverlay { None, Sections, Glossary, Faq }
