package com.solvivo

/**
 * A hot tag. Every field has a default, so Gson keeps "" for a missing tagname.
 */
data class IndustryTypeData(
    var tagname: String = ""
)
