package com.solvivo

/**
 * All fields have defaults, so Gson can call the no-arg constructor and absent keys keep their
 * defaults (access_token stays null).
 */
data class LoginData(

    val access_token: String? = null,

    val nickname: String = "",

    val avatar: String = ""
)
