package com.garvimex

/**
 * Being an enum, exactly one overlay value is current, None included.
 */
private enum class InstructionOverlay { None, Sections, Glossary, Faq }
