/*
 * A login card that sends the entered username and password as form fields to the server's login
 * endpoint. On a usable reply it stores the token, nickname and avatar in shared preferences,
 * shows a toast, refreshes any fragment tagged "userFragment" and hides itself. Listeners are
 * wired in onCreateView, except the register button's, which onStart attaches. Every way of
 * closing the card goes through dismiss(), so the host activity must be MainActivity.
 */
package com.solvivo.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.kittinunf.fuel.Fuel
import com.solvivo.Activity.RegisterActivity
import com.solvivo.Login
import com.solvivo.MainActivity
import com.solvivo.R
import com.solvivo.Tools
import com.wang.avi.AVLoadingIndicatorView

class LoginFragment : Fragment() {

    /**
     * Root of the inflated layout, assigned in onCreateView and returned from it.
     */
    lateinit var _view : View

    private lateinit var loginButton: Button
    private lateinit var registButton: Button

    private lateinit var userNameEditText: EditText
    private lateinit var passwordEditText: EditText



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _view =  inflater.inflate(R.layout.login_fragment, container, false)
        _view.findViewById<Button>(R.id.dismiss_button).setOnClickListener {
            dismiss()
        }

        userNameEditText = _view.findViewById(R.id.username_edit_text)
        passwordEditText = _view.findViewById(R.id.password_edit_text)

        loginButton = _view.findViewById<Button>(R.id.login_button)
        registButton = _view.findViewById<Button>(R.id.register_button)

        // Only key events carrying ENTER are consumed, and actionId is ignored. The !! assertions
        // require an attached activity with a focused view, whose window token is used to hide the
        // keyboard.
        userNameEditText.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER){
                val manager =context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken,InputMethodManager.HIDE_NOT_ALWAYS)
                return@setOnEditorActionListener true
            }else{
                return@setOnEditorActionListener false
            }
        }

        // Same keyboard handling as the username field.
        passwordEditText.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER){
                val manager =context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken,InputMethodManager.HIDE_NOT_ALWAYS)
                return@setOnEditorActionListener true
            }else{
                return@setOnEditorActionListener false
            }
        }

        loginButton.setOnClickListener {


            // If either field is empty, the click ends after a console message, before the
            // indicator shows or any request is sent.
            if (userNameEditText.text == null || userNameEditText.text.length == 0 || passwordEditText.text == null || passwordEditText.text.length == 0){
                println("some thing is empty")
                return@setOnClickListener
            }

            // The indicator shown here is hidden as the first step of the response callback, so it
            // goes away whatever the outcome.
            view!!.findViewById<AVLoadingIndicatorView>(com.solvivo.sphereviewer.R.id.indicator).show()
            // The pairs are posted as form parameters, and the body is mapped through
            // Login.Deserializer into a Result.
            Fuel.post(Constraint.serverUrl + "/api/user/apps/login", listOf("username" to userNameEditText.text.toString(), "password" to passwordEditText.text.toString()))
                .responseObject(Login.Deserializer()){ request, response, result ->
                    activity?.runOnUiThread {
                        view?.findViewById<AVLoadingIndicatorView>(com.solvivo.sphereviewer.R.id.indicator)?.hide()
                    }
                    println("start login ")
                    // The Result splits into the parsed value and the error, and an error ends
                    // handling with no message to the user.
                    val(login,err) = result//将json映射到对应的类中
                    if (err != null){
                        //出现了错误
                        println("has err!")
                        return@responseObject
                    }
                    if(login == null)
                        return@responseObject

                    // Each missing piece ends handling silently: null data, null access_token, or
                    // an empty token. For example, a reply with access_token "" returns before
                    // anything is saved.
                    val data = login.data?:return@responseObject
                    val token = data.access_token?:return@responseObject
                    var nickname = data.nickname
                    var avatar = data.avatar
                    if (token.length == 0)
                        return@responseObject

                    //用户登陆成功
                    save("token",token)
                    save("name",nickname)
                    save("avatar",avatar)


                    activity?.runOnUiThread {
                        Toast.makeText(this.context,"登陆成功",Toast.LENGTH_SHORT).show()
                    }


                    activity?.apply {
                        // Any fragment tagged "userFragment" is cast to UserFragment, so that tag
                        // must only ever be used on that type.
                        this.supportFragmentManager.fragments?.forEach(){fragment ->
                            if (fragment.tag != null && fragment.tag.equals("userFragment")){
                                (fragment as UserFragment).freshUserData()
                            }
                        }

                    }

                    dismiss()

                }



        }

        return _view
    }

    /**
     * The card is hidden before RegisterActivity is started with an empty "Username" extra.
     */
    private val registerHandle: View.OnClickListener = View.OnClickListener {
        dismiss()
        //跳转到注册页面
        Tools.jumpToOtherAcitvity(false,activity!!,Intent(activity!!,RegisterActivity::class.java).apply {
            putExtra("Username","")
        })
    }

    /**
     * The host activity must be MainActivity or this cast throws. A detached card has none to hide it.
     */
    internal fun dismiss(){
        (this.activity as MainActivity?)?.hideCard(this)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onCreateView, so the view exists when this listener is attached.
        view!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.register_button).setOnClickListener(registerHandle)
    }


    /**
     * The string is written to the private "MyPrefsFile" with a synchronous commit. When the
     * fragment has no context, the safe calls skip every step and nothing is stored.
     */
    fun save(key: String, str:String) {
        val sharedPreferences = context?.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString(key, str)
        editor?.commit()
    }








}
