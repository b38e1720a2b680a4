/*
 * Wraps a JSON reply made of code, msg and a data body; Fuel's Deserializer parses the whole tree,
 * nested items included, in one Gson call.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSphereView(
    val code: String = "",

    val msg: String = "",

    var data: UserSphereViewData

) {
    class Deserializer : ResponseDeserializable<UserSphereView> {
        override fun deserialize(content: String): UserSphereView? {
            return Gson().fromJson(content, UserSphereView::class.java)
        }
    }

}
