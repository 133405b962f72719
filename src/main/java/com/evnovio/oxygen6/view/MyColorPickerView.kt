/*
 * Shows a palette image with a draggable selector on top and reports the pixel colour under the
 * selector. Touches flow from onTouchEvent into onTouchReceived. That method keeps the selector
 * inside a circle half the palette width in radius, samples the palette bitmap through
 * getColorFromBitmap, stores the result in color and passes it to onColorSelected. getColorHtml
 * and getColorRGB format that stored colour. During a drag it turns off scrolling in a
 * ColorPickerScrollContainer two levels up, so the drag is not read as a scroll.
 */
package com.evnovio.oxygen6.view

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.evnovio.oxygen6.R
import kotlin.math.sqrt

class MyColorPickerView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    /**
     * Lazy, so the view's size is read on first use, after layout, and the initial centre is then
     * overwritten field by field in onTouchReceived.
     */
    private val selectedPoint by lazy { Point(measuredWidth / 2, measuredHeight / 2) }
    private val imageView by lazy { ImageView(context) }
    private val selector by lazy { ImageView(context) }
    var onColorSelected: ((Int) -> Unit)? = null
    private val imageViewDrawable: Drawable? by lazy { context.getDrawable(R.mipmap.img_palette) }
    private val selectorDrawable: Drawable? by lazy { context.getDrawable(R.drawable.ic_color_picker) }
    var color: Int = Color.WHITE

    init {
        // Place the selector at the centre once the view has been laid out
        viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on its first call, so it runs once, after the first layout pass.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                // onTouchReceived returns at once for ACTION_OUTSIDE, so this call changes neither
                // the selector position set by Gravity.CENTER nor color.
                onTouchReceived(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 100, MotionEvent.ACTION_OUTSIDE, (measuredWidth/2).toFloat(), (measuredHeight/2).toFloat(), 0))
            }
        })
        // With no palette drawable the ImageView stays empty, and getColorFromBitmap then returns
        // 0 for every point.
        if (imageViewDrawable != null) {
            imageView.setImageDrawable(imageViewDrawable)
        }
        val imgViewParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        imgViewParams.gravity = Gravity.CENTER
        addView(imageView, imgViewParams)

        if (selectorDrawable != null) {
            // ImageView has no addView, so inside apply the call goes to this FrameLayout. The
            // selector is added after the palette, so it draws on top.
            selector.apply {
                setImageDrawable(selectorDrawable)
                val responseParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                responseParams.gravity = Gravity.CENTER
                addView(selector, responseParams)
            }
        }
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        selector.isPressed = event.action != MotionEvent.ACTION_UP
        // Returning true on ACTION_DOWN is what makes the framework deliver the rest of the
        // gesture to this view.
        return when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                onTouchReceived(event)
            }
            MotionEvent.ACTION_DOWN -> {
                // The container is looked up exactly two levels up. Any other nesting leaves
                // scrolling untouched.
                if (parent.parent is ColorPickerScrollContainer) {
                    (parent.parent as ColorPickerScrollContainer).scrollable = false
                }
                onTouchReceived(event)
            }
            else -> {
                if (parent.parent is ColorPickerScrollContainer) {
                    (parent.parent as ColorPickerScrollContainer).scrollable = true
                }
                // UP, CANCEL and every other action end the drag here: scrolling is switched back
                // on and the event is not consumed.
                return false
            }
        }
    }

    private fun onTouchReceived(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE)
            return false
        val touchPoint = Point(event.x.toInt(), event.y.toInt())
        // Vector from the palette centre to the touch. Its length decides whether the touch lies
        // within the circle of radius half the palette width.
        val relativeToCenter = Point(touchPoint.x - imageView.measuredWidth / 2, touchPoint.y - imageView.measuredHeight / 2)
        val magnitude = sqrt((relativeToCenter.x * relativeToCenter.x + relativeToCenter.y * relativeToCenter.y).toDouble())
        // With a 400×400 palette, a touch at (350,200) gives (150,0) and magnitude 150, which is
        // under 200, so the selector is centred on the finger.
        if (magnitude < imageView.measuredWidth / 2) {
            selector.x = (touchPoint.x - selector.measuredWidth / 2).toFloat()
            selector.y = (touchPoint.y - selector.measuredHeight / 2).toFloat()
        } else {
            // Outside the palette: pull the selector back onto its edge
            val quotient = imageView.measuredHeight / 2 / (magnitude + selector.measuredWidth / 4)
            selector.x = (relativeToCenter.x * quotient - selector.measuredWidth / 2 + imageView.measuredWidth / 2).toFloat()
            selector.y = (relativeToCenter.y * quotient - selector.measuredHeight / 2 + imageView.measuredHeight / 2).toFloat()
        }
        // selectedPoint becomes the selector's centre in this view's coordinates, using laid-out
        // width and height.
        this.selectedPoint.x = (selector.x + selector.width / 2).toInt()
        this.selectedPoint.y = (selector.y + selector.height / 2).toInt()
        color = getColorFromBitmap(this.selectedPoint.x.toFloat(), this.selectedPoint.y.toFloat())
        onColorSelected?.invoke(color)
        return true
    }

    private fun getColorFromBitmap(x: Float, y: Float): Int {
        if (imageViewDrawable == null) {
            return 0
        }

        // Inverting the image matrix maps a point in the ImageView's coordinates back to bitmap
        // pixels, undoing the scaling the ImageView applies.
        val inverse = Matrix()
        imageView.imageMatrix.invert(inverse)

        val imageCoordinates = floatArrayOf(x, y)
        inverse.mapPoints(imageCoordinates)

        if (imageView.drawable != null && imageView.drawable is BitmapDrawable) {
            // Points on the zero row or column, or beyond the intrinsic size, fall through to 0,
            // which is transparent black.
            if (imageCoordinates[0] > 0.0f && imageCoordinates[1] > 0.0f && imageCoordinates[0] < imageView.drawable.intrinsicWidth && imageCoordinates[1] < imageView.drawable.intrinsicHeight) {
                invalidate()
                return (imageView.drawable as BitmapDrawable).bitmap.getPixel(imageCoordinates[0].toInt(), imageCoordinates[1].toInt())
            }
        }
        return 0
    }

    /**
     * Drops alpha and gives six uppercase hex digits without '#', e.g. 0xFF12AB34 → "12AB34".
     */
    fun getColorHtml() = String.format("%06X", 0xFFFFFF and color)

    /**
     * Splits color into red, green and blue from 0 to 255, e.g. 0xFF12AB34 → [18, 171, 52].
     */
    fun getColorRGB() = intArrayOf(color shr 16 and 0xFF, color shr 8 and 0xFF, color shr 0 and 0xFF)

}
