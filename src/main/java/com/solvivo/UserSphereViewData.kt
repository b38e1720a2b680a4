/*
 * Holds the count and the list inside a reply's data body; Gson fills the list from a JSON array
 * of item objects.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSphereViewData(
    var count: Int = 0,

    var list : List<UserSphereViewDataItem>

) {
    class Deserializer : ResponseDeserializable<UserSphereViewData> {
        override fun deserialize(content: String) =
            Gson().fromJson(content, UserSphereViewData::class.java)
    }
}
