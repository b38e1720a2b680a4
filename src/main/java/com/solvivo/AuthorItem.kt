/*
 * Holds one author entry parsed from JSON, with every field nullable and a Deserializer that lets
 * Fuel turn a body into it.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class AuthorItem(

    var avatar: String?=null,

    var nickname: String?=null,

    var seecount: Int?,

    var praisecount: Int?,

    var user_id: Int?

) {
    class Deserializer : ResponseDeserializable<AuthorItem> {
        override fun deserialize(content: String): AuthorItem? = Gson().fromJson(content, AuthorItem::class.java)
    }
}
