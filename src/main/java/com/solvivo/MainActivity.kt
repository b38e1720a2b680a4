/*
 * Hosts the app's main screen: a bottom navigation bar switches between five tab fragments kept in
 * one container, where each switch hides every other fragment and then shows the chosen one, or
 * adds it under its tag on first use. Tag strings tie the pieces together: the same literal is
 * used to find, hide, add and later to reach a fragment from back handling and photo results. It
 * also shows and hides an animated share dialog whose buttons send a web page to the messaging
 * app, fetching a thumbnail first for panorama links. Other members store simple values in one
 * preferences file, request camera and storage permissions, hide the keyboard on outside taps and
 * need two back presses to quit.
 */
package com.solvivo

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.solvivo.fragment.AuthorFragment
import com.solvivo.fragment.BaseFragmet
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.NewProjectionFragment
import com.solvivo.fragment.TestSphereViewFragment
import com.solvivo.fragment.TestWebViewFragment
import com.solvivo.fragment.UserFragment
import com.mellarix.pickphotoview.util.PickConfig

class MainActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var mSensorManager: SensorManager
    private lateinit var mGyroscopeSensor: Sensor
    /**
     * Only read in onBackPressed; while true and the find tab is showing, back steps the web view
     * back instead of counting toward exit.
     */
    var isControllerWebViewGoBack: Boolean = false
    private var isExit = false
    /**
     * Set true only when the find tab is chosen in the navigation listener; onCreate shows the
     * home tab without touching it, so it starts false.
     */
    private var isOnFinderFragment = false
    /**
     * Every branch follows the same order: look up the tab by tag, queue a transaction hiding all
     * other fragments, then queue a show or an add. Both transactions commit asynchronously in
     * that order, so only the chosen tab ends up visible. Returning true marks the item as
     * selected; unknown ids return false and leave the selection unchanged.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val result = findFragment("TestSphereViewFragment")
                hideFragments(findOtherFragment("TestSphereViewFragment"))
                if (result != null) {
                    showFragment(result)
                }else{
                    println("result = null")
                    addFragment(TestSphereViewFragment(),"TestSphereViewFragment")
                }
                isOnFinderFragment = false
                true
            }
            R.id.navigation_find -> {
                // This tag is also searched for in onBackPressed, so the two literals must stay
                // identical.
                val result = findFragment("testWebViewFragment")
                hideFragments(findOtherFragment("testWebViewFragment"))
                if (result != null) {
                    showFragment(result)
                }else{
                    println("result = null")
                    addFragment(TestWebViewFragment(),"testWebViewFragment")
                }
                isOnFinderFragment = true
                true
            }
            R.id.navigation_add_new_projection -> {
                val result = findFragment("newProjectionFragment")
                hideFragments(findOtherFragment("newProjectionFragment"))
                if (result != null) {
                    showFragment(result)
                }else{
                    println("result = null")
                    addFragment(NewProjectionFragment(),"newProjectionFragment")
                }
                isOnFinderFragment = false
                true
            }
            R.id.navigation_author -> {
                val result = findFragment("authorFragment")
                hideFragments(findOtherFragment("authorFragment"))
                if (result != null) {
                    showFragment(result)
                }else{
                    println("result = null")
                    addFragment(AuthorFragment(),"authorFragment")
                }
                isOnFinderFragment = false
                true
            }
            R.id.navigation_user -> {
                val result = findFragment("userFragment")
                hideFragments(findOtherFragment("userFragment"))
                if (result != null) {
                    showFragment(result)
                }else{
                    println("result = null")
                    addFragment(UserFragment(),"userFragment")
                }
                isOnFinderFragment = false
                true
            }
            else -> false
        }
    }

    /**
     * Both sensor callbacks only print; no reading from the gyroscope is used.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        println("---onSensorChanged")
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        println("onAccuracyChanged")
    }

    /**
     * Registers this activity as the gyroscope listener at the fastest rate, so onSensorChanged
     * fires for every sample once this runs.
     */
    fun initSenor() {
        // 拿到系统服务
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mGyroscopeSensor = mSensorManager.getDefaultSensor((Sensor.TYPE_GYROSCOPE))
        // 陀螺仪传感器注册监听器
        mSensorManager.registerListener(this, mGyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST)
    }

    private var api: IWXAPI? = null
    private lateinit var wxReceiver: BroadcastReceiver
    /**
     * Creates the messaging API for the app id, registers it, and keeps a receiver that registers
     * the id again whenever the messaging app broadcasts its refresh action. The api field is used
     * only here; the share methods create their own instance each time.
     */
    private fun regToWx() {
        api = WXAPIFactory.createWXAPI(this, Constraint.WX_ID, true) // 初始化微信api

        api?.registerApp(Constraint.WX_ID) // 注册appid

        wxReceiver = object :BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                api?.registerApp(Constraint.WX_ID)
            }
        }
        val filter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        // From Android 14 on, a receiver of another app's broadcast must be registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(wxReceiver, filter, Context.RECEIVER_EXPORTED) else registerReceiver(wxReceiver, filter)
    }

    /**
     * wxReceiver is lateinit, so this relies on regToWx having run in onCreate; otherwise the
     * access throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(wxReceiver)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        // Before Lollipop the status bar is made translucent; from Lollipop on the content is laid
        // out behind a transparent status bar drawn by the window.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // Assigning here replaces the flags set above rather than adding to them, so on M and
            // later LAYOUT_STABLE is dropped and dark status bar icons are used.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        val nav_bar = findViewById<BottomNavigationView>(R.id.nav_view)
        nav_bar.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // After a recreation the fragment manager restores tagged fragments, so looking up the tag
        // first shows the restored home tab instead of adding a second copy.
        val result = findFragment("TestSphereViewFragment")
        hideFragments(findOtherFragment("TestSphereViewFragment"))
        if (result != null) {
            showFragment(result)
        }else{
            println("result = null")
            addFragment(TestSphereViewFragment(),"TestSphereViewFragment")
        }

        initPermission()

        regToWx()
    }

    val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA)

    /**
     * Filled by initPermission with the permissions not yet granted; its only use is to decide
     * whether a request is made.
     */
    val mPermissionList = ArrayList<String>()
    val mRequestCode = 0x0001

    /**
     * Checks each permission in order; if any is missing, the request passes the full permissions
     * array, with mRequestCode so the result can be matched below.
     */
    fun initPermission(){
        mPermissionList.clear()//清空没有通过的权限

        //逐个判断你要的权限是否已经通过
        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) !=
                PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i])//添加还未授予的权限
            }
        }

        if (!mPermissionList.isEmpty()){//申请权限
            ActivityCompat.requestPermissions(this, permissions,mRequestCode)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //       有权限没有通过，需要询问是否开启
        if(requestCode == mRequestCode && grantResults.any { it != PackageManager.PERMISSION_GRANTED }){
            Toast.makeText(this,"您有未授予的权限，可能影响使用",Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Adds the fragment to the card container with a slide-in animation; it uses add, so calling
     * it twice stacks two cards. The fragment gets no tag, which matters for findOtherFragment.
     */
    fun replaceCard(fragment: Fragment?) {
        fragment ?: return

        // 添加 Fragment
        supportFragmentManager.beginTransaction().apply {
            // 设置自定义动画
            setCustomAnimations(
                R.anim.in_from_bottom,    // 进入动画
                R.anim.push_bottom_out    // 退出动画
            )
            add(R.id.card_content, fragment)

            // 提交事务
            commit()
        }
    }

    /**
     * Removes a card added by replaceCard; the enter animation is 0 because only the exit
     * animation plays on removal. A null fragment does nothing.
     */
    fun hideCard(fragment: Fragment?) {
        fragment?: return
        supportFragmentManager.beginTransaction().apply {
            // 设置自定义动画
            setCustomAnimations(
                0, // 进入动画
                R.anim.out_to_bottom   // 退出动画
            )
            remove(fragment)

            // 提交事务
            commit()
        }
    }

    /**
     * Returns the first fragment whose tag equals the given one, or null when none is attached
     * yet.
     */
    private fun findFragment(tag: String): Fragment? {
        for (item in supportFragmentManager.fragments) {
            if (item.tag == tag ){
                return item
            }
        }
        return null
    }

    /**
     * Tabs are added to content_view with the tag later used to find them; the empty default tag
     * never equals any tab tag.
     */
    private fun addFragment(fragment: Fragment, tag:String = ""){
        // 添加 Fragment
        supportFragmentManager.beginTransaction().apply {
            add(R.id.content_view, fragment, tag)
            // 提交事务
            commit()
        }
    }
    fun showFragment(fragment: Fragment){
        // 显示 Fragment
        supportFragmentManager.beginTransaction().apply {
            show(fragment)
            // 提交事务
            commit()
        }
    }
    /**
     * Fragments added through replaceCard have no tag, so they never match the tag and are hidden
     * along with the other tabs.
     */
    private fun findOtherFragment(tag: String): ArrayList<Fragment>{
        var result: ArrayList<Fragment> = ArrayList()
        supportFragmentManager.fragments.forEach { item ->
            if (item.tag != tag ){
                result.add(item)
            }
        }
        return result
    }
    /**
     * All fragments are hidden in a single transaction; an empty list still commits an empty
     * transaction.
     */
    private fun hideFragments(fragments: ArrayList<Fragment>) {
        // 将传入的 Fragment 列表隐藏
        supportFragmentManager.beginTransaction().apply {
            for (fragment in fragments) {
                hide(fragment)
            }
            // 提交事务
            commit()
        }
    }
    /**
     * Makes the alert overlay visible and animates the overlay and its inner card separately, each
     * with its own animation.
     */
    fun alertViewShow() {
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).visibility = View.VISIBLE
        val animationA = AnimationUtils.loadAnimation(this, R.anim.alert_view_show)

        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).startAnimation(animationA)

        val animationB = AnimationUtils.loadAnimation(this, R.anim.alert_card_show)

        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_content).startAnimation(animationB)

    }

    /**
     * The card animation starts at once; the overlay becomes INVISIBLE only when its own hide
     * animation ends, so it stays visible until then. INVISIBLE keeps it in the layout.
     */
    fun alertViewHide() {
        val animationB = AnimationUtils.loadAnimation(this, R.anim.alert_card_hide)
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_content).startAnimation(animationB)

        val animation = AnimationUtils.loadAnimation(this, R.anim.alert_view_hide)
        animation.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).visibility = View.INVISIBLE
                println(findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).visibility)
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }
        })
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).startAnimation(animation)

    }

    /**
     * Set by outside code before the share dialog opens; both must be non-empty or the share
     * buttons in onStart do nothing.
     */
    var shareWechatTitle = ""
    var shareWechatUrl = ""

    /**
     * Article links go straight to a text-only share. For other links the last path segment must
     * be an integer panorama id, e.g. ".../view/123" gives 123, while ".../view/" gives "" and
     * "…/view/abc" gives null, and both of those return without sharing. The id is posted to the
     * server, the returned icon_src is downloaded and decoded, and only then is the share sent
     * with a thumbnail. A failed request, empty icon or undecodable image ends the chain silently,
     * so nothing is shared.
     */
    private fun shareWebToWX(url: String, title: String, description: String, type: Int = 0) {
        if (url.contains("Articalpage")){
            shareWithoutImage(url, title, description, type)
            return
        }
        val pano_id = url.split("/").last()
        if (pano_id.isEmpty()){
            return
        }
        val panoId = pano_id.toIntOrNull() ?: return
        Fuel.post(Constraint.serverUrl + "/api/view/get_panoinfo",
            listOf("pano_id" to panoId)).responseObject(PanoInfo.Deserializer()) { req, res, result ->
            val (panoInfo, err) = result
            if(panoInfo?.data?.icon_src != null && panoInfo.data!!.icon_src.isNotEmpty()){
                Fuel.get(panoInfo.data!!.icon_src).response(){
                        req, res, result ->
                    val (bytes, error) = result
                    if (bytes != null) {
                        // decodeByteArray returns null for bytes that are not an image; the label
                        // ends the download callback in that case.
                        var bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.size) ?: return@response
                        val thumBmp = createBitmapThumbnail(bitmap)
                        shareWithImage(url, title, description, type, thumBmp)
                    }
                }
            }

        }
    }

    /**
     * Builds a web page message with no thumbnail and sends it. type 0 goes to a chat; any other
     * value goes to the timeline. The transaction is the current time in milliseconds, so two
     * shares in the same millisecond get the same id.
     */
    fun shareWithoutImage(url: String, title: String, description: String, type: Int = 0) {
        val api = WXAPIFactory.createWXAPI(this, Constraint.WX_ID, true)
        api.registerApp(Constraint.WX_ID)
        // 检查手机或者模拟器是否安装了微信
        if (!api.isWXAppInstalled) {
            Toast.makeText(
                this, "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG
            ).show()
            return
        }

        // 初始化一个WXWebpageObject，填写url
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url

        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = description

        msg.setThumbImage(null)


        // 构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString() // transaction字段用于唯一标识一个请求
        req.message = msg
        // 发送到微信聊天界面或朋友圈
        if (type == 0){
            req.scene = SendMessageToWX.Req.WXSceneSession
        }else{
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        api.sendReq(req)
    }

    /**
     * Same as shareWithoutImage except that the given bitmap becomes the message thumbnail.
     */
    fun shareWithImage(url: String, title: String, description: String, type: Int = 0, image: Bitmap) {
        val api = WXAPIFactory.createWXAPI(this, Constraint.WX_ID, true)
        api.registerApp(Constraint.WX_ID)
        // 检查手机或者模拟器是否安装了微信
        if (!api.isWXAppInstalled) {
            Toast.makeText(
                this, "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG
            ).show()
            return
        }

        // 初始化一个WXWebpageObject，填写url
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url

        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = description
        msg.setThumbImage(image)

        // 构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString() // transaction字段用于唯一标识一个请求
        req.message = msg
        // 发送到微信聊天界面或朋友圈
        if (type == 0){
            req.scene = SendMessageToWX.Req.WXSceneSession
        }else{
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        api.sendReq(req)
    }

    /**
     * Gson fills icon_src from the JSON field of the same name; a JSON null is stored as null
     * despite the non-null type, which is why shareWebToWX checks it for null.
     */
    data class PanoInfoData (var icon_src : String = ""){
        class Deserializer : ResponseDeserializable<PanoInfoData> {
            override fun deserialize(content: String): PanoInfoData? = Gson().fromJson(content, PanoInfoData::class.java)
        }
    }

    /**
     * Mirrors the server reply: code plus a nested data object holding icon_src. data stays null
     * when the reply has no data field.
     */
    data class PanoInfo (var code:Int = 0 , var data: PanoInfoData? = null){
        class Deserializer : ResponseDeserializable<PanoInfo> {
            override fun deserialize(content: String): PanoInfo? = Gson().fromJson(content, PanoInfo::class.java)
        }
    }


    /**
     * Scales both axes independently to 99 by 99 pixels, so the aspect ratio is not kept. E.g. a
     * 400x200 image gets scales 0.2475 and 0.495, both giving 99. A bitmap with zero width or
     * height would make the scale infinite.
     */
    fun createBitmapThumbnail(bitMap: Bitmap): Bitmap {
        val width = bitMap.getWidth()
        val height = bitMap.getHeight()
        val newWidth = 99f
        val newHeight = 99f
        // 计算缩放比例
        val scaleWidth = newWidth / width
        val scaleHeight = newHeight / height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(bitMap,0,0,width,height,matrix,true)
    }


    /**
     * Click listeners are set again on every start. Tapping the overlay closes the dialog; each
     * share button needs a title and URL, shares with the default description (0 to a chat, 1 to
     * the timeline), then closes the dialog.
     */
    override fun onStart() {
        super.onStart()
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).setOnClickListener {
            runOnUiThread {
                // Alpha is reset to fully opaque before the hide animation runs, in case it was
                // changed while the dialog was open.
                findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).alpha = 1F
                alertViewHide()
            }
        }
        findViewById<Button>(com.solvivo.sphereviewer.R.id.share_wechat).setOnClickListener {
            if (shareWechatTitle.isNotEmpty() && shareWechatUrl.isNotEmpty()){
                shareWebToWX(shareWechatUrl, shareWechatTitle, Constraint.defaultShareDescribe)
                findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).alpha = 1F
                alertViewHide()
            }
        }
        findViewById<Button>(com.solvivo.sphereviewer.R.id.share_monent).setOnClickListener {
            if (shareWechatTitle.isNotEmpty() && shareWechatUrl.isNotEmpty()){
                shareWebToWX(shareWechatUrl, shareWechatTitle, Constraint.defaultShareDescribe,1)
                findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).alpha = 1F
                alertViewHide()
            }
        }
    }

    /**
     * Set by callers before opening the photo picker: 1 sends the result to the fragment tagged
     * "findFragment", 2 to "newProjectionFragment", and any other value drops it.
     */
    var selectPhotoTarget = 0

    //选择照片回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without data is ignored.
        if (resultCode == Activity.RESULT_CANCELED){//判断是否点击了返回按钮
            return
        }
        data ?: return//判断是否有数据携带回来
        //根据返回码和哪个请求码相同去判断是某个项目返回的数据
        if (requestCode == PickConfig.PICK_PHOTO_DATA) {
            //取出选择器返回的数据
            val list = data.getSerializableExtra(PickConfig.INTENT_IMG_LIST_SELECT) as ArrayList<String>
            if (list.isEmpty()) return

            // Passes the selected paths to each fragment with the target tag; the cast throws if
            // that fragment is not a BaseFragmet.
            val update = { tag: String, images: ArrayList<String> ->
                supportFragmentManager.fragments.forEach { item ->
                    if (item.tag == tag) {
                        (item as BaseFragmet).getSelectImages(list)
                    }
                }
            }

            when (selectPhotoTarget) {
                1-> {
                    update("findFragment", list)
                }

                2->{
                    update("newProjectionFragment", list)
                }
            }

        }
    }

    //  存储构架
    val PREFS_NAME : String = "MyPrefsFile"
    /**
     * Every save overload writes to the same private preferences file and uses commit, which
     * writes synchronously and blocks the calling thread until done.
     */
    fun save(key : String, str : String){
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, str)
        editor.commit()
    }
    fun save(key : String, int : Int){
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putInt(key, int)
        editor.commit()
    }
    fun save(key : String, float: Float){
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putFloat(key, float)
        editor.commit()
    }
    fun save(key : String, strs: Set<String>){
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putStringSet(key, strs)
        editor.commit()
    }

    /**
     * The read methods return null, null, 0 and 0F for missing keys, so a stored 0 cannot be told
     * apart from a missing one. Reading a key stored with another type throws ClassCastException.
     */
    fun readStr(key: String): String? {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getString(key, null)
    }
    fun readStrs(key: String): Set<String>? {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getStringSet(key, null)
    }
    fun readInt(key: String):Int {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getInt(key, 0)
    }
    fun readFloat(key: String):Float {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getFloat(key, 0F)
    }


