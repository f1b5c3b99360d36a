package com.garvimex.ui.report

/** Ссылка на [idxToX] с зафиксированными отступом, шириной области построения и числом точек. */
internal class IdxToXFunction(
    private val padL: Float,
    private val plotW: Float,
    private val n: Int,
) : (Int) -> Float {
    /**
     * Every call delegates to idxToX with the padding, plot width and point count fixed at
     * construction; only the index varies.
     */
    override fun invoke(index: Int): Float = idxToX(padL, plotW, n, index)
}
