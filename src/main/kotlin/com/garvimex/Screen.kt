/*
 * Defines a closed set of navigation destinations, each a singleton object that pairs a
 * translation key for its title with a drawable icon. Because the class is sealed, a when over
 * Screen can cover every destination without an else branch.
 */
package com.garvimex

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_chip
import norvonix.common.generated.resources.ic_help
import norvonix.common.generated.resources.ic_nav_audit
import norvonix.common.generated.resources.ic_nav_chart
import norvonix.common.generated.resources.ic_nav_data
import norvonix.common.generated.resources.ic_nav_report
import norvonix.common.generated.resources.ic_nav_settings
import norvonix.common.generated.resources.ic_nav_wifi
import org.jetbrains.compose.resources.DrawableResource

sealed class Screen(val titleKey: TrKey, val iconRes: DrawableResource) {
    /**
     * Icons are not unique: OurDevices and Device share ic_chip, and Chart and Calibration share
     * ic_nav_chart, so tell screens apart by object or title key, not by icon.
     */
    object OurDevices  : Screen(TrKey.NAV_OUR_DEVICES, Res.drawable.ic_chip)
    object Device      : Screen(TrKey.NAV_DEVICE,      Res.drawable.ic_chip)
    object Online      : Screen(TrKey.NAV_ONLINE,      Res.drawable.ic_nav_wifi)
    object Chart       : Screen(TrKey.NAV_CHART,       Res.drawable.ic_nav_chart)
    object Data        : Screen(TrKey.NAV_DATA,        Res.drawable.ic_nav_data)
    object Report      : Screen(TrKey.NAV_REPORT,      Res.drawable.ic_nav_report)
    object Audit       : Screen(TrKey.NAV_AUDIT,       Res.drawable.ic_nav_audit)
    object Calibration : Screen(TrKey.NAV_CALIBRATION, Res.drawable.ic_nav_chart)
    object Settings    : Screen(TrKey.NAV_SETTINGS,    Res.drawable.ic_nav_settings)
    object Instruction : Screen(TrKey.NAV_INSTRUCTION, Res.drawable.ic_help)
}
