/*
 * Shows one author's profile header and a paged two-column grid of that author's panoramas,
 * fetched from the server with Fuel and parsed with Gson. onCreate builds the grid, reads userID
 * from the intent and, for a non-zero id, starts loadInfo and loadDatas. The scroll listener, the
 * search button and the order toggle all lead into loadDatas, which appends each page to the datas
 * list that the adapter holds by reference. Paging state (loadPage, loadKeyword, canLoadMore) is
 * shared between the scroll listener, loadMore and the response callback, and view updates are
 * posted with runOnUiThread. Tapping a cell opens its panoview_url in SphereWebViewActivity.
 */
package com.solvivo.Activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.shehuan.niv.NiceImageView
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.Tools
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.HomeFragment

import info.hoang8f.android.segmented.SegmentedGroup

class AuthorDetailActivity : NavigationActivity() {

    private var userID: Int? = null
    var totalCounts = 0
    /**
     * Switching segments picks the sort field sent as orderby: the collection tab gives
     * "praisecount" and the work tab gives "seecount". It then restarts from page 1 with the
     * current search text.
     */
    var checkedChangeListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.work_type_collection) {
                order = "praisecount"
            } else if (checkedId == R.id.work_type_work) {
                order = "seecount"
            }
            // The list must be cleared and the adapter notified before page 1 is requested,
            // because loadDatas only appends and would otherwise put the new results after the old
            // ones.
            findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).scrollToPosition(0)
            println(order)
            datas.clear()
            findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).adapter?.notifyDataSetChanged()
            loadDatas(1, findViewById<EditText>(com.solvivo.sphereviewer.R.id.search_edit_text).text.toString(), order)
        }
    /**
     * Stays empty until the user switches segments, so the first load sends an empty orderby.
     */
    private var order: String = ""
    /**
     * Performs the same reset as the order toggle and keeps whichever order is currently selected.
     */
    private val searvhBtnhandle = View.OnClickListener {
        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).scrollToPosition(0)
        datas.clear()
        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).adapter?.notifyDataSetChanged()
        loadDatas(1, findViewById<EditText>(com.solvivo.sphereviewer.R.id.search_edit_text).text.toString(), order)
    }
    /**
     * This is the gate that stops the scroll listener from firing overlapping page requests.
     */
    private var canLoadMore = true
    /**
     * This is the last page requested. loadMore increments it, a page-1 load resets it to 1, and a
     * failed request steps it back one.
     */
    private var loadPage: Int = 1
    /**
     * This is the keyword captured by the last page-1 load. Later pages reuse it, so editing the
     * search box without pressing search does not change what scrolling loads.
     */
    private var loadKeyword = ""
    var scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // The cast holds because onCreate installs a GridLayoutManager.
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            val loadBefore = 5
            // With 20 items loaded, the threshold is 20 - 5 = 15. Once position 15 or later is
            // visible while scrolling downward (dy > 0), the next page is requested.
            if (lastVisibleItemPosition >= layoutManager.itemCount - loadBefore) {
                if (dy > 0) {
                    // canLoadMore is cleared here before the request and set back to true once
                    // a page response is parsed or fails, so only one page fetch runs at a time.
                    if (canLoadMore) {
                        canLoadMore = !canLoadMore
                        loadMore()

                    }
                }
            }
        }
    }
    /**
     * The adapter is given this same list, so additions here appear after notifyDataSetChanged.
     */
    var datas = arrayListOf<AuthorPannoDataItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.author_detail_activity)
        initUI()
        // The 2 columns here must match the column count passed to EvenItemDecoration below, or
        // the offsets would not even out.
        val layoutManager = GridLayoutManager(this, 2)
        val adapter = MyAdapter(datas)
        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).apply {
            // improve performance if you know that changes
            // in content do not change the layout size
            // of the RecyclerView
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = adapter
            addItemDecoration(
                EvenItemDecoration(
                    HomeFragment.dp2px(10f),
                    2
                )
            )
        }
        // The adapter passes the tapped item's panoview_url, and an empty url opens nothing.
        adapter.setMyListener() {
            if (it.isNotEmpty()) {
                jump(it)

            }
        }
        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).addOnScrollListener(scrollListener)
        // A missing extra yields 0, which skips both loads and leaves the header and grid
        // unfilled.
        userID = intent.getIntExtra("userID", 0)
        userID?.let {
            if (it != 0) {
                loadInfo()
                loadDatas()
            }
        }
        findViewById<Button>(com.solvivo.sphereviewer.R.id.search_button).setOnClickListener(searvhBtnhandle)
        // The default segment is checked before the listener is attached, so this initial check
        // does not trigger a second page-1 load.
        findViewById<SegmentedGroup>(com.solvivo.sphereviewer.R.id.work_type_segmented)
            .findViewById<RadioButton>(R.id.work_type_work).isChecked = true
        findViewById<SegmentedGroup>(com.solvivo.sphereviewer.R.id.work_type_segmented)
            .setOnCheckedChangeListener(checkedChangeListener)

    }

    private fun jump(url: String) {
        val intent = Intent(this, SphereWebViewActivity::class.java)
        intent.putExtra("url", url)
        Tools.jumpToOtherAcitvity(false, this, intent)
    }

    private fun initUI() {
        // On KitKat only, the status bar is made translucent. On Lollipop and later, the layout
        // extends under a transparent status bar. On M and later, systemUiVisibility is then
        // overwritten with a light status bar plus fullscreen layout, which drops the
        // LAYOUT_STABLE flag set just above.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        val titleBar: TitleBar = findViewById(R.id.titlebar)
        // An eight-digit color string is read as AARRGGBB, so the leading 00 alpha makes the bar
        // fully transparent. The divider color below works the same way.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        //设置返回键上的文字颜色
        titleBar.setLeftTextColor(Color.WHITE)

        //设置Titlabar标题的颜色
        titleBar.setTitleColor(Color.BLACK)

        //设置最右边的文字颜色
        titleBar.setActionTextColor(Color.BLUE)

        titleBar.setLeftImageResource(R.drawable.ic_back_icon)
        titleBar.setLeftText("推荐作者")
        titleBar.setTitle("作者详情")
        titleBar.setDividerColor(Color.parseColor("#00fafafa"))
        titleBar.setLeftClickListener(View.OnClickListener { v ->
            this.finish()
        })
    }

    override fun onDestroy() {
        // A synthetic ACTION_CANCEL is sent so that any touch or scroll gesture still in progress
        // on the grid is ended before the activity is torn down.
        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).dispatchTouchEvent(
            MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL,
                0f,
                0f,
                0
            )
        )
        super.onDestroy()
    }

    /**
     * This adapter binds AuthorPannoDataItem entries into grid cells and reports taps through a
     * single listener lambda.
     */
    inner class MyAdapter(private val myDataset: ArrayList<AuthorPannoDataItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView = view.findViewById(R.id.title)
            var textViewleft: TextView = view.findViewById(R.id.read)
            var textViewRight: TextView = view.findViewById(R.id.praise)
            var imageview: ImageView = view.findViewById(R.id.imageView)

        }
        private var itemCount = 0

        var listener: ((String) -> Unit)? = null

        /**
         * The init block replaces this list with the activity's list, so the adapter and the
         * activity share one list object.
         */
        var datas: ArrayList<AuthorPannoDataItem> = ArrayList()

        fun setMyListener(listener: (String) -> Unit) {

            this.listener = listener

        }

        /**
         * Only stores the server total; the displayed count comes from getItemCount.
         */
        fun itemCountsOfSetion(count: Int) {
            itemCount = count
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view
            val adapterLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.user_fragment_recycleview_cell, parent, false)

            return MyViewHolder(adapterLayout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // A position beyond the loaded items is left unbound.
            if (position > datas.size - 1) {
                return
            }
            holder.textview.text = datas[position].pano_name
            holder.textViewleft.text = "阅读：" + datas[position].seecount
            holder.textViewRight.text = "赞：" + datas[position].praisecount
            var srcString: String? = datas[position].icon_src
            // Backslashes are turned into forward slashes before loading, so "a\b.jpg" becomes
            // "a/b.jpg".
            srcString = srcString?.replace("\\", "/")

            Glide.with(this@AuthorDetailActivity)
                .load(srcString)
                .into(holder.imageview)
            // The listener is re-set on every bind, so a recycled holder reports the item now
            // bound at this position.
            holder.imageview.setOnClickListener {
                listener?.invoke(datas[position].panoview_url)
            }
        }


        /**
         * The count is the number of loaded items, not the server's total set through
         * itemCountsOfSetion, so the grid holds no positions whose data has not arrived yet.
         */
        override fun getItemCount() = datas.size
        init {
            datas = myDataset
        }
    }

    /**
     * Advances the page before asking for it. For example, loadPage 2 becomes 3 and page 3 is
     * requested; if that fails, loadDatas sets loadPage back to 2, so the next scroll asks for
     * page 3 again.
     */
    private fun loadMore() {
        loadPage++
        loadDatas(loadPage, loadKeyword, order)
    }

    /**
     * This is the response wrapper for getauthor. Its Deserializer hands the raw body to Gson for
     * Fuel's responseObject.
     */
    data class AuthorInfo(
        val code: String = "",
        val msg: String = "",
        var data: AuthorInfoData,

    ) {
        class Deserializer : ResponseDeserializable<AuthorInfo> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorInfo::class.java)
        }
    }

    /**
     * Holds the author fields that loadInfo shows in the header.
     */
    data class AuthorInfoData(
        var nickname: String = "",
        var panonum: Int = 0,
        var seecount: Int = 0,
        var avatar: String = "",

        var praisecount: Int = 0,

    ) {
        class Deserializer : ResponseDeserializable<AuthorInfoData> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorInfoData::class.java)
        }
    }

    /**
     * Requests the author by user_id. Any error is dropped silently, and on success the name,
     * stats line and avatar are filled on the UI thread.
     */
    private fun loadInfo() {
        val parameters = listOf("user_id" to userID)

        Fuel.get(Constraint.serverUrl + "/api/front/getauthor", parameters).responseObject(AuthorInfo.Deserializer()) { request, response, result ->
            val (info, err) = result
            if (err != null) {
                return@responseObject
            }
            info?.let {
                this.runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<TextView>(com.solvivo.sphereviewer.R.id.user_name_textview).text = it.data.nickname
                        // For panonum 3, seecount 120 and praisecount 7, the text reads "作品数:3 ｜
                        // 浏览数:120 | 点赞数:7".
                        findViewById<TextView>(com.solvivo.sphereviewer.R.id.user_infos_textview).text = "作品数:" + it.data.panonum+" ｜ 浏览数:" + it.data.seecount + " | 点赞数:" + it.data.praisecount
                        Glide.with(this@AuthorDetailActivity).load(it.data.avatar).into(findViewById<NiceImageView>(com.solvivo.sphereviewer.R.id.user_head_imageview))
                    }
                })
            }
        }
    }

    /**
     * This is the response wrapper for searchpano. Its data holds one page plus the server total.
     */
    data class AuthorPanno(
        val code: String = "",
        val msg: String = "",
        var data: AuthorPannoData,

    ) {
        class Deserializer : ResponseDeserializable<AuthorPanno> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorPanno::class.java)
        }
    }

    /**
     * count is the server's total number of matches, kept in totalCounts. list is just the current
     * page and may be null when the page is empty.
     */
    data class AuthorPannoData(
        var count: Int = 0,
        var list: ArrayList<AuthorPannoDataItem>? = null,

        ) {
        class Deserializer : ResponseDeserializable<AuthorPannoData> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorPannoData::class.java)
        }
    }

    /**
     * Describes one grid cell, and panoview_url is what a tap opens.
     */
    data class AuthorPannoDataItem(
        var icon_src: String = "",
        var pano_name: String = "",
        var seecount: Int = 0,
        var praisecount: Int = 0,
        var panoview_url: String = "",
        var pano_id: Int? = null,

        ) {
        class Deserializer : ResponseDeserializable<AuthorPannoDataItem> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorPannoDataItem::class.java)
        }
    }

    /**
     * Posts one page of 20 as form parameters. Only page 1 resets the paging state, so page 3 with
     * keyword "sea" sends pageIndex=3, pageSize=20 and keyword=sea, but keeps the stored
     * loadKeyword unchanged.
     */
    private fun loadDatas(page: Int = 1, keyword: String = "", orderby: String = "") {
        if (page == 1) { loadPage = 1; loadKeyword = keyword }
        val parameters = listOf("pageIndex" to page, "pageSize" to 20, "user_id" to userID, "keyword" to keyword, "orderby" to orderby)
        Fuel.post(Constraint.serverUrl + "/api/frontpano/searchpano", parameters).responseObject(AuthorPanno.Deserializer()) { request, response, result ->
            val (info, err) = result
            if (err != null) {
                // A failed page is asked for again by the next load, and loading reopens.
                loadPage = page - 1
                canLoadMore = true
                return@responseObject
            }
            info?.let {
                totalCounts = it.data.count
                if (it.data.list != null) {
                    // The page is appended; page-1 reloads rely on the caller having cleared the
                    // list first.
                    datas.addAll(it.data.list!!)
                }
                // allow the next page to be requested once this one has arrived
                canLoadMore = true
                this.runOnUiThread(object : Runnable {
                    override fun run() {
                        // The grid is made visible and redrawn only after a page has arrived.
                        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).visibility = View.VISIBLE
                        (findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).adapter as MyAdapter).itemCountsOfSetion(totalCounts)
                        findViewById<RecyclerView>(com.solvivo.sphereviewer.R.id.recycle_view).adapter?.notifyDataSetChanged()
                    }
                })

            }
        }
    }

    /*等分宽度的间隔类*/
    inner class EvenItemDecoration
            (private val space: Int, // 如5dp
             private val column: Int // 如5，所有Item为等宽，利用此变量来记录拥有的列
    ) : RecyclerView.ItemDecoration() {
        // Splits the spacing so every column gets the same total horizontal offset, keeping the
        // cells equal in width.
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view) // 该view在adapter中的位置

            // With space 10 and column 2, share = 3*10/2 = 15. Column 0 gets left 10 and right 5;
            // column 1 gets left 20-15 = 5 and right 30-20 = 10. That gives outer edges of 10 and
            // a 5+5 gap. Integer division floors share, so with space 5 it is 7 and the split is
            // slightly uneven.
            val share = (column + 1) * space / column
            val columnIndex = position % column
            outRect.left = space * (columnIndex + 1) - columnIndex * share
            outRect.right = share * (columnIndex + 1) - (columnIndex + 1) * space
            // Rows after the first get a top gap of space; the first row sits flush against the
            // top.
            if (position >= column) {
                outRect.top = space // 只要不是第一行，都设置一个outRect.top即可
            }
        }
    }

}
