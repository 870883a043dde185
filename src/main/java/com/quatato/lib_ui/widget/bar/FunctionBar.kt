/*
 * Provides a LinearLayout row that inflates a fixed layout holding a left icon and a text view,
 * then styles them from FunctionBar XML attributes. Every constructor inflates first, so the child
 * references exist before any attribute is applied. Only the constructors that receive an
 * AttributeSet call initAttrs. The context-only constructor therefore keeps the inflated layout's
 * own look. Attribute reading sets the root padding, the left icon's image, size and trailing
 * margin, and the text's size, color and content.
 */
package com.quatato.lib_ui.widget.bar

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.quatato.lib_ui.R

class FunctionBar : LinearLayout {
    /**
     * Passes a null AttributeSet and skips initAttrs, so no attribute styling is applied.
     */
    constructor(context: Context) : super(context, null) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        initView()
        initAttrs(attrs)
    }

    private lateinit var libLlRoot: LinearLayout
    private lateinit var libUiIvLeftIcon: AppCompatImageView
    private lateinit var libUiTvText: AppCompatTextView


    /**
     * 初始化视图
     */
    private fun initView() {
        // Inflating with this view as parent and attach set to true makes the layout a child of
        // the bar, so the lookups below search inside it.
        LayoutInflater.from(context).inflate(R.layout.layout_function_bar, this, true)
        libLlRoot = findViewById(R.id.ll_root)
        libUiIvLeftIcon = findViewById(R.id.iv_left_icon)
        libUiTvText = findViewById(R.id.tv_text)
    }

    private fun initAttrs(attrs: AttributeSet?) {
        // The array must be recycled once reading finishes, so every read below happens before the
        // recycle call.
        val array = context.obtainStyledAttributes(attrs, R.styleable.FunctionBar)

        //读取属性
        val horizontalPadding = array.getDimension(
            R.styleable.FunctionBar_functionBarHorizontalPadding,
            0f
        ).toInt()
        val verticalPadding = array.getDimension(
            R.styleable.FunctionBar_functionBarVerticalPadding,
            0f
        ).toInt()
        // The same values go on opposite sides: 8px horizontal and 4px vertical give padding 8, 4,
        // 8, 4. Fractions are dropped by toInt.
        libLlRoot.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        val leftIcon =
            array.getResourceId(R.styleable.FunctionBar_functionBarLeftIcon, 0)
        // A missing attribute yields 0, which leaves the icon without an image.
        libUiIvLeftIcon.setImageResource(leftIcon)
        // The 24f fallback is used directly as pixels, since getDimension returns pixels and does
        // not convert its default.
        val leftIconSize = array.getDimension(
            R.styleable.FunctionBar_functionBarLeftIconSize,
            24f
        ).toInt()
        val leftIconMargin = array.getDimension(
            R.styleable.FunctionBar_functionBarLeftIconMargin,
            24f
        ).toInt()
        // The cast relies on the icon's parent being a LinearLayout, since LayoutParams here
        // resolves to LinearLayout.LayoutParams.
        val libUiIvLeftLayoutParams = libUiIvLeftIcon.layoutParams as LayoutParams
        libUiIvLeftLayoutParams.height = leftIconSize
        libUiIvLeftLayoutParams.width = leftIconSize
        libUiIvLeftLayoutParams.setMargins(0, 0, leftIconMargin, 0)
        // Reassigning the params makes the icon request a new layout with the changed size and
        // margin.
        libUiIvLeftIcon.layoutParams = libUiIvLeftLayoutParams

        val rightIcon = array.getDrawable(R.styleable.FunctionBar_functionBarRightIcon)
        val rightIconSize =
            array.getDimension(R.styleable.FunctionBar_functionBarRightIconSize, 24f).toInt()
        val rightIconMargin =
            array.getDimension(R.styleable.FunctionBar_functionBarRightIconMargin, 24f).toInt()
        // The default converts 14sp to pixels, so both branches yield pixels and match the
        // COMPLEX_UNIT_PX unit used when applying it.
        val textSize = array.getDimension(
            R.styleable.FunctionBar_functionBarTextSize,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        )
        val textColor = array.getColor(
            R.styleable.FunctionBar_functionBarTextColor,
            context.getColor(R.color.light_onPrimary)
        ) 
        // If the attribute is missing, the string is null and the text view shows nothing.
        val textString = array.getString(R.styleable.FunctionBar_functionBarText) 
        libUiTvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        libUiTvText.setTextColor(textColor)
        libUiTvText.text = textString

        val rightTextSize = array.getDimension(R.styleable.FunctionBar_functionBarRightTextSize, 24f)
        val rightTextColor = array.getColor(
            R.styleable.FunctionBar_functionBarRightTexColor,
            context.getColor(R.color.light_onSecondary)
        )
        val rightTextString = array.getString(R.styleable.FunctionBar_functionBarRightTex)

        array.recycle()
    }

}
