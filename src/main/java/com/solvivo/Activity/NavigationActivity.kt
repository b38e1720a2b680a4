/*
 * Base activity for the app's screens. It locks portrait orientation, plays a slide transition on
 * each finish, and hides the soft keyboard when a press lands outside the focused text field. It
 * also wraps the private preferences file PREFS_NAME with readStr and save. token, nikename and
 * FIRSTENTER are thin views over keys in that file. Because their setters store an empty string
 * for null, a key reads back as null only if it was never written.
 */
package com.solvivo.Activity

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.solvivo.R

/**
 * 页面基类
 */
 open class NavigationActivity : Activity()  {
    /**
     * Always RESULT_FIRST_USER here, so it differs from the RESULT_CANCELED of a back press; the
     * setter is private, so subclasses can only read it.
     */
    protected var RESULT_CLOSE: Int = RESULT_FIRST_USER
        private set
    /**
     * All subclasses share this one preferences file, so keys such as token are visible to every
     * screen.
     */
    val PREFS_NAME = "MyPrefsFile"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    override fun finish() {
        super.finish()
        // This is called after super.finish so the slide animation replaces the default exit
        // transition for every screen that closes through finish.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    fun hasKitKat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }
    fun hasLollipop(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }
    // 触摸屏幕非输入框区域 关闭软键盘
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            // Only the initial press is checked, so moves and lifts during a drag never hide the
            // keyboard.
            if (ev.action == MotionEvent.ACTION_DOWN) {
                val v = currentFocus
                if (v == null) {
                    return super.dispatchTouchEvent(ev)
                }
                if (isShouldHideKeyboard(v, ev)) {
                    hideKeyboard(v.windowToken)
                }
            }
        }

        // The event is always passed on, so the tap still reaches the view under it after the
        // keyboard closes.
        return super.dispatchTouchEvent(ev)
    }
    private fun isShouldHideKeyboard(v: View, event: MotionEvent): Boolean {
        var isOutside = false
        // Only a focused EditText can trigger hiding. For any other focused view this returns
        // false.
        if (v is EditText) {
            val leftTop = intArrayOf(0, 0)

            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            // Strict comparisons treat the edge as outside. Example: a field at (40,200) sized
            // 300x80 contains touches where 40<x<340 and 200<y<280. A touch at (100,300) is
            // therefore outside, and the keyboard is hidden.
            isOutside = !((event.x > left) && (event.x < right)
                    && (event.y > top) && (event.y < bottom))
        }

        return isOutside
    }
    private fun hideKeyboard(token: IBinder?) {
        if (token != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS does not close a keyboard that was shown with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }


    var token : String?
        get() {
            return this.readStr("token")
        }
        set(value) {
            // A null value is stored as an empty string, so from then on the getter returns ""
            // instead of null.
            this.save("token", value ?: "")
        }
    var nikename : String?
        get() {
            return this.readStr("name")
        }
        set(value) {
            this.save("name", value ?: "")
        }

    fun readStr(key: String) : String? {
        // MODE_PRIVATE: only this app can read the file.
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return null

        // Returns null when the key has never been saved.
        return settings.getString(key, null)
    }
    fun save(key: String, str: String) {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return

        val editor = settings.edit()
        if (null != editor) {
            editor.putString(key, str)
            // commit writes synchronously on the calling thread before returning.
            editor.commit()
        }
    }


    /**
     * 判断是否是第一次进入
     */
    var FIRSTENTER : String?
        get() {
            return this.readStr("FIRSTENTER")
        }
        set(value) {
            this.save("FIRSTENTER", value ?: "")
        }
}
