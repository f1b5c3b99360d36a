/*
 * Maps the JVM's os.name property to one of four desktop categories through case-insensitive
 * substring checks, reading the property anew on each detect call.
 */
package com.garvimex.update

enum class DesktopOs {
    Windows,
    MacOs,
    Linux,
    Other,
    ;

    companion object {
        fun detect(): DesktopOs {
            val n = System.getProperty("os.name") ?: ""
            // Checked in this order; a missing os.name becomes "" and yields Other.
            return when {
                n.contains("Windows", ignoreCase = true) -> Windows
                // A name containing either "Mac" or "Darwin" anywhere counts as MacOs.
                n.contains("Mac", ignoreCase = true) || n.contains("Darwin", ignoreCase = true) -> MacOs
                n.contains("Linux", ignoreCase = true) -> Linux
                else -> Other
            }
        }
    }
}
