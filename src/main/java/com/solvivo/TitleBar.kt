package com.solvivo

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Title bar built in code: left image and text, centred title, text actions on the right and a
 * divider along the bottom.
 */
class TitleBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val leftText = TextView(context)
    private val titleText = TextView(context)
    private val actions = LinearLayout(context)
    private val divider = View(context)
    private var actionTextColor = 0xff000000.toInt()

    init {
        orientation = VERTICAL
        val padding = dp(10f)
        val bar = FrameLayout(context)

        leftText.gravity = Gravity.CENTER_VERTICAL
        leftText.setPadding(padding, 0, padding, 0)
        leftText.compoundDrawablePadding = dp(4f)
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        bar.addView(leftText, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))

        titleText.setSingleLine()
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        bar.addView(titleText, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))

        actions.orientation = HORIZONTAL
        bar.addView(actions, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))

        addView(bar, LayoutParams(MATCH_PARENT, dp(48f)))
        addView(divider, LayoutParams(MATCH_PARENT, 1))
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    fun setLeftText(text: CharSequence) {
        leftText.text = text
    }

    fun setLeftTextColor(color: Int) {
        leftText.setTextColor(color)
    }

    fun setLeftImageResource(resId: Int) {
        leftText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
    }

    fun setLeftClickListener(listener: View.OnClickListener) {
        leftText.setOnClickListener(listener)
    }

    fun setTitle(title: CharSequence) {
        titleText.text = title
    }

    fun setTitleColor(color: Int) {
        titleText.setTextColor(color)
    }

    /** Colours the actions already added and those added later. */
    fun setActionTextColor(color: Int) {
        actionTextColor = color
        for (i in 0 until actions.childCount) {
            (actions.getChildAt(i) as TextView).setTextColor(color)
        }
    }

    fun setDividerColor(color: Int) {
        divider.setBackgroundColor(color)
    }

    fun addAction(action: TextAction) {
        val view = TextView(context)
        view.text = action.text
        view.gravity = Gravity.CENTER
        view.setPadding(dp(10f), 0, dp(10f), 0)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        view.setTextColor(actionTextColor)
        view.setOnClickListener { action.performAction(it) }
        actions.addView(view, LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    }

    /** A text button on the right; performAction runs when it is tapped. */
    abstract class TextAction(val text: String) {
        abstract fun performAction(view: View)
    }
}
