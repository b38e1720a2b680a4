/*
 * Runs a phone-number sign-up screen. The code button posts the phone number to the SMS endpoint
 * and shows a toast chosen by the returned code. The register button checks the form and posts it
 * to the register endpoint. On success it stores the returned token and nickname in the inherited
 * token and nikename fields, then shows a dialog whose OK button closes the screen. The password
 * toggle flips the isvisable flag and swaps between the two eye drawables, which onCreate must
 * load before any click.
 */
package com.solvivo.Activity

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.solvivo.fragment.Constraint
import com.solvivo.sphereviewer.R

class RegisterActivity : NavigationActivity() {

    /**
     * Closes the screen without sending anything.
     */
    private val dismiss = object : View.OnClickListener {
        override fun onClick(view: View) {
            finish()
        }
    }

    /**
     * Sends only the phone number; the nickname, code and password fields are not read here.
     */
    private val getCodeBtnHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
            val phoneEditText:EditText = findViewById(R.id.phone_edit_text)
            // Only an empty field is rejected, so a phone number made of spaces is still sent.
            if (phoneEditText.text.toString().isEmpty()) {
                runOnUiThread {
                    Toast.makeText(
                        this@RegisterActivity,
                        "请输入手机号才能获取验证码。",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }

            val phone:String = findViewById<EditText>(R.id.phone_edit_text).text.toString()
            val parameter = listOf("mobile" to phone)
            // The reply is parsed with ModifyPassWordActivity.ModifyPassWord's Deserializer, and
            // only its code is read from the result.
            Fuel.post(Constraint.serverUrl + "/api/sms/send", parameter)
                    .responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { _, _, result ->
                        val (sendVcodeResult, err) = result
                        // A transport or parse failure has no code.
                        val code: Int? = if (err == null) sendVcodeResult?.code else null
                        // 100 is treated as sent; 1 gets the already-registered message; any other
                        // code, or none, gets the generic failure.
                        if (code == 100) {
                            // Each toast goes through runOnUiThread, so it is shown on the UI
                            // thread whichever thread runs the response callback.
                            runOnUiThread {
                                Toast.makeText(
                                    this@RegisterActivity,
                                    "已发送验证码，请留意。",
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                        } else if (code == 1) {
                            runOnUiThread {
                                Toast.makeText(
                                    this@RegisterActivity,
                                    "此手机号已经注册。",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    this@RegisterActivity,
                                    "验证码发送失败，请检查数据。",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
        }
    }

    /**
     * The checks run in a fixed order: nickname and phone, then code, then password, then the
     * terms switch. The first one that fails shows its toast and returns, so at most one toast
     * appears and nothing is sent.
     */
    private val confirmHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (findViewById<EditText>(R.id.nick_edit_text).text.toString().isEmpty() ||
                    findViewById<EditText>(R.id.phone_edit_text).text.toString().isEmpty()) {
                runOnUiThread {
                    Toast.makeText(
                        this@RegisterActivity,
                        "信息不完整，请补充。",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }
            if (findViewById<EditText>(R.id.code_edit_text).text.toString().isEmpty()) {
                runOnUiThread {
                    Toast.makeText(
                        this@RegisterActivity,
                        "没有验证码。",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }
            if (findViewById<EditText>(R.id.pw_edit_text).text.toString().isEmpty()) {
                runOnUiThread {
                    Toast.makeText(
                        this@RegisterActivity,
                        "请输入密码",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }//信息检查

            // Even a complete form is not sent while the terms switch is off.
            if (!findViewById<Switch>(R.id.terms_switch).isChecked) {
                runOnUiThread {
                    Toast.makeText(
                        this@RegisterActivity,
                        "注册需要同意《用户协议》",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }

            val nickname:String = findViewById<EditText>(R.id.nick_edit_text).text.toString()
            val username:String = findViewById<EditText>(R.id.phone_edit_text).text.toString()
            val password:String = findViewById<EditText>(R.id.pw_edit_text).text.toString()
            val vcode:String = findViewById<EditText>(R.id.code_edit_text).text.toString()
            // The phone number is sent as the username, and type is always 1 on this screen.
            val parameter = listOf("type" to 1, "nickname" to nickname, "username" to username, "password" to password, "vcode" to vcode)
            Fuel.post(Constraint.serverUrl + "/api/user/apps/register/vcode", parameter)
                .responseObject(Register.Deserializer()) { _, _, result ->
                    val (registerResult, err) = result
                    // As with the code request, network or parse failures get the failure toast.
                    if (err != null || registerResult == null) {
                        // A transport error and a null parse result get the same toast as a bad
                        // code, so the user cannot tell them apart.
                        runOnUiThread {
                            Toast.makeText(
                                this@RegisterActivity,
                                "注册失败，服务器异常，请稍后重试。",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        return@responseObject
                    }
                    val code: Int? = registerResult.code
                    // Any code other than 100 fails here, including a missing code; for example, a
                    // reply with code 1 gets the server-error toast, not the already-registered
                    // message used by the code request.
                    if (code == null || code != 100) {
                        runOnUiThread {
                            Toast.makeText(
                                this@RegisterActivity,
                                "注册失败，服务器异常，请稍后重试。",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        return@responseObject
                    }
                    // Success needs data with a nickname and a non-empty token; a success code without
                    // them falls through to the data-error toast below.
                    if (registerResult.data?.nickname != null && registerResult.data.access_token != null && registerResult.data.access_token?.isNotEmpty() == true) {
                        // The token and the name are stored before the dialog opens, so they are
                        // saved even if the user leaves without pressing OK.
                        token = registerResult.data.access_token.toString()
                        // The nickname is only known to be non-null here; an empty nickname is
                        // still accepted, unlike an empty token.
                        nikename = registerResult.data.nickname
                        // Called with the default type 0, so the dialog gets the success title and
                        // message, and OK finishes the activity.
                        Dialog()
                        return@responseObject
                    }
                    runOnUiThread {
                        Toast.makeText(
                            this@RegisterActivity,
                            "注册失败，数据错误，请稍后重试。",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
        }
    }

    /**
     * Set in onCreate and read only by showPWBtnHandle to swap the button's left icon.
     */
    private lateinit var eyesOpen: Drawable
    private lateinit var eyesClose: Drawable
    /**
     * Starts false, matching the masked password set in onCreate, so the first click reveals the
     * text.
     */
    private var isvisable = false
    private val showPWBtnHandle = object : View.OnClickListener{
        override fun onClick(view: View) {
            // When the text is visible, it is masked again and the open-eye icon returns;
            // otherwise the text is shown and the closed-eye icon is set.
            if (isvisable) {
                findViewById<EditText>(R.id.pw_edit_text).transformationMethod =
                    PasswordTransformationMethod.getInstance()
                findViewById<Button>(R.id.show_pw_btn).setCompoundDrawablesWithIntrinsicBounds(
                    eyesOpen,
                    null,
                    null,
                    null
                )
            } else {
                findViewById<EditText>(R.id.pw_edit_text).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                findViewById<Button>(R.id.show_pw_btn).setCompoundDrawablesWithIntrinsicBounds(
                    eyesClose,
                    null,
                    null,
                    null
                )
            }
            // Moves the cursor to the end of the password after the transformation changes, so
            // typing continues after the existing text.
            findViewById<EditText>(R.id.pw_edit_text).setSelection(
                findViewById<EditText>(R.id.pw_edit_text).text.toString().length
            )
            // Flipped only after the view changes, so the branch above always tests the state
            // shown before this click.
            isvisable = !isvisable
        }
    }

    private val termsBtnHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.solvivo.R.layout.register_activity)
        // Window flags are set right after the layout is attached, before the listeners are wired.
        initUI()

        findViewById<Button>(R.id.register_button).setOnClickListener(confirmHandle)
        findViewById<Button>(R.id.dismiss_button).setOnClickListener(dismiss)
        findViewById<Button>(R.id.get_code_btn).setOnClickListener(getCodeBtnHandle)
        findViewById<Button>(R.id.show_pw_btn).setOnClickListener(showPWBtnHandle)
        findViewById<Switch>(R.id.terms_switch)
        findViewById<Button>(R.id.terms_btn).setOnClickListener(termsBtnHandle)

        findViewById<Button>(R.id.register_button).setOnClickListener(confirmHandle)

        // The password starts masked, which matches isvisable being false.
        findViewById<EditText>(R.id.pw_edit_text).transformationMethod =
            PasswordTransformationMethod.getInstance()

        // Loaded in onCreate before any click can reach showPWBtnHandle, which reads these lateinit
        // fields.
        eyesOpen = resources.getDrawable(
            com.solvivo.R.drawable.ic_eyes_open,
            null
        )
        // Uses Resources.getDrawable with a null theme, so the icon is loaded without theme
        // attributes.
        eyesClose = resources.getDrawable(
            com.solvivo.R.drawable.ic_eyes_close,
            null
        )
    }

    /**
     * The version checks pick one of two status-bar setups. Older builds get a translucent status
     * bar. Newer ones clear the translucent flags, draw the system bar background themselves and
     * make the status bar transparent, with content laid out under it.
     */
    private fun initUI() {
        // 判断版本
        if (hasKitKat() && !hasLollipop()) {
            // 透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            // 清除透明状态栏和导航栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            // 内容延伸到状态栏下
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // 告知绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // 状态栏透明
            window.statusBarColor = Color.TRANSPARENT
        }

        // 浅色状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This replaces, rather than adds to, the visibility flags set above. On API 23 and
            // later, LAYOUT_STABLE is dropped and only LIGHT_STATUS_BAR and LAYOUT_FULLSCREEN
            // remain, giving dark status-bar icons over the content.
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    /**
     * For any type other than 0, the dialog has no title or message, and OK only dismisses it
     * without finishing the activity.
     */
    private fun Dialog(type: Int = 0) {
        val alterDialog = AlertDialog.Builder(this)

        if (type == 0) {
            alterDialog.setTitle("注册成功")
            alterDialog.setMessage("您已经成功注册，现在可以开始使用。")
        }

        alterDialog.setPositiveButton("好的") { _, _ ->
            if (type == 0) {
                finish()
            }
        }

        // Shown through runOnUiThread because this is reached from the register response callback.
        runOnUiThread{alterDialog.show()}
    }

    /**
     * All fields have defaults, so Gson can build an instance when the reply leaves keys out. A
     * missing code stays null, and the register handler treats that as a failure.
     */
    data class Register(
            val code: Int? = null,
            val msg: String = "",
            val data: RegisterData? = null
    ) {
        class Deserializer : ResponseDeserializable<Register> {
            override fun deserialize(content: String) =
                    Gson().fromJson(content, Register::class.java)
        }
    }
    /**
     * The field names match the reply's JSON keys, including access_token, because Gson maps keys
     * by field name here.
     */
    data class RegisterData(
            var nickname: String? = null,
            var access_token: String? = null
    ) {
        class Deserializer : ResponseDeserializable<RegisterData> {
            override fun deserialize(content: String) =
                    Gson().fromJson(content, RegisterData::class.java)
        }
    }
}
