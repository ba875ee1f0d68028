/*
 * A FrameLayout whose real content lives in an inner mainView. The outer view keeps mainView, or a
 * container wrapping it, as its only direct child and sends later addView and removeView calls
 * into mainView. insertContainer puts a given ViewGroup between the outer view and mainView.
 * removeAllViews empties mainView and, if a container had taken its place, makes mainView the
 * direct child again.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import ads.integration.removeFromParent
import com.velvovik.basement.CASHandler

abstract class NativeViewWrapper constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
) : FrameLayout(context, null, 0) {

    /**
     * The XML attributes and style go to mainView, while the outer frame is built without them.
     */
    private val mainView = FrameLayout(context, attrs, defStyleAttr, defStyleRes)

    init {
        super.addView(mainView)
    }

    /**
     * The first child added, which is mainView from init, goes into the frame itself; each later
     * view goes inside mainView.
     */
    final override fun addView(view: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (super.getChildCount() == 0 || view === mainView) {
            super.addView(view, index, params)
        } else {
            mainView.addView(view, index, params)
        }
    }

    open fun getMainView(): ViewGroup = mainView

    /**
     * Clears the click listener and any previous container, then nests mainView inside the new
     * container so it fills it.
     */
    internal fun insertContainer(container: ViewGroup) {
        setOnClickListener(null)
        super.removeAllViews()
        mainView.removeFromParent()
        container.removeFromParent()
        container.addView(mainView, -1, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        super.addView(container, -1, generateDefaultLayoutParams())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Marks the view selected two seconds after it is attached.
        CASHandler.main(2000L) { isSelected = true }
    }

    final override fun removeAllViews() {
        setOnClickListener(null)
        mainView.removeAllViews()
        if (indexOfChild(mainView) < 0) {
            super.removeAllViews()
            mainView.removeFromParent()
            addView(mainView, -1, generateDefaultLayoutParams())
        }
    }

    /**
     * Removing mainView takes it from whichever parent holds it; if that parent is a container,
     * the container is removed from this view as well.
     */
    final override fun removeView(child: View) {
        if (child !== mainView) {
            mainView.removeView(child)
        } else (
                child.parent as? ViewGroup ?: return
                ).let {
                if (it === this) {
                    super.removeView(child)
                } else {
                    it.removeView(child)
                    super.removeView(it)
                }
            }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        // WRAP_CONTENT is logged but still applied.
        if (params != null && (params.height == WRAP_CONTENT || params.width == WRAP_CONTENT)) {
            Log.e("CAS.AI", "Native View not supported LayoutParams.WRAP_CONTENT size.")
        }
        super.setLayoutParams(params)
    }
}
