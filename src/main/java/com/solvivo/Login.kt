package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Reply of /api/user/apps/login. Gson skips this constructor, so a missing data key gives null.
 */
data class Login(

    val code: String = "",

    val msg: String = "",

    val data: LoginData?
) {
    class Deserializer : ResponseDeserializable<Login> {
        override fun deserialize(content: String): Login? = Gson().fromJson(content, Login::class.java)
    }
}
