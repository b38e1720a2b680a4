/*
 * Sets the status bar background color of an Activity's or a Dialog's window from a color
 * resource, on Lollipop and newer only; any Exception thrown inside is caught and printed rather
 * than passed to the caller.
 */
package com.solvivo.UI

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.view.WindowManager

object StatusBarUtils {

    /**
     *
     * 更改StatusBar的背景颜色
     * @param activity activity
     * @param colorResId 颜色
     */
    fun setWindowStatusBarColor(activity: Activity, colorResId: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.window
                // statusBarColor takes effect only when the window draws the system bar
                // backgrounds, so this flag is set first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = activity.resources.getColor(colorResId, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun setWindowStatusBarColor(dialog: Dialog, colorResId: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = dialog.window
                // If the dialog has no window, the !! throws, and the catch below just prints it.
                window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = dialog.context.resources.getColor(colorResId, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
