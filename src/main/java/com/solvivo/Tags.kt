/*
 * Wraps a response as code, message and tag data, which the Deserializer builds from the body text
 * with Gson.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Tags(
        var code: String,
        var msg: String ,
        var data: TagData

) {
    class Deserializer : ResponseDeserializable<Tags> {
        override fun deserialize(content: String): Tags = Gson().fromJson(content, Tags::class.java)
    }
}
