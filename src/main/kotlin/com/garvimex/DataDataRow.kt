/*
 * Holds one table row: its number, its date and its measure values, all as strings.
 */
package com.garvimex

data class DataDataRow(
    val number: String,
    val date: String,
    val measures: List<String>
)
