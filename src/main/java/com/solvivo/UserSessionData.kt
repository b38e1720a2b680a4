/*
 * Maps a JSON object onto UserSessionData with Gson, and its nested Deserializer lets Fuel
 * requests turn response text into that object.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSessionData(
    var phone: String = "",

    var areatext: String = "",

    val packagename: String = "",

    val createddt: String = "",

    val dec: String = ""
) {
    class Deserializer : ResponseDeserializable<UserSessionData> {
        override fun deserialize(content: String) =
            Gson().fromJson(content, UserSessionData::class.java)
    }
}
