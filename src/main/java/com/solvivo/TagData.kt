/*
 * Groups the system and customized tag lists of a response, and lets Fuel turn a body into them
 * through Gson.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class TagData(

        var systemtag:List<SystemTagData>,
        var customizetag:List<customizetagData>

) {
    class Deserializer : ResponseDeserializable<TagData> {
        override fun deserialize(content: String): TagData = Gson().fromJson(content, TagData::class.java)
    }
}
