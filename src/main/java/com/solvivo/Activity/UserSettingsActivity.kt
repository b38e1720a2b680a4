/*
 * Shows the user settings screen with a transparent status bar and a title bar whose back action
 * closes the screen. Two buttons open the modify-password and reset-password screens, each with an
 * empty Username extra. The sign-out button opens a confirmation dialog that clears token when
 * confirmed.
 */
package com.solvivo.Activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.Tools

class UserSettingsActivity : NavigationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_setting)
        // initUI has to run after setContentView because it looks up the title bar in the inflated
        // layout.
        this.initUI()

        val modifyPassword = this.findViewById<Button>(R.id.modify_password_btn)
        val resetPassword = this.findViewById<Button>(R.id.reset_password_btn)
        val loginout = this.findViewById<Button>(R.id.sign_out_btn)
        modifyPassword.setOnClickListener(modifyPasswordHandle)
        resetPassword.setOnClickListener(restPasswordHandle)
        loginout.setOnClickListener(logoutHandle)

    }

    var modifyPasswordHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
            val intent = Intent(this@UserSettingsActivity, ModifyPassWordActivity::class.java)
            intent.putExtra("Username", "")
            Tools.jumpToOtherAcitvity(false, this@UserSettingsActivity, intent)
        }
    }

    var restPasswordHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
            val intent = Intent(this@UserSettingsActivity, ResetPasswordActivity::class.java)
            intent.putExtra("Username", "")
            Tools.jumpToOtherAcitvity(false, this@UserSettingsActivity, intent)

        }
    }

    var logoutHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
            Dialog()
        }
    }


    private fun initUI() {

        if (hasKitKat() && !hasLollipop()) {//小于5.0才会设置透明状态栏
            //设置透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        } else if (hasLollipop()) {//5.0及以上
            // On Lollipop and later, the translucent flags are cleared and the window draws the
            // status bar itself in a transparent colour, with the layout extending under it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT

        }//以上设置状态栏透明的代码

        // On API 23 and above, this assignment replaces the flags set above rather than adding to
        // them, so LAYOUT_STABLE is dropped and the light-status-bar flag asks for dark status
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.decorView.systemUiVisibility = flag
        }

        val titlebar = this.findViewById(R.id.titlebar) as TitleBar
        // The string is AARRGGBB, and its leading 00 alpha makes the title bar background fully
        // transparent.
        titlebar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titlebar.setLeftTextColor(Color.WHITE)
        titlebar.setTitleColor(Color.BLACK)
        titlebar.setActionTextColor(Color.BLUE)
        titlebar.setLeftImageResource(R.drawable.ic_back_icon)
        titlebar.setLeftText("返回")
        titlebar.setTitle("个人设置")
        titlebar.setDividerColor(Color.GRAY)
        titlebar.setLeftClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View) {
                finish()
            }
        })


    }


    /**
     * Only btnType 0, the default, sets a title and message; any other value shows just the two
     * buttons.
     */
    private fun Dialog(btnType: Int = 0) {


        val dialogBuilder = AlertDialog.Builder(this)
        if (btnType == 0) {
            dialogBuilder.setTitle("退出登陆？")
            dialogBuilder.setMessage("退出登陆后需要重新登录。")
        }

        // Confirming sets token to an empty string; WellcomeActivity's login check skips
        // validation for null and for empty alike. The negative handler is empty, so that button
        // only closes the dialog.
        dialogBuilder.setPositiveButton("好的") { di, it ->
            token = ""
            finish()
        }.setNegativeButton("取消") { di, it ->


        }
        // runOnUiThread runs the block at once when already on the UI thread, as it is when called
        // from the click listener.
        runOnUiThread {
            dialogBuilder.show()
        }


    }
}
