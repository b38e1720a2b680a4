/*
 * Lets a user reset a forgotten password by phone. One button asks the server to text a
 * verification code to the entered number, and the confirm button sends that number and code back
 * to the server. Both requests go through Fuel, and their replies are parsed by the deserializer
 * nested in ModifyPassWordActivity, where a code of 100 means success. The code request reports
 * its outcome by toast; the reset reports through an alert dialog built by the Dialog helper via
 * restSucceed and resetFail. onCreate must set the layout before initUI and the click wiring,
 * since both look views up by id.
 */
package com.solvivo.Activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.kittinunf.fuel.Fuel
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.fragment.Constraint

class ResetPasswordActivity: NavigationActivity() {


    /**
     * Click handler for the get-code button. It only checks that the phone field has length one or
     * more, so any text, spaces included, is sent as the mobile number.
     */
    private val getCode = object : View.OnClickListener {
        override fun onClick(v: View) {
            println("0")
            if (findViewById<EditText>(com.solvivo.sphereviewer.R.id.phone_edit_text).text.toString().length == 0) {
                println("1")
                runOnUiThread {
                    Toast.makeText(this@ResetPasswordActivity, "请输入手机号才能获取验证码。", Toast.LENGTH_LONG).show()
                }
                return
            }
            val mobile = findViewById<EditText>(com.solvivo.sphereviewer.R.id.phone_edit_text).getText().toString()
            println("2")
            // Posts mobile and isretrievepwd=true as request parameters. The reply is parsed into
            // the same ModifyPassWord type used for the reset, and its code field decides which
            // toast appears.
            Fuel.post("${Constraint.serverUrl}/api/sms/send",
                listOf("mobile" to mobile,
                    "isretrievepwd" to true
                    )
            ).responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { req, res, result ->
                println("3")
                // When the request fails or the body does not parse, the failure toast appears.
                val (eval, err) = result
                if(err == null){
                    // If the result holds neither an error nor a value, no toast is shown at all.
                    if (eval != null) {
                        if(eval.code == 100){
                            println("4")
                            runOnUiThread {
                                Toast.makeText(this@ResetPasswordActivity, "已发送验证码，请留意。", Toast.LENGTH_SHORT).show()
                            }
                        }else{
                            println("5")
                            runOnUiThread {
                                Toast.makeText(this@ResetPasswordActivity, "验证码发送失败，请检查数据。", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@ResetPasswordActivity, "验证码发送失败，请检查数据。", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * restSucceed and resetFail only pick the Dialog type. Either can be called from the network
     * callback because Dialog itself posts show() to the UI thread.
     */
    fun restSucceed(){
        Dialog()
    }

    fun resetFail(){
        Dialog(1)
    }

    /**
     * Type 0 gives the success title and message and 1 the failure ones. Any other value yields a
     * dialog with no title or message, only the button.
     */
    private fun Dialog(type: Int = 0){
        val dialog = AlertDialog.Builder(this)
        when(type){
            0 -> {
                dialog.setTitle("重置密码成功")
                dialog.setMessage("您的密码已经被重置为 111111 ，请尽快修改为强密码。")
            }
            1 -> {
                dialog.setTitle("重置密码失败")
                dialog.setMessage("重置密码中出现了一些问题，请稍后再试，或者检查信息是否正确。")
            }
        }
        // Only after success does the button close the activity. After a failure the form stays
        // open so the user can correct the fields and try again.
        dialog.setPositiveButton("好的") { _, _ ->
            if(type == 0){
                finish()
            }
        }
        this.runOnUiThread {
            dialog.show()
        }
    }

    /**
     * Confirm handler. Phone and code must both be non-empty before the PUT is sent, with the
     * phone number sent as username and the code as vcode.
     */
    private val confirmHandle = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (findViewById<EditText>(com.solvivo.sphereviewer.R.id.phone_edit_text).text.toString().length == 0) {
                Toast.makeText(this@ResetPasswordActivity, "请输入手机号", Toast.LENGTH_LONG).show()
                return
            }
            if (findViewById<EditText>(com.solvivo.sphereviewer.R.id.code_edit_text).text.toString().length == 0) {
                Toast.makeText(this@ResetPasswordActivity, "请输入验证码", Toast.LENGTH_LONG).show()
                return
            }
            val mobile = findViewById<EditText>(com.solvivo.sphereviewer.R.id.phone_edit_text).text.toString()
            val code = findViewById<EditText>(com.solvivo.sphereviewer.R.id.code_edit_text).text.toString()
            Fuel.put("${Constraint.serverUrl}/api/user/apps/retrievepassword/phone/sms",
                listOf("username" to mobile,
                         "vcode" to code)
            ).responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { req, res, result ->
                val (eval, err) = result
                if(err == null){
                    // As with the code request, a null value without an error leaves the screen
                    // unchanged, with no dialog.
                    if (eval != null) {
                        // Code 100 is the only success; any other code or a transport error shows
                        // the failure dialog.
                        if(eval.code == 100){
                            restSucceed()
                        }else{
                            this@ResetPasswordActivity.runOnUiThread {
                                resetFail()
                            }
                        }

                    }
                } else {
                    resetFail()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reset_password_activity)
        initUI()
        findViewById<Button>(com.solvivo.sphereviewer.R.id.comfirm_btn).setOnClickListener(confirmHandle)
        findViewById<Button>(com.solvivo.sphereviewer.R.id.get_code_btn).setOnClickListener(getCode)
    }

    private fun initUI() {
        // On KitKat-only devices the status bar is made translucent. On Lollipop and later it is
        // fully transparent, and the content is laid out behind it.
        if ((hasKitKat() && !hasLollipop())) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            with(window) {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor  = Color.TRANSPARENT
            }
        }

        // This assignment replaces rather than adds to the earlier systemUiVisibility value, so on
        // M and later LAYOUT_STABLE is dropped while LAYOUT_FULLSCREEN is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status bar icons over a light background
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        findViewById<TitleBar>(R.id.titlebar).apply {
            // parseColor reads eight hex digits as AARRGGBB, so the alpha here is 00 and the title
            // bar background is fully transparent, letting the layout behind it show through.
            setBackgroundColor(Color.parseColor("#0064b4ff"))
            setLeftTextColor(Color.WHITE)
            setTitleColor(Color.BLACK)
            setActionTextColor(Color.BLUE)
            setLeftImageResource(R.drawable.ic_back_icon)
            setLeftText("设置")
            setTitle("重置密码")
            setDividerColor(Color.GRAY)
            // The back control just closes the activity without sending any request.
            setLeftClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    finish()
                }
            })
        }
    }
}
