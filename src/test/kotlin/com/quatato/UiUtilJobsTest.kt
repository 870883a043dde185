/*
 * Exercises FunctionBar's attributes and defaults, the LayoutManagers and LineManagers factories,
 * AppUtils' package info and restart, and ToastUtils. Everything runs at xhdpi, where 1dp is 2px.
 * Before each test, AppUtils is reset to the new Application, because it otherwise keeps the first
 * one it was given.
 */
package com.quatato

import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.quatato.lib_ui.R
import com.quatato.lib_ui.util.LayoutManagers
import com.quatato.lib_ui.util.LineManagers
import com.quatato.lib_ui.widget.bar.FunctionBar
import com.quatato.lib_util.LibUtilInit
import com.quatato.lib_util.util.AppUtils
import com.quatato.lib_util.util.ToastUtils
import net.vellevex.botu_guardian.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class UiUtilJobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startAsANewProcess() {
        // AppUtils keeps the first Application of its process, and each test here has a new one.
        AppUtils::class.java.getDeclaredField("application").apply { isAccessible = true }.set(AppUtils, null)
        // With the field cleared, this call stores the current test's Application in AppUtils.
        LibUtilInit().onModuleInitAfter(context)
    }

    /**
     * Lays out a 1000 by 1000 list so its items exist as children, then asks the decoration
     * directly for each child's offsets. This assumes child index equals adapter position, which
     * holds while nothing has scrolled.
     */
    private fun offsets(decoration: RecyclerView.ItemDecoration, items: Int, layoutManager: RecyclerView.LayoutManager): List<Rect> {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = items
        }
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 1000, 1000)
        // The decoration is never added to the list, so only its own arithmetic is measured.
        return (0 until items).map { Rect().also { rect -> decoration.getItemOffsets(rect, recyclerView.getChildAt(it), recyclerView, RecyclerView.State()) } }
    }

    @Test
    fun functionBarIsStyledByItsAttributes() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.functionBarHorizontalPadding, "8dp").addAttribute(R.attr.functionBarVerticalPadding, "4dp")
            .addAttribute(R.attr.functionBarLeftIcon, "@drawable/ic_close").addAttribute(R.attr.functionBarLeftIconSize, "20dp")
            .addAttribute(R.attr.functionBarLeftIconMargin, "6dp").addAttribute(R.attr.functionBarText, "Blocked calls")
            .addAttribute(R.attr.functionBarTextSize, "18sp").addAttribute(R.attr.functionBarTextColor, "#FF0000FF").build()
        val bar = FunctionBar(context, attrs)
        val root = bar.findViewById<LinearLayout>(R.id.ll_root)
        // 8dp and 4dp of padding come out as 16px and 8px.
        assertEquals(listOf(16, 8, 16, 8), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        val icon = bar.findViewById<AppCompatImageView>(R.id.iv_left_icon)
        val iconParams = icon.layoutParams as LinearLayout.LayoutParams
        // An icon size of 20dp and a margin of 6dp come out as 40px and 12px.
        assertEquals(listOf(40, 40, 12), listOf(iconParams.width, iconParams.height, iconParams.rightMargin))
        // createdFromResId confirms the drawable was loaded from the given resource.
        assertEquals(R.drawable.ic_close, shadowOf(icon.drawable).createdFromResId)
        val text = bar.findViewById<AppCompatTextView>(R.id.tv_text)
        assertEquals("Blocked calls", text.text.toString())
        assertEquals(36f, text.textSize)
        // toInt keeps the 32-bit ARGB value as the signed Int that currentTextColor returns.
        assertEquals(0xFF0000FF.toInt(), text.currentTextColor)

        // A bar built with no attributes shows the values FunctionBar falls back to.
        val plain = FunctionBar(context, null)
        val plainIcon = plain.findViewById<View>(R.id.iv_left_icon).layoutParams as LinearLayout.LayoutParams
        assertEquals(listOf(24, 24, 24), listOf(plainIcon.width, plainIcon.height, plainIcon.rightMargin))
        val plainText = plain.findViewById<TextView>(R.id.tv_text)
        assertEquals(28f, plainText.textSize)
        assertEquals(context.getColor(R.color.light_onPrimary), plainText.currentTextColor)
    }

    @Test
    fun layoutManagersAreTheOnesNamed() {
        val recyclerView = RecyclerView(context)
        val linear = LayoutManagers.linear(RecyclerView.HORIZONTAL, true).apply(recyclerView) as LinearLayoutManager
        assertEquals(RecyclerView.HORIZONTAL to true, linear.orientation to linear.reverseLayout)
        // With no arguments, linear() is vertical and not reversed.
        assertEquals(RecyclerView.VERTICAL to false, (LayoutManagers.linear().apply(recyclerView) as LinearLayoutManager).let { it.orientation to it.reverseLayout })
        val lookup = object : GridLayoutManager.SpanSizeLookup() {
            // The first item spans all three columns and every other item takes one.
            override fun getSpanSize(position: Int) = if (position == 0) 3 else 1
        }
        val vertical = LayoutManagers.verticalGrid(3, lookup).apply(recyclerView) as GridLayoutManager
        assertEquals(listOf(3, RecyclerView.VERTICAL), listOf(vertical.spanCount, vertical.orientation))
        // The lookup that was passed in is installed as the same instance.
        assertSame(lookup, vertical.spanSizeLookup)
        assertEquals(4, (LayoutManagers.verticalGrid(4).apply(recyclerView) as GridLayoutManager).spanCount)
        val grid = LayoutManagers.grid(2, RecyclerView.HORIZONTAL, true).apply(recyclerView) as GridLayoutManager
        assertEquals(listOf(2, RecyclerView.HORIZONTAL, true), listOf(grid.spanCount, grid.orientation, grid.reverseLayout))
        val staggered = LayoutManagers.staggeredGrid(2, RecyclerView.VERTICAL).apply(recyclerView) as StaggeredGridLayoutManager
        assertEquals(listOf(2, RecyclerView.VERTICAL), listOf(staggered.spanCount, staggered.orientation))
    }

    @Test
    fun lineManagersPutTheDpSpacingBetweenItems() {
        val recyclerView = RecyclerView(context)
        // 5dp is 10px at this density: the first item gets no offset, and later ones get 10 on the
        // left.
        assertEquals(listOf(Rect(), Rect(10, 0, 0, 0), Rect(10, 0, 0, 0)),
            offsets(LineManagers.horizontal(5f).apply(recyclerView), 3, LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)))
        assertEquals(listOf(Rect(), Rect(0, 10, 0, 0)), offsets(LineManagers.vertical(5f).apply(recyclerView), 2, LinearLayoutManager(context)))
    }

    @Test
    fun gridSpacingSharesTheColumnsAndTheEdgesWhenAsked() {
        val recyclerView = RecyclerView(context)
        // 6dp and 4dp become 12px and 8px. Without edges, columns 0 to 2 get left 0, 4, 8 and
        // right 8, 4, 0. Only rows after the first get top spacing.
        val inner = offsets(LineManagers.grid(3, 6f, 4f, false).apply(recyclerView), 6, LayoutManagers.verticalGrid(3, null).apply(recyclerView))
        assertEquals(listOf(Rect(0, 0, 8, 0), Rect(4, 0, 4, 0), Rect(8, 0, 0, 0)), inner.take(3))
        assertEquals(listOf(Rect(0, 8, 8, 0), Rect(8, 8, 0, 0)), listOf(inner[3], inner[5]))
        // With edges, columns 0 to 2 get left 12, 8, 4 and right 4, 8, 12. Every item gets 8 at
        // the bottom, and only the first row gets 8 at the top.
        val edge = offsets(LineManagers.grid(3, 6f, 4f, true).apply(recyclerView), 6, GridLayoutManager(context, 3))
        assertEquals(listOf(Rect(12, 8, 4, 8), Rect(8, 8, 8, 8), Rect(4, 8, 12, 8)), edge.take(3))
        // The second row gets no top spacing, because the first row's bottom spacing already
        // separates them.
        assertEquals(Rect(12, 0, 4, 8), edge[3])
    }

    @Test
    fun appUtilsReadsThePackageAndRestarts() {
        assertEquals("1.0", AppUtils.getVersionName())
        assertEquals(1, AppUtils.getVersionCode())
        assertFalse(AppUtils.isDebug())
        AppUtils.restartApp()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The mask tests only the CLEAR_TOP bit, so any other flags on the intent are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    @Test
    fun toastsShowTextResourcesAndFormats() {
        val shown = ArrayList<Pair<String, Int>>()
        // Records the latest toast's text and duration after each call, so the five calls can be
        // checked in order.
        fun latest() { shown += ShadowToast.getTextOfLatestToast() to ShadowToast.getLatestToast().duration }
        ToastUtils.showShort("saved"); latest()
        ToastUtils.showLong(net.vellevex.botu_guardian.R.string.app_name); latest()
        ToastUtils.showShort(net.vellevex.botu_guardian.R.string.app_name); latest()
        // The trailing arguments fill the format: 3 and "+86" give "3 calls from +86".
        ToastUtils.showLong("%d calls from %s", 3, "+86"); latest()
        ToastUtils.showShort("%s!", "done"); latest()
        val name = context.getString(net.vellevex.botu_guardian.R.string.app_name)
        assertEquals(listOf("saved" to Toast.LENGTH_SHORT, name to Toast.LENGTH_LONG, name to Toast.LENGTH_SHORT,
            "3 calls from +86" to Toast.LENGTH_LONG, "done!" to Toast.LENGTH_SHORT), shown)
    }
}
