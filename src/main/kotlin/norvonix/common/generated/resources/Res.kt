/*
 * Defines the Res root object, whose empty nested objects act as receivers for resource accessor
 * extensions such as Res.font.IndieFlower_Regular. It also has two helpers that resolve a path
 * under the module's composeResources prefix.
 */
package norvonix.common.generated.resources

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@StabilityInferred(parameters = 1)
object Res {
  @StabilityInferred(parameters = 1)
  object drawable

  @StabilityInferred(parameters = 1)
  object string

  @StabilityInferred(parameters = 1)
  object array

  @StabilityInferred(parameters = 1)
  object plurals

  @StabilityInferred(parameters = 1)
  object font

  /**
   * The path is concatenated as given, so pass it relative with no leading slash, e.g.
   * font/IndieFlower-Regular.ttf.
   */
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/norvonix.common.generated.resources/" + path)

  /**
   * Applies the same prefixing as readBytes but returns a URI string instead of the bytes.
   */
  fun getUri(path: String): String =
    getResourceUri("composeResources/norvonix.common.generated.resources/" + path)
}
