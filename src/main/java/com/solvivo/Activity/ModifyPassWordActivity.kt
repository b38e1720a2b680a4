/*
 * Lets a signed-in user change their password. onCreate builds the screen and wires two buttons.
 * onStart loads the stored phone number into phone and the label. The confirm listener checks the
 * input and then sends a PUT through Fuel. The server reply is parsed by
 * ModifyPassWord.Deserializer with Gson, and its code picks the success or failure variant of
 * Dialog. The eye button flips isvisable and swaps the password field between masked and plain
 * text, changing its icon to match. phone is set only in onStart, and token is read from shared
 * preferences on each access, so either may be null or empty when confirm runs.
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.fragment.Constraint
import com.solvivo.sphereviewer.R as SphereR

/**
 * 修改密码
 */
class ModifyPassWordActivity : NavigationActivity() {
    /**
     * 电话号码属性
     */
    var phone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.modify_password_activity)
        initUI()

        val comfirmBtn = findViewById(SphereR.id.comfirm_btn) as Button
        comfirmBtn.setOnClickListener(confirmHandle)

        // 强制切换为 密文
        val pwd = findViewById(SphereR.id.code_edit_text) as EditText
        // The field starts masked to match isvisable being false, so the first tap of get_code_btn
        // reveals the text.
        pwd.transformationMethod = PasswordTransformationMethod.getInstance()

        val getBtn = findViewById(SphereR.id.get_code_btn) as Button
        getBtn.setOnClickListener(visableHandle)

        // 获取 明文 密文资源
        eyesOpen = getResources().getDrawable(R.drawable.ic_eyes_open, null)
        // Both drawables are loaded here before any tap can happen, because visableHandle reads
        // these lateinit fields and would throw if they were still unset.
        eyesClose = getResources().getDrawable(R.drawable.ic_eyes_close, null)
    }
    private fun initUI() {
        // KitKat alone gets a translucent status bar. Lollipop and newer clear translucency and
        // paint a transparent bar while laying content out beneath it.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        // On M and newer this assignment replaces the flags set above rather than adding to them.
        // LAYOUT_STABLE is dropped, and a light status bar with dark icons is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        val mTitlebar = findViewById(R.id.titlebar) as TitleBar
        // Eight hex digits are read as AARRGGBB, so the leading 00 alpha makes the title bar
        // background fully transparent.
        mTitlebar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        mTitlebar.setLeftTextColor(Color.WHITE)
        mTitlebar.setTitleColor(Color.BLACK)
        mTitlebar.setActionTextColor(Color.BLUE)
        mTitlebar.setLeftImageResource(R.drawable.ic_back_icon)
        mTitlebar.setLeftText("设置")
        mTitlebar.setTitle("修改密码")
        mTitlebar.setDividerColor(Color.GRAY)
        mTitlebar.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // This goes through NavigationActivity.finish, which also plays the slide-out
                // animation.
                finish()
            }
        })
    }
    /**
     * 显示密文Handle
     */
    private var isvisable = false
    private lateinit var eyesOpen: Drawable
    private lateinit var eyesClose: Drawable
    private val visableHandle: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {

            // When the text is plain (isvisable true), the tap masks it and shows the open-eye
            // icon. Otherwise the tap reveals the text and shows the closed-eye icon.
            if (isvisable) {
                // 强制切换为 密文
                val pwd = findViewById(SphereR.id.code_edit_text) as EditText
                pwd.transformationMethod = PasswordTransformationMethod.getInstance()
                (findViewById(SphereR.id.get_code_btn) as Button).setCompoundDrawablesWithIntrinsicBounds(eyesOpen, null, null, null)
            } else {
                // 强制切换为 明文
                val pwd = findViewById(SphereR.id.code_edit_text) as EditText
                pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                (findViewById(SphereR.id.get_code_btn) as Button).setCompoundDrawablesWithIntrinsicBounds(eyesClose, null, null, null)
            }

            //修改密码之后光标默认在第一次的地方，此方法将光标移到最后一位密码的后面
            (findViewById(SphereR.id.code_edit_text) as EditText).setSelection((findViewById(SphereR.id.code_edit_text) as EditText).getText().toString().length)
            // The flag flips only after the field has been updated, so it always describes the
            // state just set.
            isvisable = !isvisable
        }
    }
    private val confirmHandle: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // phone comes from onStart. A null or empty value means no number is bound, and no
            // request is sent.
            if (null == phone || 0 == phone!!.length) {
                Toast.makeText(this@ModifyPassWordActivity, "您账号信息中没有绑定手机号，因此无法为您直接修改密码。您可返回使用 重置密码", Toast.LENGTH_LONG).show()
                return
            }

            val phoneEdit = findViewById(SphereR.id.phone_edit_text) as EditText
            val passwordEdit = findViewById(SphereR.id.code_edit_text) as EditText

            // Both fields must be non-empty. Whitespace alone counts as content.
            if (0 == phoneEdit.text.toString().length || 0 == passwordEdit.text.toString().length) {
                Toast.makeText(this@ModifyPassWordActivity, "请输入完整的信息后重新尝试。", Toast.LENGTH_LONG).show()
                return
            }

            // token is read from shared preferences on each access. After a null has been saved it
            // reads back as an empty string, so both cases are rejected here.
            if (null == this@ModifyPassWordActivity.token || 0 == this@ModifyPassWordActivity.token!!.length) {
                Toast.makeText(this@ModifyPassWordActivity, "登陆信息无效，请退出登陆后再试。", Toast.LENGTH_LONG).show()
                return
            }

            // The new password is sent twice, as password and againpassword. The oldpassword value
            // is taken from the phone_edit_text field.
            var params = listOf("username" to phone,
                                "oldpassword" to phoneEdit.text.toString(),
                                "password" to passwordEdit.text.toString(),
                                "againpassword" to passwordEdit.text.toString())
            // The token is appended to the query string, and the params list is passed to Fuel
            // along with the PUT.
            val putReq = Fuel.put(Constraint.serverUrl + "/api/user/apps/retrievepassword/phone?token=" + token, params)
            putReq.responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { request, response, result ->
                val (success, error) = result
                // Code 100 means success; any other code, a network or a parse failure shows the
                // failure dialog.
                if (null == error && null != success) {
                    if (success.code == 100) {
                        Dialog()
                    } else {
                        Dialog(1)
                    }
                } else {
                    Dialog(1)
                }

            }
        }
    }
    override fun onStart() {
        super.onStart()

        // This is read on every start, so a number saved while the user was away is picked up on
        // return. The label is left untouched when no number is stored.
        this.phone = this.readStr("phone")
        if (null != phone && 0 != phone!!.length) {
            val label = findViewById(SphereR.id.phone_lable) as TextView
            label.text = "当前账号: " + phone
        }
    }

    /**
     * 修改结果
     * type 0 修改成功
     * type 1 修改失败
     */
    fun Dialog(type:Int = 0) {
        // Any type other than 0 or 1 gets neither a title nor a message, only the OK button.
        val dialog = AlertDialog.Builder(this)
        when(type) {
            1->{
                dialog.setTitle("修改失败")
                dialog.setMessage("修改密码中出现了一些问题，请稍后再试，或者检查信息是否正确。")
            }

            0->{
                dialog.setTitle("修改成功")
                dialog.setMessage("您已经成功修改密码，现在可以开始使用新密码登陆。")
            }
        }


        // Only success closes the activity on OK. After a failure the user stays on the screen to
        // edit and retry.
        dialog.setPositiveButton("好的", { dialog, which ->
            if (0 == type) {
                finish()
            }
        })

        // runOnUiThread lets this be called from the network callback. When already on the UI
        // thread, the dialog shows at once.
        runOnUiThread { dialog.show() }
    }
    /**
     * 请求结果 bean
     */
    data class ModifyPassWord(val code: Int, val msg: String = "") {
        /**
         * Gson maps the JSON body onto code and msg. confirmHandle reads only code, where 100
         * means success.
         */
        class Deserializer : ResponseDeserializable<ModifyPassWord> {
            override fun deserialize(content: String) = Gson().fromJson(content, ModifyPassWord::class.java)
        }
    }
}
