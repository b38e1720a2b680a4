/*
 * Describes one entry of the data list: icon source, name, two counters and an id; the icon source
 * and the id are nullable, so absent JSON fields can stay null.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSphereViewDataItem(
    var full_icon_src: String?,

    var pano_name: String = "",

    var seecount: Int = 0,

    var praisecount: Int = 0,

    var pano_id: Int?

) {
    class Deserializer : ResponseDeserializable<UserSphereViewDataItem> {
        override fun deserialize(content: String) =
            Gson().fromJson(content, UserSphereViewDataItem::class.java)
    }
}
