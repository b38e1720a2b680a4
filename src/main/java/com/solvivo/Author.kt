/*
 * Models a JSON reply with a code, a message and an AuthorItem list, which Fuel parses through the
 * nested Gson Deserializer.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Author(

    val code: String ="",

    val msg: String = "",

    val data: ArrayList<AuthorItem>
) {
    class Deserializer : ResponseDeserializable<Author> {
        /**
         * With no no-arg constructor here, Gson skips the constructor, so absent code or msg
         * fields come out null rather than "".
         */
        override fun deserialize(content: String): Author? = Gson().fromJson(content, Author::class.java)
    }
}
