/*
 * Holds one plotted point as float x and y coordinates.
 */
package com.garvimex.chart

data class PlotPoint(val x: Float, val y: Float)
