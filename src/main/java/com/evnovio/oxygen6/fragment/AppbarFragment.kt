/*
 * Inflates the app bar layout and wires it up. The back image calls the activity's back handling,
 * and the title starts as the host activity's manifest label. The host can later change the title
 * and configure a right text button and a right image button. The setters reach views through
 * view!!, so they work only while the fragment's view exists, from onViewCreated on.
 */
package com.evnovio.oxygen6.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evnovio.oxygen6.R

class AppbarFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.appbar, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            activity?.onBackPressed()
        }

        // Uses the activity's label resource; a null anywhere in the chain or a label of 0 falls
        // back to app_name.
        val titleId = activity?.packageManager?.getActivityInfo(
            activity?.componentName,
            PackageManager.GET_META_DATA
        )?.labelRes?.takeIf { it != 0 } ?: R.string.app_name
        setTitle(titleId)
    }


    fun setTitle(@StringRes titleRes: Int) {
        setTitle(getString(titleRes))
    }

    fun setTitle(title: String) {
        view!!.findViewById<TextView>(R.id.tvTitle).text = title
    }


    /**
     * Null or empty text hides the label but keeps its space. The click listener is replaced on
     * every call, so omitting onClick clears an earlier action.
     */
    fun setRightButton(rightText: String?, onClick: (() -> Unit)? = null) {
        if (rightText.isNullOrEmpty()) {
            view!!.findViewById<TextView>(R.id.tvRight).visibility = View.INVISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.tvRight).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvRight).text = rightText
        }
        view!!.findViewById<TextView>(R.id.tvRight).setOnClickListener {
            onClick?.invoke()
        }
    }

    fun setRightButtonImage(rightImage: Int?, onClick: (() -> Unit)? = null) {
        // The elvis operator binds tighter than ==, so this reads (rightImage ?: 0) == 0, and null
        // and 0 both hide the image.
        if (rightImage ?: 0 == 0) {
            view!!.findViewById<ImageView>(R.id.imgRight).visibility = View.INVISIBLE
        } else {
            view!!.findViewById<ImageView>(R.id.imgRight).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.imgRight).setImageResource(rightImage ?: 0)
        }
        view!!.findViewById<ImageView>(R.id.imgRight).setOnClickListener {
            onClick?.invoke()
        }
    }
}
