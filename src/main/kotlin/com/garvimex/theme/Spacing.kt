/*
 * Exposes four steps of the Dimens scale under the Spacing name, so both give identical values.
 */
package com.garvimex.theme

object Spacing {
    val xs = Dimens.xs
    val sm = Dimens.sm
    val md = Dimens.md
    val lg = Dimens.lg
}
