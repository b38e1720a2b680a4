/*
 * Shows two horizontal rows of panoramas, each filled from its own GET endpoint at start, and a
 * two-column grid of keyword search results fetched page by page with a POST. Each Fuel reply is
 * parsed by Gson into the nested data classes, appended to an ArrayList that is shared by
 * reference with its adapter, and the adapter is then notified. The search button starts page 1,
 * and the scroll listener asks for later pages through loadMore; loadPage, loadKeyword and the
 * canLoadMore gate hold that state between calls. Tapping any image passes that item's
 * panoview_url to jump, which opens SphereWebViewActivity.
 */
package com.solvivo.Activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.solvivo.R
import com.solvivo.Tools
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.HomeFragment
import kotlinx.android.synthetic.main.search_activity.*

class SearchActivity : NavigationActivity() {

    // Server's total match count from the latest search reply. It is set before the
    // empty-first-page check and is then handed to MyAdapter3.itemCountsofSetion.
    var searchItemsCounts = 0
    // Runs when the search button is tapped. It empties the grid and scrolls to the top before
    // asking for page 1, so rows from the previous keyword are gone while the new request is
    // pending.
    private val searchHandle = object : View.OnClickListener {
        override fun onClick(view: View?) {

            searchDatas.clear()
            search_recycle_view.adapter?.notifyDataSetChanged()
            search_recycle_view.scrollToPosition(0)

            // The keyword is read from the field only here. loadSearchDatas stores it in
            // loadKeyword, so later pages reuse it.
            this@SearchActivity.loadSearchDatas(1, search_edit_text.text.toString())

        }
    }


    // Last page requested. A page-1 search resets it to 1, and each loadMore call adds one to it.
    private var loadPage = 1
    private var loadKeyword = ""
    // Gate that stops the scroll listener from sending a second page request while one is pending.
    // The listener clears it, and the search reply handler sets it back to true.
    var canLoadMore = true

    // 上一次点击搜索接口返回的数据
    var searchDatas = ArrayList<SearchPannoDataItem>()

