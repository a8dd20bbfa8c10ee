@file:JvmName("CopyKt")

package dordarex.protocol

import kotlin.jvm.JvmName

/**
 * Resolved copy without arguments: the translation where one exists, otherwise the source
 * string — which is Chinese.
 */
fun localized(key: String): String = Copy.lookup(key) ?: key

/**
 * Resolved copy with arguments, formatted by [Copy.format]. Positional placeholders
 * (%1$d / %2$s) let a translation reorder the arguments.
 */
fun localized(key: String, vararg args: Any?): String =
    Copy.format(Copy.lookup(key) ?: key, args)
