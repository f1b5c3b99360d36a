package com.garvimex.device

/** Коды «порог отключён» для разных типов устройств. */

const val HAZARD_T_DISABLED_CODE = 7024
/**
 * Compared against raw codes before decoding; a match means that bound is off.
 */
const val HAZARD_PT_DISABLED_CODE = 0
const val HAZARD_RHT_DISABLED_CODE = 32768
