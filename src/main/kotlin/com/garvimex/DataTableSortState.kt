/*
 * Pairs a sort key string with an ascending flag; equality compares both.
 */
package com.garvimex

data class DataTableSortState(val key: String, val ascending: Boolean)
