package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Reply of /api/zaigou/decorationstyles. Gson skips this constructor, so a missing data key gives
 * null.
 */
data class Style(

    val code: String = "",

    val msg: String = "",

    val data: List<StyleData>?
) {
    class Deserializer : ResponseDeserializable<Style> {
        override fun deserialize(content: String): Style? = Gson().fromJson(content, Style::class.java)
    }
}