    // Asks for the next page when the user drags down and the last visible row is within five of
    // the end. Example: with 20 loaded rows, the request fires once findLastVisibleItemPosition
    // reaches 15. The cast relies on the GridLayoutManager that initRecycleView gives the grid.
    var scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                //dy>0表示向下滑动
                val layoutManager: GridLayoutManager =
                    recyclerView.layoutManager as GridLayoutManager
                val lastVisibleItem: Int =
                    layoutManager.findLastVisibleItemPosition() //获取最后一个可见view的位置
                val totalItemCount: Int = layoutManager.getItemCount() //获取总个数
                if (lastVisibleItem >= totalItemCount - 5) {
                    // dy is positive when later rows come into view. A layout pass with dy 0 does
                    // not trigger a load.
                    if (dy > 0) {
                        if (canLoadMore) {
                            // Flipping the gate to false before calling loadMore makes later
                            // scroll events do nothing until a reply arrives.
                            canLoadMore = !canLoadMore
                            loadMore()
                        }
                    }
                }
            }
        }

    // These same list instances are passed to MyAdapter1 and MyAdapter2, so clearing and filling
    // them in the loaders changes what the rows show.
    private var pickDatas = ArrayList<SimplePannoDataDataItem>()
    private var recommendDatas = ArrayList<SimplePannoDataDataItem>()
    // setContentView must come first because the synthetic view properties used by initUI and
    // initRecycleView look their views up in that layout. The row requests start only after their
    // adapters exist, so the callbacks have adapters to notify.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)

        // init UI
        initUI()

        // init recycle view
        initRecycleView()

        // request data in this task
        loadPickDatas()
        loadRecommendDatas()

        cancel_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })


    }

    // Puts the url into the "url" extra of an intent for SphereWebViewActivity and hands it to
    // Tools.jumpToOtherAcitvity with false as the first argument.
    fun jump (url:String){
        val intent = Intent(this,SphereWebViewActivity::class.java)
        intent.putExtra("url",url);
        Tools.jumpToOtherAcitvity(false, this, intent);
    }

    // Sets up three lists: two horizontal rows backed by pickDatas and recommendDatas, and a grid
    // backed by searchDatas. Each click listener receives the tapped position and reads the URL
    // from the list that its adapter holds.
    private fun initRecycleView() {

        val view_adapter = MyAdapter1(pickDatas)
        val context = this
        val linearLayoutManager = ScrollSpeedLinearLayoutManger(context)
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        recycle_view_1.setHasFixedSize(true);
        recycle_view_1.setLayoutManager(linearLayoutManager)
        recycle_view_1.setAdapter(view_adapter)
        recycle_view_1.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f), 2));

        // The position comes from the adapter's image click. Indexing pickDatas works because the
        // adapter reads this same list.
        view_adapter.setMyListener {
            // 跳转到播放器界面

            val url = pickDatas[it].panoview_url
            jump(url)

        }

        // second recycle view
        val view_adapter_2 = MyAdapter2(recommendDatas)
        val linearLayoutManager_2 = ScrollSpeedLinearLayoutManger(context)
        linearLayoutManager_2.setOrientation(LinearLayoutManager.HORIZONTAL)
        recycle_view_2.setHasFixedSize(true);
        recycle_view_2.setLayoutManager(linearLayoutManager_2)
        recycle_view_2.setAdapter(view_adapter_2)
        recycle_view_2.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(5f), 2));


        view_adapter_2.setMyListener {
            // 跳转到播放器界面
            val url = recommendDatas[it].panoview_url
            jump(url)

        }

        // Two spans with the default span size of one place two items per row. EvenItemDecoration2
        // is given the same column count, 2, to compute its offsets.
        val gridLayoutManager = GridLayoutManager(context,2);
        val vedioAdapter = MyAdapter3(searchDatas)
        search_recycle_view.setHasFixedSize(true);
        search_recycle_view.setLayoutManager(gridLayoutManager)
        search_recycle_view.setAdapter(vedioAdapter)
        search_recycle_view.addItemDecoration(EvenItemDecoration2(HomeFragment.dp2px(5f),2));

        vedioAdapter.setMyListener { // position
            val url = searchDatas[it].panoview_url
            // 跳转到播放器界面
            jump(url)

        }

        // These are registered after the grid has its layout manager, because the scroll listener
        // casts that manager.
        search_recycle_view.addOnScrollListener(scrollListener)

        search_button.setOnClickListener(searchHandle)

    }

    // The page number is advanced before the request, so the first loadMore after a search asks
    // for page 2, with that search's keyword even if the field has been edited since.
    private fun loadMore() {
        // load more data
        loadPage += 1
        // 出发网络访问 搜索
        loadSearchDatas(loadPage, loadKeyword)
    }

    // Posts pageIndex, a pageSize of 20 and the keyword as parameters, then appends the reply's
    // list to searchDatas. Page 1 starts a new search: it clears the results, sets loadPage to 1
    // and keeps the keyword for loadMore. Later pages only append.
    private fun loadSearchDatas(page:Int = 1, keyword: String = "") {
        // 先清空数组的内容
        if (page == 1) {
            searchDatas.clear()
            loadPage = 1
            loadKeyword = keyword
        }

        val parameters = listOf(
            "pageIndex" to page,
            "pageSize" to 20,
            "keyword" to keyword
            )
        // Fuel parses the body with SearchPanno.Deserializer. The Result destructures into the
        // parsed value and the error, and one of the two is null.
        Fuel.post(Constraint.serverUrl + "/api/frontpano/searchpano",parameters).responseObject(SearchPanno.Deserializer()) { request, response, result ->

            val (data, err) = result
            // Set on every reply, successful or failed, so the scroll listener can ask again.
            canLoadMore = true

            if (err == null) {
                if (data?.data != null) {
                    // 计算最大条数 第一页为空情况处理...

                    searchItemsCounts = data.data.count

                    // 如果第一页就为0,那么不刷新recycelview
                    if (page == 1) {
                        // An empty first page hides the grid and returns before any notify. The
                        // search button has already cleared the list and redrawn the grid by then.
                        if (searchItemsCounts == 0) {
                            search_recycle_view.visibility = View.INVISIBLE
                            return@responseObject
                        }
                    }

                    // 处理数据
                    if (data.data.list != null) {
                        // When the reply carries no list, only the count is stored, and the grid
                        // is redrawn with its rows unchanged.
                        searchDatas.addAll(data.data.list!!) // 数据向searchDatas这个数组添加数据
                    }
                    // 刷新RecyceView 显示数据
                    runOnUiThread {
                        // 更新recycler view
                        (search_recycle_view.adapter as SearchActivity.MyAdapter3).let {
                            // Stores the server total in the adapter. getItemCount still counts
                            // only the loaded rows.
                            it.itemCountsofSetion(searchItemsCounts)
                            it.notifyDataSetChanged()
                        }

                        // 显示recycelr view
                        search_recycle_view.visibility = View.VISIBLE
                    }

                }

            }

        }
    }

    // On KitKat only, this makes the status bar translucent. On Lollipop and later, the window
    // draws its own transparent status bar and lays content out beneath it.
    private fun initUI() {

        if (hasKitKat() && !hasLollipop()) {
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        } else if (hasLollipop()) {
            //清除透明的flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //设置清除flag
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //添加flag
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置为透明颜色
            window.setStatusBarColor(Color.TRANSPARENT);

        }

        // On Marshmallow and later, this call replaces the visibility flags with dark status-bar
        // icons plus fullscreen layout, so the LAYOUT_STABLE flag set above is not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val changeUi = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            val changeUi2 = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.getDecorView().setSystemUiVisibility(changeUi or changeUi2)
        }

    }

    // Fetches the picked row with a GET, appends the parsed list to pickDatas and refreshes
    // recycle_view_1. Clearing first means each run starts from an empty row.
    private fun loadPickDatas() {
        pickDatas.clear()

        // component2 is the error and component1 the parsed value. Items are added only when the
        // request succeeded and parsed to a reply with data.
        Fuel.get(Constraint.serverUrl + "/api/frontsite/indexpanos").responseObject(SimplePannoData.Deserializer()) { request, response, result ->

            if (result.component2() == null) {
                if (result.component1()?.data != null) {
                    // data (是否为空)
                    pickDatas.addAll(result.component1()!!.data)
                    // 更新recycelview
                    recycle_view_1.adapter?.notifyDataSetChanged()
                }
            }

        }
    }

    // Same flow as loadPickDatas for the recommendations endpoint, filling recommendDatas and
    // recycle_view_2. The Result is destructured here instead of calling its component methods.
    private fun loadRecommendDatas() {
        recommendDatas.clear()

        Fuel.get(Constraint.serverUrl + "/api/frontsite/recommendpanos").responseObject(SimplePannoData.Deserializer()) { request, response, result ->

            val (data, error) = result
            if (error == null) {
                if (data?.data != null) {
                    // data (是否为空)
                    recommendDatas.addAll(data.data)
                    // 更新recycelview
                    recycle_view_2.adapter?.notifyDataSetChanged()
                }
            }

        }
    }

    // Binds SimplePannoDataDataItem entries into search_view_recycle_view_cell views: the title,
    // up to two tags, and an icon loaded with Glide. Tapping the image calls the listener with the
    // bound position.
    inner class MyAdapter1(private val myDataset: ArrayList<SimplePannoDataDataItem>) : RecyclerView.Adapter<MyAdapter1.MyViewHolder>() {

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview = view.findViewById<TextView>(R.id.title)
            var tag_1 = view.findViewById<TextView>(R.id.tag_1)
            var tag_2 = view.findViewById<TextView>(R.id.tag_2)
            var imageview = view.findViewById<ImageView>(R.id.imageView)
        }

        /**
         * getItemCount and onBindViewHolder both read this list. It starts as the constructor list
         * and can be swapped with setData.
         */
        var datas: ArrayList<SimplePannoDataDataItem> = ArrayList()
        private var itemCount: Int = 0
        private var listener: ((Int) -> Unit)? = null

        init {
            datas = myDataset
        }

        fun getListener(): ((Int) -> Unit)? {
            return listener
        }

        fun setListener(listener: ((Int) -> Unit)?) {
            this.listener = listener
        }

        /**
         * Non-null form used by initRecycleView. setListener also accepts null, which removes the
         * listener.
         */
        fun setMyListener(listener: ((Int) -> Unit)) {
            this.listener = listener
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view

            val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.search_view_recycle_view_cell, parent, false)

            return MyViewHolder(adapterLayout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // With an empty list the guard becomes position > -1, so every position returns before
            // indexing.
            if (position > datas.size - 1) {
                return
            }
            holder.textview.text = datas[position].pano_name;


            print(datas[position].pano_name)

            // Backslashes in icon_src become forward slashes before Glide loads the image, so
            // "a\b.jpg" becomes "a/b.jpg".
            val url_src = datas[position].icon_src?.replace("\\", "/")
            println(datas[position].icon_src)


            Glide.with(this@SearchActivity).load(url_src).into(holder.imageview)
            holder.imageview.setBackgroundColor(Color.DKGRAY)

            // prepare tags
            holder.tag_1.visibility = View.VISIBLE
            // Both tags are made visible first because a recycled holder may still be INVISIBLE
            // from an earlier bind.
            holder.tag_2.visibility = View.VISIBLE
            // tag_id is split on commas: "x,y,z" shows x and y, and "x" shows x and hides tag_2.
            // An empty tag_id splits into one empty string, so it takes the one-tag branch with a
            // blank tag_1.
            val tag_array = datas[position].tag_id.split(",")
            if (tag_array.count() >= 2) {
                holder.tag_1.text = tag_array[0]
                holder.tag_2.text = tag_array[1]
            } else if (tag_array.count() == 1) {
                holder.tag_1.text = tag_array[0]
                holder.tag_2.visibility = View.INVISIBLE
            } else if (tag_array.count() == 0) {
                holder.tag_1.visibility = View.INVISIBLE
                holder.tag_2.visibility = View.INVISIBLE
            }

            // The click listener captures the position at bind time. notifyDataSetChanged rebinds
            // the rows, so the value follows the list.
            holder.imageview.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.invoke(position)
                }
            })
        }

        override fun getItemCount(): Int {

            return datas.size
        }

        fun setData(datas: ArrayList<SimplePannoDataDataItem>){
            this.datas = datas
        }
    }

    // Same binding, tag rule and click flow as MyAdapter1, with the same cell layout, used for the
    // recommendations row over recommendDatas.
    inner class MyAdapter2(private val myDataset: ArrayList<SimplePannoDataDataItem>) : RecyclerView.Adapter<MyAdapter2.MyViewHolder>() {

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview = view.findViewById<TextView>(R.id.title)
            var tag_1 = view.findViewById<TextView>(R.id.tag_1)
            var tag_2 = view.findViewById<TextView>(R.id.tag_2)
            var imageview = view.findViewById<ImageView>(R.id.imageView)
        }

        var datas: ArrayList<SimplePannoDataDataItem> = ArrayList()
        private var itemCount: Int = 0
        private var listener: ((Int) -> Unit)? = null

        init {
            datas = myDataset
        }

        fun getListener(): ((Int) -> Unit)? {
            return listener
        }

        fun setListener(listener: ((Int) -> Unit)?) {
            this.listener = listener
        }

        fun setMyListener(listener: ((Int) -> Unit)) {
            this.listener = listener
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view

            val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.search_view_recycle_view_cell, parent, false)

            return MyViewHolder(adapterLayout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            if (position > datas.size - 1) {
                return
            }
            holder.textview.text = datas[position].pano_name;

            print(datas[position].pano_name)

            val url_src = datas[position].icon_src?.replace("\\", "/")
            println(datas[position].icon_src)


            Glide.with(this@SearchActivity).load(url_src).into(holder.imageview)
            holder.imageview.setBackgroundColor(Color.DKGRAY)

            // prepare tags
            holder.tag_1.visibility = View.VISIBLE
            holder.tag_2.visibility = View.VISIBLE
            // Same comma split as in MyAdapter1: at most the first two tags are shown, and a
            // single tag hides tag_2.
            val tag_array = datas[position].tag_id.split(",")
            if (tag_array.count() >= 2) {
                holder.tag_1.text = tag_array[0]
                holder.tag_2.text = tag_array[1]
            } else if (tag_array.count() == 1) {
                holder.tag_1.text = tag_array[0]
                holder.tag_2.visibility = View.INVISIBLE
            } else if (tag_array.count() == 0) {
                holder.tag_1.visibility = View.INVISIBLE
                holder.tag_2.visibility = View.INVISIBLE
            }

            holder.imageview.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.invoke(position)
                }
            })
        }

        override fun getItemCount(): Int {

            return datas.size
        }

        fun setData(datas: ArrayList<SimplePannoDataDataItem>){
            this.datas = datas
        }
    }

    // Binds search results into user_fragment_recycleview_cell views: the title, view count, like
    // count and icon. Tapping the image reports the position, and initRecycleView uses it to index
    // searchDatas.
    inner class MyAdapter3(private val myDataset: ArrayList<SearchPannoDataItem>) : RecyclerView.Adapter<MyAdapter3.MyViewHolder>() {

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview = view.findViewById<TextView>(R.id.title)
            var textViewleft = view.findViewById<TextView>(R.id.read)
            var textViewRight = view.findViewById<TextView>(R.id.praise)
            var imageview = view.findViewById<ImageView>(R.id.imageView)
        }

        var datas: ArrayList<SearchPannoDataItem> = ArrayList()
        /**
         * Server total set by itemCountsofSetion after each search reply.
         */
        var itemCounts = 0
        private var listener: ((Int) -> Unit)? = null

        init {
            datas = myDataset
        }

        fun getListener(): ((Int) -> Unit)? {
            return listener
        }

        fun setListener(listener: ((Int) -> Unit)?) {
            this.listener = listener
        }

        fun setMyListener(listener: ((Int) -> Unit)) {
            this.listener = listener
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view

            val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.user_fragment_recycleview_cell, parent, false)

            return MyViewHolder(adapterLayout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // This guard leaves unbound any row past the loaded data.
            if (position > datas.size - 1) {
                return
            }
            holder.textview.text = datas[position].pano_name;
            // Each label is joined to its count after the number is turned into text.
            holder.textViewleft.text = "阅读：" + datas[position].seecount.toString()
            holder.textViewRight.text = "赞：" + datas[position].praisecount.toString()

            Glide.with(this@SearchActivity).load(myDataset[position].icon_src).into(holder.imageview)


            holder.imageview.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.invoke(position)
                }
            })
        }

        override fun getItemCount(): Int {

            // Only the loaded rows are counted, not the server's total from itemCountsofSetion, so
            // the grid ends at the last loaded row and loading more starts near it.
            return datas.size
        }

        fun setData(datas: ArrayList<SearchPannoDataItem>){
            this.datas = datas
        }

        fun itemCountsofSetion(count: Int){
            this.itemCounts = count
        }
    }

    // Gson target for both row endpoints: code, msg and the list of items in data.
    data class SimplePannoData(
        val code: String = "",
        val msg: String = "",
        var data: ArrayList<SimplePannoDataDataItem>
    ) {
        /**
         * Fuel's responseObject passes the body text here, and a new Gson instance parses it on
         * every call.
         */
        class Deserializer : ResponseDeserializable<SimplePannoData> {
            override fun deserialize(content: String): SimplePannoData? {
                return Gson().fromJson(content, SimplePannoData::class.java)
            }
        }
    }

    // 这个结构体已复用 相当于MODEL 数据
    data class SimplePannoDataDataItem(
        var pano_name: String = "",
        var tag_id: String = "",
        var icon_src: String = "",
        var panoview_url : String = ""
    ) {
        class Deserializer : ResponseDeserializable<SimplePannoDataDataItem> {
            override fun deserialize(content: String): SimplePannoDataDataItem? {
                return Gson().fromJson(content, SimplePannoDataDataItem::class.java)
            }
        }
    }

    // 条数接口的返回数据
    data class SearchPanno (
        val code: String = "",
        val msg: String = "",
        var data: SearchPannoData
    ) {
        /**
         * The search reply holds code, msg and a data object with count and list. This
         * Deserializer is the one loadSearchDatas passes to Fuel.
         */
        class Deserializer : ResponseDeserializable<SearchPanno> {
            override fun deserialize(content: String): SearchPanno? {
                return Gson().fromJson(content, SearchPanno::class.java)
            }
        }
    }
    // count is the server's total number of matches, and list is one page of at most pageSize
    // items. list may be null, so it is checked before being added.
    data class SearchPannoData(
        val count: Int = 0,
        val list: ArrayList<SearchPannoDataItem>? = null
    ) {
        class Deserializer : ResponseDeserializable<SearchPannoData> {
            override fun deserialize(content: String): SearchPannoData? {
                return Gson().fromJson(content, SearchPannoData::class.java)
            }
        }
    }
    // Fields read by MyAdapter3 (name, view count, icon, like count), plus panoview_url, which the
    // grid's click handler passes to jump.
    data class SearchPannoDataItem(
        var pano_name: String = "",
        var seecount : Int = 0,
        var icon_src : String = "",
        var praisecount : Int = 0,
        var panoview_url : String = ""
    ) {
        class Deserializer : ResponseDeserializable<SearchPannoDataItem> {
            override fun deserialize(content: String): SearchPannoDataItem? {
                return Gson().fromJson(content, SearchPannoDataItem::class.java)
            }
        }
    }

    // LinearLayoutManager whose smoothScrollToPosition runs the base version and then starts a
    // CenterSmoothScroller toward the same position. Both rows use it.
    inner class ScrollSpeedLinearLayoutManger(private var context: Context) :
        LinearLayoutManager(context) {
        private var _contxt: Context? = null
        override fun smoothScrollToPosition(
            recyclerView: RecyclerView?,
            state: RecyclerView.State?,
            position: Int
        ) {
            super.smoothScrollToPosition(recyclerView, state, position)
            val centerSmoothScroller =
                CenterSmoothScroller(recyclerView!!.context)
            centerSmoothScroller.targetPosition = position
            startSmoothScroll(centerSmoothScroller)
        }

        // scrolls the target item to the center of the list
        inner class CenterSmoothScroller(context: Context) :
            LinearSmoothScroller(context) {
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // Returns how far the view must move so its center meets the box center. Example:
                // a box of 0..1000 and a view of 100..300 give 0+500-(100+100)=300, moving the
                // view center from 200 to 500. snapPreference is not used, and integer halves
                // round toward zero.
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }

        init {
            _contxt = context
        }
    }


    // Gives every item 10 pixels on its left and right, so neighbours in a row end up 20 pixels
    // apart.
    inner class EvenItemDecoration(private val space: Int, private val column: Int) :
        RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.left = 10
            outRect.right = 10
        }
    }

    // Splits the spacing so both columns get the same width. Example with a space of 10 and two
    // columns: totalSpace is 15, column 0 gets left 10 and right 5, and column 1 gets left 5 and
    // right 10, so the outer edges and the middle gap are all 10. Every row after the first also
    // gets a top offset equal to space.
    inner class EvenItemDecoration2(private val space: Int,private val column: Int): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemposition = parent.getChildAdapterPosition(view)

            // Integer arithmetic rounds this down. With a space of 15, totalSpace is 45/2=22:
            // column 0 gets left 15 and right 7, and column 1 gets left 8 and right 14.
            val totalSpace = space * (column + 1)/column
            val  columnIndex = itemposition%column
            val columnNumber = columnIndex+1
            outRect.left = space*columnNumber - columnIndex*totalSpace
            outRect.right = totalSpace*columnNumber-space*columnNumber
            if(itemposition>=column) {
                outRect.top=space
            }

        }}

}
