/*
 * Declares the IndieFlower_Regular font resource and a collector that registers it by name in a
 * map the caller supplies.
 */
package norvonix.common.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri prepend.
 */
private const val MD: String = "composeResources/norvonix.common.generated.resources/"

@ResourceContentHash(-200505136)
internal val Res.font.IndieFlower_Regular: FontResource by lazy {
      FontResource("font:IndieFlower_Regular", setOf(
        ResourceItem(setOf(), "${MD}font/IndieFlower-Regular.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // The key is the property name, so lookups use IndieFlower_Regular, not the file name
  // IndieFlower-Regular.
  map.put("IndieFlower_Regular", Res.font.IndieFlower_Regular)
}
