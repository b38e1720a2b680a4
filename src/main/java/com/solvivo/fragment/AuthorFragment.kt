/*
 * Shows a two-column grid of authors that is fetched from the server 20 at a time, filtered by the
 * search box, and extended as the user scrolls. onCreateView builds the grid around the shared
 * authorDatas list and requests page 1. The scroll listener, loadMore and loadDatas pass the page
 * number along, and the canLoadMore flag keeps one page request running at a time. The search
 * button clears the list and starts again from page 1. Tapping an author's avatar opens
 * AuthorDetailActivity with that author's user_id.
 */
package com.solvivo.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.solvivo.Activity.AuthorDetailActivity
import com.solvivo.Author
import com.solvivo.AuthorItem
import com.solvivo.R
import com.solvivo.TitleBar
import com.solvivo.Tools

class AuthorFragment: BaseFragmet() {
    lateinit var recyclerView: RecyclerView


    lateinit var _view: View

    /**
     * The adapter is built around this same list object, so the grid shows whatever loadDatas and
     * the search handler put into it once the adapter is notified.
     */
    var authorDatas: ArrayList<AuthorItem> = arrayListOf()

    lateinit var nocontent: TextView
    private lateinit var searchEditText: EditText

    var canLoadMore: Boolean = true;

    /**
     * Last page number requested; loadMore asks for the one after it, and a failed response steps
     * it back.
     */
    private var loadPage = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _view = inflater.inflate(R.layout.author_fragment, container, false)

