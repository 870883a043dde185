/*
 * Builds a FunctionBar from an attribute set, lays out a six-item, three-column grid list with
 * spacing, and shows a formatted toast. Each result is printed, not asserted. The list is measured
 * and laid out by hand, since no window does it here.
 */
package example

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatato.lib_ui.R
import com.quatato.lib_ui.util.LayoutManagers
import com.quatato.lib_ui.util.LineManagers
import com.quatato.lib_ui.widget.bar.FunctionBar
import com.quatato.lib_util.util.ToastUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * lib_ui and lib_util in use: a FunctionBar, a RecyclerView laid out by LayoutManagers and spaced by
 * LineManagers, and a toast. Run: mvn -q test -Pexample -Dtest=LibrariesExample
 */
@RunWith(RobolectricTestRunner::class)
class LibrariesExample {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Padding is given in dp and text size in px, so only the padding is scaled by screen
        // density.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.functionBarText, "Blocked numbers")
            .addAttribute(R.attr.functionBarHorizontalPadding, "16dp").addAttribute(R.attr.functionBarTextSize, "16px").build()
        val bar = FunctionBar(context, attrs)
        val text = bar.findViewById<TextView>(R.id.tv_text)
        println("FunctionBar: '${text.text}' at ${text.textSize}px, padding ${bar.findViewById<View>(R.id.ll_root).paddingLeft}px")

        val list = RecyclerView(context)
        list.layoutManager = LayoutManagers.grid(3, RecyclerView.VERTICAL, false).apply(list)
        // Three columns, with 12 and 8 as horizontal and vertical spacing in dp, and the outer
        // edges spaced too.
        list.addItemDecoration(LineManagers.grid(3, 12f, 8f, true).apply(list))
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(context).apply { layoutParams = RecyclerView.LayoutParams(-1, 60) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 6
        }
        // Measuring and laying out at 480 by 800 creates the child views the loop below reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            println("RecyclerView item $i: left ${child.left}, top ${child.top}, width ${child.width}")
        }

        // The format is applied to 3, so the toast reads "3 numbers blocked today".
        ToastUtils.showLong("%d numbers blocked today", 3)
        println("Toast: '${ShadowToast.getTextOfLatestToast()}'")
    }
}
