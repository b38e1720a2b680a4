/*
 * Shows the signed-in user's panoramas in a two-column grid that loads pages from the server, and
 * lets the user filter, delete or open each item. onCreate wires the adapter, spacing, scroll
 * listener and search inputs, then starts the first page load and the category fetch. Every list
 * request goes through loadUserSphereViewDatas. Page 1 resets the shared userSphereDatas list and
 * remembers the keyword and category, and loadMore reuses them for later pages. The canLoadMore
 * flag lets only one page request run at a time. panocates maps spinner positions to category ids,
 * and deleting an item calls search, which reloads the list from page 1.
 */
package com.solvivo.Activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.Tools
import com.solvivo.UserSphereView
import com.solvivo.UserSphereViewDataItem
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.HomeFragment

/**
 * Relies on NavigationActivity for the token field and readStr, which the methods below use to
 * authenticate every request.
 */
class ManagerActivity: NavigationActivity() {
    /**
     * Category ids in spinner order: when spinner position i is selected, panocates[i] is sent as
     * cateid. updateType resets it to [-1] and then appends the server's categories.
     */
    var panocates = ArrayList<Int>()

    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The cast holds because onCreate installs a GridLayoutManager on this RecyclerView.
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            // With 20 items loaded, a downward scroll that shows item 15 or later (15 >= 20 - 5)
            // triggers loadMore.
            val totalItemCount = layoutManager.itemCount
            // 接近底部且向下滚动时加载下一页
            if (layoutManager.findLastVisibleItemPosition() >= totalItemCount - 5 && dy > 0) {
                // canLoadMore works as a gate: true means a new page may be requested. It is
                // flipped to false before the request and set back to true in the response
                // callback, so the response must arrive before another page is asked for.
                if (canLoadMore) {
                    canLoadMore = !canLoadMore
                    loadMore()
                }
            }
        }
    }

    /**
     * The adapter reads this same list instance, so loads mutate it in place and then call
     * notifyDataSetChanged.
     */
    var userSphereDatas = ArrayList<UserSphereViewDataItem>()
    /**
     * Page, keyword and category of the current query, set when page 1 is loaded so loadMore can
     * ask for the next page of the same query.
     */
    private var userSphereLoadPage = 1
    private var loadKeyword = ""
    private var loadCateid = -1
    var canLoadMore = true

    inner class MyAdapter(private val myDataset: ArrayList<UserSphereViewDataItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        /**
         * Receives an action name and a pano id; this adapter sends only "del" from the delete
         * button and "jump" from the image.
         */
        var listener: ((String, Int) -> Unit)? = null
        fun setMyListener(listener: ((String, Int) -> Unit)) {
            this.listener = listener
        }

        var datas = ArrayList<UserSphereViewDataItem>()
            /**
             * datas starts as the very list passed in (userSphereDatas), so items added to or
             * cleared from that list show up after a notify.
             */
            init {
                datas = myDataset
            }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview = view.findViewById<TextView>(R.id.title)
            var textViewleft = view.findViewById<TextView>(R.id.read)
            var textViewRight = view.findViewById<TextView>(R.id.praise)
            var imageview = view.findViewById<ImageView>(R.id.imageView)
            var btn = view.findViewById<Button>(R.id.del_button)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.manager_recycle_view_cell, parent, false
            )
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Skips binding when position is past the end of datas, which can happen if the list
            // was cleared before the view was redrawn.
            if(position > datas.size - 1){
                return
            }
            holder.textview.setText(datas[position].pano_name)
            // Listeners are set or cleared on every bind because holders are reused, and otherwise
            // a holder would keep the handlers of the item it showed before.
            if(datas[position].pano_id != null) {
                holder.btn.setOnClickListener{
                    // The lambda reads datas[position] when clicked, not when bound, so it sees
                    // whatever item is at that index at that time.
                    listener?.invoke("del",datas[position].pano_id!!)
                }
                holder.imageview.setOnClickListener{
                    listener?.invoke("jump",datas[position].pano_id!!)
                }
            } else {
                holder.btn.setOnClickListener(null)
                holder.imageview.setOnClickListener(null)
            }
            // Glide is tied to the activity's lifecycle, and the image URL comes from the list
            // given to the constructor.
            Glide.with(this@ManagerActivity).load(myDataset[position].full_icon_src).into(holder.imageview)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * Replaces the list used for item count, titles and clicks; the image URL in
         * onBindViewHolder still comes from the constructor's list.
         */
        fun setData(datas: ArrayList<UserSphereViewDataItem>) {
            this.datas = datas;
        }
    }

    /**
     * Gives each cell equal horizontal margins so that the outer edges and the gap between columns
     * all measure space, and adds space above every row but the first.
     */
    inner class EvenItemDecoration(private val space: Int, private val column: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Worked with space 30 and column 2: childWidth is 45. Column 0 gets left 30 and right
            // 15, and column 1 gets left 15 and right 30, so each edge is 30 and the middle gap is
            // 15 + 15.
            val childWidth = (space * (column + 1) / column)
            val column_index = position % column
            outRect.left = space * (column_index + 1) - childWidth * column_index
            outRect.right = childWidth * (column_index + 1) - space * (column_index + 1)
            // Positions below column are in the first row, so they get no top offset.
            if (position >= column) {
                outRect.top = space
            }
        }
    }

    /**
     * The first page load and the category fetch both start here, and the spinner has no adapter
     * until the categories return.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manager_activity)
        this.initUI()
        val recyclerView = findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view)
        val layoutManager = GridLayoutManager(this, 2)
        val adapter = MyAdapter(userSphereDatas)
        // Routes adapter actions: "del" asks for confirmation before deleting, and "jump" opens
        // the panorama page.
        adapter.setMyListener { action, panoId ->
            when (action) {
                "del"->{
                    Dialog(pano_id = panoId)
                }
                "jump"->{
                    val url = Constraint.panoUrl + panoId
                    //跳转
                    jump(url)
                }
            }
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // The column count of 2 matches the GridLayoutManager span count, as the offset arithmetic
        // needs.
        recyclerView.addItemDecoration(EvenItemDecoration(
            HomeFragment.dp2px(
                10F
            ),
            2
        ))
        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).addOnScrollListener(scrollListener)
        // Loads page 1 with an empty keyword and cateid -1.
        loadUserSphereViewDatas()

        updateType()
        findViewById<Button>(com.solvivo.sphereviewer.R.id.search_btn).setOnClickListener(searchBtnHandle)
        findViewById<EditText>(com.solvivo.sphereviewer.R.id.search_edit_text).setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // On the Done key, reruns the search with the current text and category, then
                // hides the soft keyboard.
                search()
                val inputMethodManager: InputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    textView.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
            println(actionId)
            println(KeyEvent.KEYCODE_ENTER)
            // Returns true for every editor action, so the system's default handling never runs
            // for any of them.
            true
        }
    }

    /**
     * Opens SphereWebViewActivity, passing the URL in the "url" extra.
     */
    private fun jump(url: String) {
        val intent = Intent(this,SphereWebViewActivity::class.java)
        intent.putExtra("url",url)
        Tools.jumpToOtherAcitvity(false,this, intent)
    }

    /**
     * Only type 0 sets a title and message; any other type shows just the two buttons. Confirming
     * calls del.
     */
    private fun Dialog(type: Int = 0, pano_id: Int) {
        val builder = AlertDialog.Builder(this)
        if (type == 0) {
            builder.setTitle("删除此项目？")
            builder.setMessage("将会删除此项目和包含所有内容。")
        }
        builder.setPositiveButton("删除", DialogInterface.OnClickListener { dialog, which ->
            del(pano_id)
        })
        builder.setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which ->
        })
        // Shows the dialog on the UI thread.
        runOnUiThread {
            builder.show()
        }
    }

    /**
     * Sends an HTTP DELETE for the pano with the token in the query. When the token is null or
     * empty, nothing is sent.
     */
    private fun del(pano_id: Int) {
        if(token != null && token != "") {
            val url = Constraint.serverUrl + "/api/user/panos/" + pano_id + "?token=" + token
            Fuel
                .delete(url)
                .responseObject(PanoDel.Deserializer()) { request, response, result ->
                    val (data, error) = result
                    // A missing or unparsable body leaves code null. Only code 100 counts as
                    // success, and any other outcome gives no feedback.
                    if (data?.code != null) {
                        if (data.code == 100) {
                            // 删除成功
                            runOnUiThread {
                                // search restarts from page 1 with the current filters, so the
                                // deleted item drops out and paging begins again.
                                search()
                                Toast.makeText(this, "已删除该项目。", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
        }
    }

    data class PanoDel(
        val code: Int? = null
    ) {
        class Deserializer : ResponseDeserializable<PanoDel> {
            /**
             * Parses the whole response body with Gson into PanoDel.
             */
            override fun deserialize(content: String)
                    = Gson().fromJson(content, PanoDel::class.java)
        }
    }

    /**
     * Sets up a transparent status bar laid out behind the content and styles the title bar, whose
     * back button closes the activity.
     */
    private fun initUI() {
        //透明状态栏
        if (hasKitKat() && !hasLollipop()) {
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            //清除透明状态栏和导航栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView: View = window.getDecorView()
            //设置状态栏颜色必须添加SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN属性
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            //设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(Color.TRANSPARENT)
        }
        //6.0 设置状态栏字体为黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This assignment replaces the flags set above, so on M and later only
            // LIGHT_STATUS_BAR and LAYOUT_FULLSCREEN remain.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        titleBar!!.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.BLUE)
        titleBar.setLeftImageResource(R.drawable.ic_back_icon)
        titleBar.setLeftText("返回")
        titleBar.setTitle("管理作品")
        titleBar.setDividerColor(Color.GRAY) //底部分割线

        titleBar.setLeftClickListener(View.OnClickListener { // 左边按钮的监听事件
            finish()
        })
    }

    /**
     * Follows the same steps as search(). The list is cleared and scrolled to the top before the
     * request, and page 1 then clears and notifies again.
     */
    private val searchBtnHandle = View.OnClickListener {
            userSphereDatas.clear()
            findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).scrollToPosition(0)
            val spinner = findViewById<Spinner>(com.solvivo.sphereviewer.R.id.type_spinner)
            val index = spinner.selectedItemPosition
            // A spinner position past the end of panocates, or no selection (-1) while the spinner
            // has no categories yet, falls back to the default cateid of -1.
            if(index >= 0 && index <= panocates.size - 1){
                loadUserSphereViewDatas(
                    keyword = findViewById<EditText>(com.solvivo.sphereviewer.R.id.search_edit_text).text.toString(),
                    cateid = panocates[index]
                )
            }else {
                loadUserSphereViewDatas(
                    keyword = findViewById<EditText>(com.solvivo.sphereviewer.R.id.search_edit_text).text.toString()
                )
            }
        }

    /**
     * Called by the keyboard Done action and after a successful delete.
     */
    fun search() {
        userSphereDatas.clear()
        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).scrollToPosition(0)
        val spinner = findViewById<Spinner>(com.solvivo.sphereviewer.R.id.type_spinner)
        val index = spinner.selectedItemPosition
        if(index >= 0 && index <= panocates.size - 1){
            loadUserSphereViewDatas(
                keyword = findViewById<EditText>(com.solvivo.sphereviewer.R.id.search_edit_text).text.toString(),
                cateid = panocates[index]
            )
        }else {
            loadUserSphereViewDatas(
                keyword = findViewById<EditText>(com.solvivo.sphereviewer.R.id.search_edit_text).text.toString()
            )
        }
    }

    /**
     * Rebuilds panocates and the spinner. The reset to [-1] happens at once, and the server's
     * categories are appended when the response arrives.
     */
    private fun updateType() {
        panocates.clear()
        // Index 0 pairs with the first spinner entry and holds -1, the same cateid
        // loadUserSphereViewDatas uses by default.
        panocates.add(-1)

        if(token != null && token != ""){
            val url = Constraint.serverUrl + "/api/user/panocates?token=" + token
            Fuel
                .get(url)
                .responseObject(PanoCates.Deserializer()) { request, response, result ->
                    val (data, error) = result
                    if(error == null && data != null) {
                        // Gson can leave data null when the JSON lacks it, even though the Kotlin
                        // type is non-null. With no categories the spinner gets no adapter, and
                        // searches send -1.
                        if (data.data != null && data.data.isNotEmpty()) {
                            val cateNames = ArrayList<String>()
                            cateNames.add("时间顺序")
                            for (cate in data.data) {
                                cateNames.add(cate.name)
                                // A null cate_id is stored as -1 so indexes stay aligned:
                                // categories A(5) and B(null) give names [时间顺序, A, B] and
                                // panocates [-1, 5, -1].
                                panocates.add(cate.cate_id ?: -1)
                            }
                            val spinnerAdapter = ArrayAdapter<String>(
                                this,
                                android.R.layout.simple_spinner_item,
                                cateNames
                            )
                            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            // The adapter is set on the spinner inside runOnUiThread so the view
                            // is touched on the UI thread.
                            runOnUiThread {
                                val spinner = findViewById<Spinner>(com.solvivo.sphereviewer.R.id.type_spinner)
                                spinner.adapter = spinnerAdapter
                            }
                        }
                    }
                }
        }
    }

    /**
     * page 1 starts a new query. Higher pages append to the current list.
     */
    private fun loadUserSphereViewDatas(page: Int = 1, keyword: String = "", cateid: Int = -1) {
        // Reads the token from storage through readStr rather than the token field that del and
        // updateType use.
        val token = readStr("token")
        if(token != null && token != "") {
            // Resets the list, the page counter and the remembered query, then redraws at once so
            // old items disappear before the response.
            if (page == 1) {
                userSphereDatas.clear()
                userSphereLoadPage = 1
                loadKeyword = keyword
                loadCateid = cateid
                findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).adapter?.notifyDataSetChanged()
            }
            // Requests 20 items per page, for example page 3 goes to /api/user/panos/3/20, and
            // sends cateid, token and keyword as parameters.
            Fuel
                .get(
                    Constraint.serverUrl + "/api/user/panos/" + page
                            + "/" + 20, listOf(
                        "cateid" to cateid,
                        "token" to token,
                        "keyword" to keyword
                    )
                )
                .responseObject(UserSphereView.Deserializer()) { _, _, result ->
                    canLoadMore = true
                    // canLoadMore is reset above on success and on failure alike, so scrolling can
                    // trigger the next request either way.
                    val (data, error) = result
                    // A failed page is asked for again by the next load.
                    if (error != null) userSphereLoadPage = page - 1

                    // An empty list adds nothing and skips the redraw, while the page counter
                    // stays where loadMore moved it.
                    if(error == null && data != null && data.data.list != null){
                        if(data.data.list.isNotEmpty()){
                            userSphereDatas.addAll(data.data.list)
                            runOnUiThread {
                                findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
        }
    }

    /**
     * Moves to the next page and repeats the remembered query. After page 1, the first call
     * requests page 2.
     */
    private fun loadMore() {
        userSphereLoadPage = userSphereLoadPage + 1
        loadUserSphereViewDatas(userSphereLoadPage, loadKeyword, loadCateid)
    }

    /**
     * Body of the category request. Gson fills fields by name, so data must match the JSON key.
     */
    data class PanoCates(
        val code: Int? = null,
        var data: ArrayList<Cates>,
    ) {
        class Deserializer : ResponseDeserializable<PanoCates> {
            override fun deserialize(content: String)
                    = Gson().fromJson(content, PanoCates::class.java)
        }
    }

    /**
     * One category: name is the spinner label and cate_id is the filter value. Both have defaults
     * so a missing field still parses.
     */
    data class Cates(
        var name: String = "",
        var cate_id: Int? = null

    ) {
        class Deserializer : ResponseDeserializable<Cates> {
            override fun deserialize(content: String)
                    = Gson().fromJson(content, Cates::class.java)
        }
    }
}
