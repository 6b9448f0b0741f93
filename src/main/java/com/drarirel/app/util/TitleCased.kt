package com.drarirel.app.util

import java.util.Locale

/** Each space-separated word with its first letter upper case and the rest lower: "ANN LEE" → "Ann Lee". */
fun titleCased(text: String): String =
    text.split(" ").joinToString(" ") { word ->
        word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

/**
 * Both functions compile to a static titleCased(String), so this one needs another JVM name.
 */
@JvmName("titleCasedReceiver")
fun String.titleCased(): String = titleCased(this)
