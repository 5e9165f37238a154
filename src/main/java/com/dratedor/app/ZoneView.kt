/*
 * Shows a rectangular zone over a 4:3 image fit-centered in the view, and lets the user drag out a
 * new one while editing is on. The zone is stored normalized to the image, mapped to view pixels
 * in onDraw and back when a drag ends. While a drag is in progress, its pixel rectangle is drawn
 * instead of the stored zone.
 */
package com.dratedor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/** Draws the plate-read zone over a frame and lets the user drag a new one. */
class ZoneView(ctx: Context) : View(ctx) {
    var zone: RectF? = null; set(v) { field = v; invalidate() }   // normalized 0..1
    var editing = false; set(v) { field = v; invalidate() }
    var onZone: (RectF) -> Unit = {}

    private val box = Paint().apply { color = Color.rgb(255,196,0); style = Paint.Style.STROKE; strokeWidth = 5f }
    private val dash = Paint(box).apply { pathEffect = DashPathEffect(floatArrayOf(20f,12f), 0f) }
    private val label = Paint().apply { color = Color.rgb(255,196,0); textSize = 36f; isAntiAlias = true }

    /** Rect the image letterboxes into (fit-center), in view coords. */
    fun imageRect(): RectF {
        val vw = width.toFloat(); val vh = height.toFloat()
        val ar = 4f / 3f
        val vr = vw / vh
        // For a 1200x600 view, vr is 2, above 4/3, so iw is 800 and l is 200, giving the image
        // rect from 200 to 1000 wide by 0 to 600 high.
        return if (vr > ar) { val iw = vh * ar; val l=(vw-iw)/2f; RectF(l,0f,l+iw,vh) }
        else { val ih = vw / ar; val t=(vh-ih)/2f; RectF(0f,t,vw,t+ih) }
    }

    /**
     * Drag is in view pixels and start is the touch-down anchor; both are cleared on release.
     */
    private var drag: RectF? = null
    private var start: Pair<Float,Float>? = null

    override fun onDraw(c: Canvas) {
        val img = imageRect()
        val z = drag ?: zone?.let {
            RectF(img.left + it.left*img.width(), img.top + it.top*img.height(),
                  img.left + it.right*img.width(), img.top + it.bottom*img.height())
        }
        z?.let { c.drawRect(it, if (editing) dash else box); c.drawText("Plate zone", it.left+8, it.top-10, label) }
        if (editing) c.drawText("Drag over the spot where plates pass", img.left+20, img.top+50, label)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!editing) return super.onTouchEvent(e)
        when (e.action) {
            MotionEvent.ACTION_DOWN -> { start = e.x to e.y; drag = RectF(e.x,e.y,e.x,e.y) }
            // Min and max keep the rect ordered whatever way the finger moves; a move with no
            // prior down is ignored.
            MotionEvent.ACTION_MOVE -> start?.let { (x0,y0) -> drag = RectF(min(x0,e.x), min(y0,e.y), max(x0,e.x), max(y0,e.y)) }
            MotionEvent.ACTION_UP -> {
                val z = drag; val img = imageRect()
                // A drag no larger than 30 by 20 pixels leaves the zone unchanged, but editing
                // still ends below.
                if (z != null && z.width() > 30 && z.height() > 20) {
                    // Clamping puts edges drawn over the letterbox bars onto the image border;
                    // with the image at left 200 and width 800, a drag edge at 100 gives -0.125,
                    // stored as 0.
                    val n = RectF(((z.left-img.left)/img.width()).coerceIn(0f,1f),
                                  ((z.top-img.top)/img.height()).coerceIn(0f,1f),
                                  ((z.right-img.left)/img.width()).coerceIn(0f,1f),
                                  ((z.bottom-img.top)/img.height()).coerceIn(0f,1f))
                    zone = n; onZone(n)
                }
                drag = null; start = null; editing = false
            }
        }
        // Returning true on the down event is what lets the following move and up events arrive
        // here.
        invalidate(); return true
    }
}
