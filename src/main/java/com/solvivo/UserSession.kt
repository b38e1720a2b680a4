package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Holds a session response's code, message and session data; the Deserializer lets Fuel build it
 * from the body with Gson.
 */
data class UserSession(
        val code:String="",val msg:String="",val data:UserSessionData
) {
    class Deserializer : ResponseDeserializable<UserSession> {
        override fun deserialize(content: String): UserSession = Gson().fromJson(content, UserSession::class.java)
    }
}
