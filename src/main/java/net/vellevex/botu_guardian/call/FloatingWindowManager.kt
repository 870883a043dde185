/*
 * Shows a fixed-width panel over other apps, even on the lock screen, with a prompt followed by a
 * call tag, and removes it when the close icon is tapped or closeWindow is called. The singleton
 * keeps the WindowManager and the inflated root view between calls. showWindow creates either one
 * only when it is missing, refreshes the text, and adds the view only while it has no parent.
 * closeWindow removes the view and clears it, so the next show inflates a new one.
 * ItemViewTouchListener drags the panel by editing the same layout params it was given.
 */
package net.vellevex.botu_guardian.call

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.roundToInt
import net.vellevex.botu_guardian.R

@SuppressLint("StaticFieldLeak")
object FloatingWindowManager {
    //悬浮窗的管理者
    private var windowManager: WindowManager?=null
    //自定义悬浮布局
    private var floatRootView: View? = null

    fun showWindow(context: Context,callTag: String){

        if (windowManager==null){
            windowManager=context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
        if (floatRootView==null){
            floatRootView= LayoutInflater.from(context).inflate(R.layout.layout_phone_number_info,null)
        }
        floatRootView?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
            closeWindow()
        }
        val promptView=floatRootView?.findViewById<TextView>(R.id.tv_prompt2)
        // The prompt is the resource text with callTag appended directly, with no separator.
        promptView?.text=context.resources.getText(R.string.fraud_incoming_call_prompt2).toString()+callTag
        windowManager?.let {
            val metrics= DisplayMetrics()
            it.defaultDisplay.getMetrics(metrics)

            val layoutParams= WindowManager.LayoutParams()
            //层级
            layoutParams.type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            //像素格式
            layoutParams.format= PixelFormat.RGBA_8888
            //不能获取焦点
            layoutParams.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    //窗口外的触摸事件传给下层
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    //锁屏时也显示
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED

            //宽度 高度
            val viewWidth = context.dpToPx(285)
            val viewHeight = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.width=viewWidth
            layoutParams.height=viewHeight

            //查看源码如果Gravity = LEFT|TOP，位移的时候坐标系为Left、Top
            layoutParams.gravity= Gravity.START or Gravity.TOP
            //为了窗口位置便于操作我们设置在屏幕水平居中、上方三分之一处
            layoutParams.x=(metrics.widthPixels/2)-(viewWidth/2)
            // WRAP_CONTENT is -2, so viewHeight/2 is -1 and y becomes heightPixels/3 + 1. For x, a
            // 1080 px wide screen at density 3 gives viewWidth 855 and x = 540 - 427 = 113.
            layoutParams.y=(metrics.heightPixels/3)-(viewHeight/2)
            // Every call installs a new listener built on this call's layoutParams, replacing the
            // previous one.
            floatRootView?.setOnTouchListener(ItemViewTouchListener(layoutParams,it))
            //如果已经被添加过了就不需要添加了。
            if (floatRootView?.parent==null)
                it.addView(floatRootView,layoutParams)
        }
    }
    /**
     * Does nothing when no view is held. Clearing floatRootView makes the next showWindow inflate
     * a new layout.
     */
    fun closeWindow(){
        floatRootView?.let {
            windowManager?.removeView(it)
            floatRootView=null
        }
    }
    /**
     * Keeps the last raw pointer position and, on each move, adds the difference to the window
     * offsets. Because gravity is START|TOP, those offsets are measured from the screen's top-left
     * corner.
     */
    class ItemViewTouchListener(private val wl: WindowManager.LayoutParams, private val windowManager: WindowManager): View.OnTouchListener {
        //x,y是手指按下去的位置，不是悬浮窗的位置
        private var x = 0
        private var y = 0
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                //捕获手指触摸按下动作
                MotionEvent.ACTION_DOWN -> {
                    //获取相对屏幕的坐标，即以屏幕左上角为原点
                    x = motionEvent.rawX.toInt()
                    y = motionEvent.rawY.toInt()
                }
                //捕获手指触摸移动动作
                MotionEvent.ACTION_MOVE -> {
                    val nowX = motionEvent.rawX.toInt()
                    val nowY = motionEvent.rawY.toInt()
                    // 计算偏移量，刷新数据
                    val movedX = nowX - x
                    val movedY = nowY - y
                    x = nowX
                    y = nowY
                    // Example: the finger moves from rawX 200 to 230, so movedX is 30 and wl.x
                    // goes from 113 to 143.
                    wl.x+= movedX
                    wl.y+= movedY
                    // 更新悬浮窗控件布局
                    windowManager.updateViewLayout(view, wl)
                }
            }
            // Returns false, so the event is never reported as consumed.
            return false
        }
    }
    /** dp转px */
    private fun Context.dpToPx(dp: Int): Int = (dp * this.resources.displayMetrics.density).roundToInt()


}