//    对各平台的适配
    fun hasKitKat():Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }
    fun hasLollipop():Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }


//    收键盘
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only the initial press is checked; the event is always passed on to super, so the tapped
        // view still receives it.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v == null)
                return super.dispatchTouchEvent(ev)
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken())
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    /**
     * Returns true only when an EditText has focus and the press falls outside its window
     * rectangle. E.g. an EditText at (20,100) sized 200x50 covers x 20..220 and y 100..150: a
     * press at (250,120) hides the keyboard, one at (100,120) keeps it. The comparisons are
     * strict, so a press exactly on the edge counts as outside.
     */
    private fun isShouldHideKeyboard(v: View, event: MotionEvent): Boolean {
        if (v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            //保留点击EditText的事件
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        return false
    }
    /**
     * A null token means the view is not attached to a window, so there is nothing to hide.
     */
    private fun hideKeyboard(token: IBinder?) {
        if (token != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }


    //消息队列
    val handler = Handler(Handler.Callback {
        isExit = false
        return@Callback false
    })
    //退出程序
    private fun exit(){
        if (isExit == false) {
            isExit = true
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()// 利用Handler延迟发送更改状态信息
            handler.sendEmptyMessageDelayed(0, 2000)
        }else{
            this.finish()
            System.exit(0)
        }
    }
    /**
     * Outside the find tab, back always goes through exit. On the find tab with web control
     * enabled, back steps the web view back if it can and otherwise does nothing, so the app
     * cannot be quit from that tab. If no fragment has the tag, the loop ends and nothing happens.
     */
    override fun onBackPressed() {
        if (!isOnFinderFragment){
            exit()
        }else{
            if (isControllerWebViewGoBack){
                supportFragmentManager.fragments.forEach { item ->
                    if (item.tag == "testWebViewFragment") {
                        val webViewFragment = item as TestWebViewFragment
                        if (webViewFragment.webView.canGoBack()){
                            webViewFragment.webView.goBack()
                        }
                        // Returns after the first fragment with the tag, whether or not the web
                        // view could go back.
                        return
                    }
                }
            }else{
                exit()
            }
        }
    }

}