        val titleBar = _view.findViewById<TitleBar>(R.id.titlebar)
        // The colour string is #AARRGGBB, and its alpha byte 00 makes the title bar background
        // fully transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitle("作者推荐")
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.WHITE)

        searchEditText = _view.findViewById(R.id.search_edit_text)

        nocontent = _view.findViewById(R.id.nocontent)


        val gridLayoutManager = GridLayoutManager(getContext(), 2)
        // The adapter holds authorDatas itself, not a copy, which is why loadDatas only needs
        // addAll plus notifyDataSetChanged.
        val mAdapter = MyAdapter(authorDatas)

        val rv = _view.findViewById<RecyclerView>(R.id.recycle_view)
        rv.setHasFixedSize(true);
        rv.layoutManager = gridLayoutManager
        rv.adapter = mAdapter;

        // Passes a 10 dp gap for two columns; the column count must match the GridLayoutManager
        // span above.
        val spaceitemdec = EvenItemDecoration(HomeFragment.dp2px(10F), 2)
        rv.addItemDecoration(spaceitemdec)
        recyclerView = rv;
        recyclerView.addOnScrollListener (scrollListener);

        // The lambda receives the user_id of the tapped author, which the adapter supplies from
        // its click handler.
        mAdapter.setMyListener {
            var intent = Intent(getContext(),AuthorDetailActivity::class.java);
            intent.putExtra("userID",it);
            Tools.jumpToOtherAcitvity(false,activity!!,intent);
        }


        // The first load runs with the default page 1, which also resets loadPage.
        loadDatas();


        return _view;

    }

    /**
     * Called only from the scroll listener, after it has cleared canLoadMore.
     */
    private fun loadMore(){
        loadPage = loadPage + 1;
        loadDatas(loadPage);
    }

    /**
     * Page 1 starts a fresh list, as on first display or a new search; a higher page appends to
     * the rows already shown.
     */
    private fun loadDatas(page:Int = 1) {

        if (page == 1) {
            authorDatas.clear()
            loadPage = 1
        }
        // Both branches produce the box's current text, so an empty box sends an empty keyword.
        var searchStr: String
        if (searchEditText.text.toString().length == 0) {
            searchStr = ""
        } else {
            searchStr = searchEditText.text.toString();
            println(searchStr)
        }
        // With pageSize 20, page 3 asks for authors 41 to 60 that match the keyword.
        val requestParameters =
            listOf("pageIndex" to page, "pageSize" to 20, "keyword" to searchStr)


        Fuel.get(Constraint.serverUrl + "/api/front/getauthorlist",requestParameters
        )

            .responseObject(Author.Deserializer()) { req, rsp, result ->

                canLoadMore = true


                // Deserialization or network failures arrive as error, and they send control to
                // the else branch.
                val (author, error) = result;
                if (error == null && author != null) {
                    // An empty page, or an error reply without data, returns before the list or
                    // its visibility are changed; an empty first page shows nocontent.
                    if (author.data.isNullOrEmpty()) {
                        // an empty page leaves the list as it is
                        activity?.runOnUiThread {
                            if (page == 1) nocontent.setVisibility(View.VISIBLE)
                        }
                        return@responseObject
                    }
                    // Appends only; page 1 already emptied the list before the request was sent.
                    authorDatas.addAll(author.data)
                    activity?.runOnUiThread() {
                        recyclerView.setVisibility(View.VISIBLE);
                        nocontent.setVisibility(View.INVISIBLE);
                        recyclerView.adapter?.notifyDataSetChanged();

                    }
                } else {
                    // a failed page is asked for again on the next scroll
                    loadPage = page - 1
                }
            }
    }



    /**
     * Loads the next page when the user scrolls down and a position within five of the end is
     * visible. With 20 authors, itemCount is 21 because of the trailing cell, so the load starts
     * when position 16 becomes visible.
     */
    var scrollListener : RecyclerView.OnScrollListener = object: RecyclerView.OnScrollListener()
    {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            var layoutManager = recyclerView.layoutManager as GridLayoutManager

            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            val itemCount = layoutManager.itemCount

            // dy>0 表示向下滑动
            if (lastVisibleItemPosition >= itemCount - 5 && dy > 0) {
                // canLoadMore is true when no page request is in flight. It is cleared here and
                // set back at the start of the response callback, so one request runs at a time,
                // and a failed request also re-enables paging.
                if (canLoadMore) {
                    canLoadMore = !canLoadMore;
                    loadMore();
                }
            }
        }
    };

    override fun onStart() {
        super.onStart()
        // Wired here, not in onCreateView, and looked up through a different package's R class;
        // the search layout must contain that id.
        val searchbutton = view!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.search_button)
        searchbutton.setOnClickListener(searchbtnHandle)
    }

    private val searchbtnHandle = object: View.OnClickListener {
        override fun onClick(v: View?) {
            // Clears the rows and redraws the empty grid at once, before the new results arrive.
            authorDatas.clear()

            if (recyclerView.adapter != null) {
                recyclerView.adapter!!.notifyDataSetChanged()
            }
            recyclerView.smoothScrollToPosition(0);

            // Uses page 1, so the response replaces the list and resets loadPage using the current
            // search text.
            loadDatas();
        }
    }

    /**
     * Sets item offsets so the outer margins and the gap between columns are all the same width,
     * space.
     */
    inner class EvenItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The adapter position sets the column (position % column) and whether the item is
            // below the first row.
            val position = parent.getChildAdapterPosition(view)
            // spread the spacing evenly over the columns

            val totalSpace = (column+1)*space
            // With space 30 and two columns, totalSpace is 90 and spacePerItem is 45. Column 0 gets
            // left 30 and right 15, and column 1 gets left 15 and right 30. Every item gives up
            // 45, and each gap is 30 wide.
            val spacePerItem = totalSpace/column;


            // These formulas need totalSpace to divide evenly by column, or rounding makes the two
            // sides of a gap unequal.
            outRect.left = (position%column+1)*space - spacePerItem * (position%column)
            outRect.right = ((totalSpace / column)*(position%column+1))-(space*(position%column+1))

            // Only rows after the first get a top gap, so the first row sits flush with the top of
            // the list.
            if (position >= column) {
                outRect.top = space
            }
        }
    }


    /**
     * Binds authors to grid cells and adds one invisible trailing cell whenever the list is not
     * empty.
     */
    inner class MyAdapter (private val myDataset: ArrayList<AuthorItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        var listener: ((Int) -> Unit)? = null
        /**
         * Set to myDataset in init, so it is the fragment's authorDatas unless setData swaps in
         * another list.
         */
        var datas: ArrayList<AuthorItem>;

        fun setMyListener(listener:(Int)->Unit){
            this.listener = listener;
        }

        // Provide a reference to the views for each data item
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            var textview = view.findViewById<TextView>(R.id.title)
            var textViewleft = view.findViewById<TextView>(R.id.read)
            var textViewRight = view.findViewById<TextView>(R.id.praise)
            var imageview = view.findViewById<ImageView>(R.id.imageView)
        }

        init {
            datas = myDataset;
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAdapter.MyViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.user_fragment_recycleview_cell, parent, false)

            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // The extra position that getItemCount adds, equal to datas.size, has no author and is
            // hidden.
            if (position >= datas.size) {
                holder.view.visibility = View.INVISIBLE
                return
            }
            if (position > datas.size - 1) {
                return
            }
            // A holder that was the trailing cell before may be reused for an author.
            holder.view.visibility = View.VISIBLE

            holder.textview.text = datas[position].nickname

            // Counts above 10000 are shown in units of 万 with one decimal: 25300 becomes 2.53,
            // formatted as "2.5万". Smaller counts are shown unchanged.
            val seeCountText = if (datas[position].seecount != null && datas[position].seecount!! > 10000 ) {
                var num = (datas[position].seecount!! / 10000.0f)
                var formatnum = "%.1f".format(num)
                formatnum+"万"
            } else {
                datas[position].seecount
            }

            holder.textViewleft.text = "阅读：" + seeCountText

            var praiseCountText =  if (datas[position].praisecount != null && datas[position].praisecount!! > 10000.toFloat() ) {
                var num = (datas[position].praisecount!! / 10000.0f)
                var formatnum = "%.1f".format(num)
                formatnum+"万"
            } else {
                datas[position].praisecount
            }

            holder.textViewRight.text = "赞：" + praiseCountText;

            // Backslashes in the avatar path become forward slashes before Glide loads it as a
            // URL.
            var urlAvartar = datas[position].avatar?.replace("\\","/");

            // Glide.with(fragment) ties the image request to this fragment's lifecycle, so the
            // load stops when the fragment does.
            Glide.with(this@AuthorFragment)
                .load(urlAvartar)
                .into(holder.imageview);

            // 设置点击事件和图片
            holder.imageview.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (listener != null) {
                        // position is the one captured at bind time, and user_id must be non-null
                        // or the tap throws.
                        listener!!(datas[position].user_id!!);
                    }


                }
            })

        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            // An empty list reports zero items, so the hidden trailing cell appears only after at
            // least one author has loaded.
            if (datas.isEmpty()) {
                return 0;
            } else {
                return datas.size + 1;
            }
        }

        fun setData(data: ArrayList<AuthorItem>) {
            datas = data
        }
    }
}
