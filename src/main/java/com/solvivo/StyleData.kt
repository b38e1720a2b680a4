package com.solvivo

/**
 * Every field has a default, so Gson keeps "" for a missing name.
 */
data class StyleData(
    var name: String = ""
)
