/*
 * Builds lookup maps, keyed by name, for the module's drawables, strings, string arrays, plurals
 * and fonts, and exposes each as an internal extension property on Res. Each map is built on first
 * read by handing an empty LinkedHashMap to a collector that inserts entries, so the insertion
 * order is kept. The string array and plural maps have no collector and stay empty.
 */
package norvonix.common.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Typed as a read-only Map, so callers get a view they cannot add to without a cast.
 */
private val drawableResourceMap: Map<String, DrawableResource> by lazy {
    val map = LinkedHashMap<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

private val stringResourceMap: Map<String, StringResource> by lazy {
    val map = LinkedHashMap<String, StringResource>()
    _collectCommonMainString0Resources(map)
    map
}

/**
 * No collector is called here, so every lookup returns null.
 */
private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy {
    val map = LinkedHashMap<String, StringArrayResource>()
    map
}

private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy {
    val map = LinkedHashMap<String, PluralStringResource>()
    map
}

/**
 * Filled by _collectCommonMainFont0Resources, which adds the single key IndieFlower_Regular.
 */
private val fontResourceMap: Map<String, FontResource> by lazy {
    val map = LinkedHashMap<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}

/**
 * Every getter returns its cached map, and only the first read of a property builds it; by lazy
 * locks by default, so concurrent first reads build it once.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap

internal val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap

internal val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
