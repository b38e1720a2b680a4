/*
 * Wraps one banner image URL from JSON, with a Deserializer that Fuel uses to parse a body through
 * Gson.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class BannarData(
    var full_imgurl: String=""
) {
    class Deserializer : ResponseDeserializable<BannarData> {
        override fun deserialize(content: String): BannarData? = Gson().fromJson(content, BannarData::class.java)
    }
}
