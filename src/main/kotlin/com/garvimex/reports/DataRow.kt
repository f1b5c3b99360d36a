/*
 * One timestamped reading from a numbered session, holding a list of channel values.
 */
package com.garvimex.reports

import java.time.Instant

data class DataRow(val sessionNo: Int, val time: Instant, val vals: List<Double>)
