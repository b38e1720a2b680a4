/*
 * Holds one system tag parsed by Gson; since every field has a default, absent JSON fields stay
 * zero or empty text.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class SystemTagData(

        var id: Int=0,
        var text: String="",
        var newvalue: Int =0,
        var parentid: Int=0


) {

    class Deserializer : ResponseDeserializable<SystemTagData> {
        override fun deserialize(content: String): SystemTagData = Gson().fromJson(content, SystemTagData::class.java)
    }
}
