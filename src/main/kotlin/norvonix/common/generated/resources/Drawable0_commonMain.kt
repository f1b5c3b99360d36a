/*
 * Declares one lazily created DrawableResource for each PNG image on Res.drawable, plus a
 * collector that fills a name-to-resource map with them. Every property goes through png(), which
 * builds both the id and the file path from the bare name. The property name, the png argument and
 * the collector key must therefore all be the same string. The string collector at the end adds
 * nothing, so this code registers only drawables.
 */
package norvonix.common.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Base folder for every path built below; png only appends the drawable subfolder, the name and
 * the png extension.
 */
private const val MD: String = "composeResources/norvonix.common.generated.resources/"

/**
 * Example: png("ic_clock") gives the id "drawable:ic_clock" and the path MD +
 * "drawable/ic_clock.png". The empty qualifier set means one file serves every configuration.
 */
private fun png(name: String) =
    DrawableResource("drawable:$name", setOf(ResourceItem(setOf(), "${MD}drawable/$name.png", -1, -1)))

/**
 * by lazy means the resource object is built on first read, and the same instance is returned
 * after that.
 */
internal val Res.drawable.eclerk_wordmark: DrawableResource by lazy { png("eclerk_wordmark") }
internal val Res.drawable.ic_alert_triangle: DrawableResource by lazy { png("ic_alert_triangle") }
internal val Res.drawable.ic_calendar: DrawableResource by lazy { png("ic_calendar") }
internal val Res.drawable.ic_chip: DrawableResource by lazy { png("ic_chip") }
internal val Res.drawable.ic_clock: DrawableResource by lazy { png("ic_clock") }
internal val Res.drawable.ic_close: DrawableResource by lazy { png("ic_close") }
internal val Res.drawable.ic_help: DrawableResource by lazy { png("ic_help") }
internal val Res.drawable.ic_info: DrawableResource by lazy { png("ic_info") }
internal val Res.drawable.ic_measurements: DrawableResource by lazy { png("ic_measurements") }
internal val Res.drawable.ic_nav_audit: DrawableResource by lazy { png("ic_nav_audit") }
internal val Res.drawable.ic_nav_chart: DrawableResource by lazy { png("ic_nav_chart") }
internal val Res.drawable.ic_nav_data: DrawableResource by lazy { png("ic_nav_data") }
internal val Res.drawable.ic_nav_report: DrawableResource by lazy { png("ic_nav_report") }
/**
 * Icons prefixed ic_nav_ are ordinary entries; nothing in this code treats a prefix specially.
 */
internal val Res.drawable.ic_nav_settings: DrawableResource by lazy { png("ic_nav_settings") }
internal val Res.drawable.ic_nav_wifi: DrawableResource by lazy { png("ic_nav_wifi") }
internal val Res.drawable.ic_rotate_right: DrawableResource by lazy { png("ic_rotate_right") }
internal val Res.drawable.ic_sidebar_menu: DrawableResource by lazy { png("ic_sidebar_menu") }
internal val Res.drawable.ic_swap_vert: DrawableResource by lazy { png("ic_swap_vert") }
internal val Res.drawable.ic_timer: DrawableResource by lazy { png("ic_timer") }
/**
 * Names go into the path verbatim, so this mixed-case name must match the file name's case
 * exactly.
 */
internal val Res.drawable.macOS_icon: DrawableResource by lazy { png("macOS_icon") }
internal val Res.drawable.product_eclerk_m_2pt_g2_120_b_k: DrawableResource by lazy { png("product_eclerk_m_2pt_g2_120_b_k") }
internal val Res.drawable.product_eclerk_m_2pt_hp: DrawableResource by lazy { png("product_eclerk_m_2pt_hp") }
internal val Res.drawable.product_eclerk_m_2pt_site: DrawableResource by lazy { png("product_eclerk_m_2pt_site") }
internal val Res.drawable.product_eclerk_m_cryo: DrawableResource by lazy { png("product_eclerk_m_cryo") }
internal val Res.drawable.product_eclerk_m_k_hp: DrawableResource by lazy { png("product_eclerk_m_k_hp") }
internal val Res.drawable.product_eclerk_m_pt_hp: DrawableResource by lazy { png("product_eclerk_m_pt_hp") }
internal val Res.drawable.product_eclerk_m_refrigerator_kit: DrawableResource by lazy { png("product_eclerk_m_refrigerator_kit") }
internal val Res.drawable.product_eclerk_m_rht: DrawableResource by lazy { png("product_eclerk_m_rht") }
internal val Res.drawable.product_eclerk_m_rhtp: DrawableResource by lazy { png("product_eclerk_m_rhtp") }
internal val Res.drawable.product_eclerk_m_t_site: DrawableResource by lazy { png("product_eclerk_m_t_site") }

/**
 * Each put uses the bare name as key, without the drawable: prefix that the resource id carries; a
 * repeated key would replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading the property here triggers its lazy creation, so one call to the collector creates all
  // thirty resources.
  map.put("eclerk_wordmark", Res.drawable.eclerk_wordmark)
  map.put("ic_alert_triangle", Res.drawable.ic_alert_triangle)
  map.put("ic_calendar", Res.drawable.ic_calendar)
  map.put("ic_chip", Res.drawable.ic_chip)
  map.put("ic_clock", Res.drawable.ic_clock)
  map.put("ic_close", Res.drawable.ic_close)
  map.put("ic_help", Res.drawable.ic_help)
  map.put("ic_info", Res.drawable.ic_info)
  map.put("ic_measurements", Res.drawable.ic_measurements)
  map.put("ic_nav_audit", Res.drawable.ic_nav_audit)
  map.put("ic_nav_chart", Res.drawable.ic_nav_chart)
  map.put("ic_nav_data", Res.drawable.ic_nav_data)
  map.put("ic_nav_report", Res.drawable.ic_nav_report)
  map.put("ic_nav_settings", Res.drawable.ic_nav_settings)
  map.put("ic_nav_wifi", Res.drawable.ic_nav_wifi)
  map.put("ic_rotate_right", Res.drawable.ic_rotate_right)
  map.put("ic_sidebar_menu", Res.drawable.ic_sidebar_menu)
  map.put("ic_swap_vert", Res.drawable.ic_swap_vert)
  map.put("ic_timer", Res.drawable.ic_timer)
  map.put("macOS_icon", Res.drawable.macOS_icon)
  map.put("product_eclerk_m_2pt_g2_120_b_k", Res.drawable.product_eclerk_m_2pt_g2_120_b_k)
  map.put("product_eclerk_m_2pt_hp", Res.drawable.product_eclerk_m_2pt_hp)
  map.put("product_eclerk_m_2pt_site", Res.drawable.product_eclerk_m_2pt_site)
  map.put("product_eclerk_m_cryo", Res.drawable.product_eclerk_m_cryo)
  map.put("product_eclerk_m_k_hp", Res.drawable.product_eclerk_m_k_hp)
  map.put("product_eclerk_m_pt_hp", Res.drawable.product_eclerk_m_pt_hp)
  map.put("product_eclerk_m_refrigerator_kit", Res.drawable.product_eclerk_m_refrigerator_kit)
  map.put("product_eclerk_m_rht", Res.drawable.product_eclerk_m_rht)
  map.put("product_eclerk_m_rhtp", Res.drawable.product_eclerk_m_rhtp)
  // A new image needs both a property above and a put line here; a property without a put is
  // missing from the map.
  map.put("product_eclerk_m_t_site", Res.drawable.product_eclerk_m_t_site)
}

/** The code has no string resources, so this collector adds nothing. */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
}
