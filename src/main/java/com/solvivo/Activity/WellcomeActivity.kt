/*
 * Shows the launch screen: a background image, a one-time user agreement, and a move to
 * MainActivity either through the jump button or two seconds after onStart once the agreement flag
 * is set. onCreate starts two asynchronous Fuel requests. One clears the stored token when an
 * authenticated project query fails. The other prefetches the background image of the first result
 * of a pano search into Glide's cache. The agreement dialog is kept in a field so that repeated
 * onStart calls don't stack dialogs, and the sensor callbacks only print.
 */
package com.solvivo.Activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.solvivo.MainActivity
import com.solvivo.R
import com.solvivo.Tools
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.TestSphereViewFragment
import java.util.Timer
import kotlin.concurrent.schedule

class WellcomeActivity : NavigationActivity(), SensorEventListener {
    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        println("---onSensorChanged")
    }

    // implementing onAccuracyChanged  method
    override
    fun onAccuracyChanged(p0: Sensor?, p1: Int) {
        println("onAccuracyChanged")
    }

    /**
     * Registers this activity at SENSOR_DELAY_FASTEST, the highest event rate, so each gyroscope
     * sample reaches onSensorChanged.
     */
    fun initSenor() {

        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        mSensorManager.registerListener(this, mGyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST)

    }

    private lateinit var mSensorManager: SensorManager
    private lateinit var mGyroscopeSensor: Sensor
    /**
     * Holds the last agreement dialog so onStart can tell whether one is already showing; it is
     * null until showAlert first runs.
     */
    private var agreement: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        setContentView(R.layout.wellcome_activity)
        this.initUI()

        val image = this.findViewById<ImageView>(R.id.bg)
        image.setImageResource(R.drawable.new_bg)
        this.findViewById<ImageView>(R.id.bg).setBackgroundColor(Color.parseColor("#5e5e5e"))
        // Both requests are only started here and finish in the background; the screen and the
        // jump button don't wait for them.
        checkLogin()
        loadData()

        val jumpButton = this.findViewById<Button>(R.id.jump_btn)
        jumpButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                jump()
            }
        })

    }

    private fun initUI() {
        if (hasKitKat() && !hasLollipop()) {//小于5.0才会设置透明状态栏
            //设置透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        } else if (hasLollipop()) {//5.0及以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT

        }//以上设置状态栏透明的代码

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unlike the settings screen, no light-status-bar flag is used, and this assignment
            // replaces the LAYOUT_STABLE flag set above.
            var flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.decorView.systemUiVisibility = flag
        }
    }

    /**
     * onStart runs on every return to the foreground, so the agreement reappears, unless it is
     * still showing, until FIRSTENTER is set. Agreeing only stores the flag and schedules no jump;
     * the jump button or the next onStart moves on.
     */
    override fun onStart() {
        super.onStart()


        if (this.FIRSTENTER == null || this.FIRSTENTER!!.length == 0) {

            if (agreement?.isShowing != true) this.showAlert()
        } else {
            timeTojump()
        }

    }

    fun showAlert() {

        val li = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent because setView makes the dialog its container.
        val agreementView = li.inflate(R.layout.alert_user, null)
        val agreementText = agreementView.findViewById<TextView>(R.id.textView15)
        // ScrollingMovementMethod lets long agreement text scroll inside its TextView.
        agreementText.setMovementMethod(ScrollingMovementMethod.getInstance())

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("用户协议")
        dialogBuilder.setView(agreementView)
        // Agreeing stores "1", which onStart later reads as agreed because it is non-empty;
        // disagreeing finishes the screen. Either button also dismisses the dialog.
        dialogBuilder.setPositiveButton("同意") { di, it ->
            this.FIRSTENTER = "1"
        }.setNeutralButton("不同意") { di, it ->
            finish()
        }
        val alert = dialogBuilder.create()
        agreement = alert
        alert.show()
    }


    private fun checkLogin() {
        if (this.token != null) {
            if (this.token!!.length != 0) {
                // a failed request means the stored token is no longer valid
                Fuel.get(Constraint.serverUrl + "/api/zaigou/user/projects/1/1?keyword=&status=0&token=" + this.token).response { request, response, result ->
                    val (bytes, error) = result
                    if (error != null) {
                        this.token = null
                    }
                }
            }
        }
    }

    private fun timeTojump() {
        // The task runs on the Timer's own thread after 2000 ms, so the jump is posted back to the
        // UI thread. Each onStart after agreement schedules another timer.
        Timer("SettingUp", false).schedule(2000) {
            runOnUiThread {
                jump()
            }
        }
    }

    fun jump() {
        // The jump button and the timer both come here: whichever comes second finds the
        // screen finishing and opens no second MainActivity.
        if (isFinishing) return
        val intent = Intent(this, MainActivity::class.java)
        Tools.jumpToOtherAcitvity(true, this, intent)
    }

    private fun loadData(pageNumber: Int = 1) {

        // Sent as form parameters: page 1 by default, 10 items per page, and ispicking set to 1.
        val parameters = listOf("pageIndex" to pageNumber
                , "pageSize" to 10
                , "ispicking" to 1)

        Fuel.post(Constraint.serverUrl + "/api/frontpano/searchpano", parameters).responseObject(TestSphereViewFragment.PickPano.Deserializer()) { request, response, result ->
            val (data, error) = result

            if (error != null || data == null) {

                return@responseObject
            }
            val pageData = data.data

            // The comparison is true for a null page, for a null list (null != false) and for an
            // empty list (true != false); only a non-empty list gives false != false, so first()
            // below has an item to return.
            if (pageData?.list?.isEmpty() != false) {
                return@responseObject
            }
            val defSence = pageData.list!!.first()

            if (defSence.full_background_image_url.length != 0) {
                loadPic(defSence.full_background_image_url)

            }
        }
    }


    private fun loadPic(url: String) {
        // preload fetches the image into Glide's cache without a target view, so a later Glide
        // load of the same URL can be served from cache. The request is tied to this activity's
        // lifecycle.
        Glide.with(this)
                .load(url)
                .preload()

    }
}
