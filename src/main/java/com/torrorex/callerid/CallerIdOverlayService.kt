package com.torrorex.callerid

/**
 * Returns null for null, blank, "null" or "undefined" (case-insensitive,
 * ignoring surrounding whitespace); otherwise the original string.
 */
internal fun String?.orEmptyIfBlank(): String? =
    if (isNullOrBlank() || trim().equals("null", ignoreCase = true) ||
        trim().equals("undefined", ignoreCase = true)) null else this
