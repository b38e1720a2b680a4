/*
 * Models a JSON reply carrying a code, a message and a BannarData image list, parsed for Fuel by
 * its Gson Deserializer.
 */
package com.solvivo

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Banner(

    val code: String ="",

    val msg: String = "",

    var data: List<BannarData>
) {
    class Deserializer : ResponseDeserializable<Banner> {
        override fun deserialize(content: String): Banner? = Gson().fromJson(content, Banner::class.java)
    }
}
