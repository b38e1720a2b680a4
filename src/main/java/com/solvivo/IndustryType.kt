/*
 * Models a JSON reply holding a code, a message and an IndustryTypeData list, which the nested
 * Deserializer lets Fuel parse with Gson.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class IndustryType(

    var code: String,

    var msg: String,

    val data: List<IndustryTypeData>

) {
    class Deserializer : ResponseDeserializable<IndustryType> {
        override fun deserialize(content: String): IndustryType? = Gson().fromJson(content, IndustryType::class.java)
    }
}
