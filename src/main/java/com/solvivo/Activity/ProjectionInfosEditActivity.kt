/*
 * Shows a project-information form that takes a project name and photo path and name lists from
 * the launching Intent, and fills three spinners from server lists each time the screen resumes.
 * initUI styles the status bar and title bar and binds the views. loadDatas then sends three
 * independent Fuel requests using the inherited token, and each callback puts its own adapter on
 * the UI thread. The title bar action passes the same extras on to UploadActivity for a result,
 * and a RESULT_CLOSE reply closes this screen as well.
 */
package com.solvivo.Activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.ArrayAdapter
import com.github.kittinunf.fuel.Fuel
import com.solvivo.IndustryType
import com.solvivo.R
import com.solvivo.Style
import com.solvivo.TitleBar
import com.solvivo.Activity.ManagerActivity.PanoCates as WorkType
import com.solvivo.fragment.Constraint

class ProjectionInfosEditActivity : NavigationActivity() {

    lateinit var styleSpinner: Spinner
    lateinit var typeSpinner: Spinner
    lateinit var kindSpinner: Spinner
    private lateinit var tags: EditText

    private var location: EditText? = null

    var _province: String? = null
    var _city: String? = null
    var _district: String? = null

    var _provinceCode: String? = null
    var _cityCode: String? = null
    var _districtCode: String? = null

    var isLocationEnable = true

    /**
     * These values come from the launching Intent and go unchanged to UploadActivity under the
     * same extra keys when the title bar action runs.
     */
    var photo_paths: ArrayList<String> = ArrayList()
    var photo_names: ArrayList<String> = ArrayList()
    var project_name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.project_infos_edit_fragment)

        // These reads replace the empty defaults, and the same keys are used again when the extras
        // are passed on in performAction.
        photo_paths = intent.getStringArrayListExtra("photo_paths")
        photo_names = intent.getStringArrayListExtra("photo_names")
        project_name = intent.getStringExtra("project_name")
        println(project_name)
        initUI()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initUI() {

        // The first branch runs only when hasKitKat is true and hasLollipop is false, and it only
        // sets the translucent flag; the second runs whenever hasLollipop is true and lays content
        // out under a transparent status bar instead.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            // Transparent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decor = window.decorView
            decor.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        // Light status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This assignment replaces the whole flag set from the branch above, so
            // LAYOUT_FULLSCREEN is kept here while LAYOUT_STABLE is no longer set.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Title bar
        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.setLeftText("返回")
        titleBar.setLeftImageResource(R.drawable.ic_back_icon)
        titleBar.setTitle("项目信息")
        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener { finish() }
        // UploadActivity is started with request code 0, and onActivityResult checks only the
        // result code, so the request code plays no part in the outcome.
        titleBar.addAction(object : TitleBar.TextAction("新建项目") {
            override fun performAction(view: View) {
                val intent = Intent(this@ProjectionInfosEditActivity, UploadActivity::class.java)
                intent.putExtra("project_name", project_name)
                intent.putExtra("photo_paths", photo_paths)
                intent.putExtra("photo_names", photo_names)
                startActivityForResult(intent, 0)
            }
        })

        // The lateinit spinners are bound here in onCreate, before onResume calls loadDatas,
        // because the callbacks would throw UninitializedPropertyAccessException if they ran
        // before binding.
        styleSpinner = findViewById(R.id.spinner_style)
        kindSpinner = findViewById(R.id.spinner_kind)
        typeSpinner = findViewById(R.id.spinner_type)
        tags = findViewById(R.id.edit_text_tags)
    }

    override fun onResume() {
        super.onResume()
        // Each resume, including the return from UploadActivity, sends all three requests again
        // and puts new adapters on the spinners.
        loadDatas()
    }

    private fun loadDatas() {
        val token = this.token
        // When the token is null or empty, no request is sent and every spinner keeps the adapter
        // it had before.
        if (token != null && token != "") {
            // The three requests may finish in any order, and each callback writes to one spinner
            // only, so a failed response or an empty data list leaves just that spinner unchanged.
            Fuel.get(Constraint.serverUrl + "/api/zaigou/decorationstyles?token=" + token).responseObject(Style.Deserializer()) { request, response, result ->
                val (style,  err) = result

                if (err == null) {
                    if (style != null && style.data != null && !style.data.isEmpty()) {
                        // The adapter is built in the callback, with one item per entry in list
                        // order, so three styles give three items; only the adapter assignment
                        // goes through runOnUiThread.
                        val adapter = ArrayAdapter(
                            this,
                            android.R.layout.simple_spinner_item,
                            ArrayList<Any>().apply {
                                for (data in style.data) {
                                    add(data.name)
                                }
                            })
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        runOnUiThread {
                            styleSpinner.adapter = adapter
                        }
                    }
                }
            }

            // The panorama category list fills kindSpinner, not typeSpinner.
            Fuel.get(Constraint.serverUrl + "/api/user/panocates?token=" + token).responseObject(WorkType.Deserializer()) { request, response, result ->
                val (type, err) = result

                if (err == null) {
                    if (type != null && type.data != null && !type.data.isEmpty()) {
                        val adapter = ArrayAdapter(
                            this,
                            android.R.layout.simple_spinner_item,
                            ArrayList<Any>().apply {
                                for (data in type.data) {
                                    add(data.name)
                                }
                            })
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                        runOnUiThread {
                            kindSpinner.adapter = adapter
                        }
                    }
                }
            }

            // The tag list from hottags/0 fills typeSpinner, and its items come from tagname
            // instead of name.
            Fuel.get(Constraint.serverUrl + "/api/user/hottags/0?token=" + token).responseObject(
                IndustryType.Deserializer()
            ) { request, response, result ->
                val (type, err) = result

                if (err == null) {
                    if (type != null && type.data != null && !type.data.isEmpty()) {
                        val adapter = ArrayAdapter(
                            this,
                            android.R.layout.simple_spinner_item,
                            ArrayList<Any>().apply {
                                for (data in type.data) {
                                    add(data.tagname)
                                }
                            })
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        runOnUiThread {
                            typeSpinner.adapter = adapter
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code leaves this screen open.
        if (resultCode == RESULT_CLOSE) {
            finish()
        }
    }
}
