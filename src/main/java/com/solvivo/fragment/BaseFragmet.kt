/*
 * Gives fragment subclasses string storage in the host activity's private preferences file; token
 * reads and writes through readStr and save on each access.
 */
package com.solvivo.fragment

import android.content.Context
import androidx.fragment.app.Fragment

open class BaseFragmet : Fragment(),GetSelectImages{
    val PREFS_NAME = "MyPrefsFile"

    fun readStr(key : String):String?{
        // activity!! throws when the fragment is detached.
        var setting = this.activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return setting?.getString(key,null);
    }
    fun save(key : String,str: String){
        var setting = this.activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        val editor = setting?.edit()
        editor?.putString(key,str)
        editor?.commit()
    }

    /**
     * Setting null stores an empty string, so a cleared token reads back as an empty string rather
     * than null.
     */
    var token: String?
    get() = readStr("token")
    set(token) { save("token",token ?: "") }
}
