/*
 * Wraps the inflated activity_main layout and holds typed references to its web view, splash group
 * and no-internet group, with that group's logo, title, description and button, all found once at
 * inflation.
 */
package io.syvirex.connect.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.syvirex.connect.R

/**
 * View binding for `res/layout/activity_main.xml`, in the shape that view binding generates.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val splashGroup: View,
    val noInternetGroup: View,
    val noInternetLogo: ImageView,
    val noInternetTitle: TextView,
    val noInternetDesc: TextView,
    val noInternetClick: Button
) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The cast throws ClassCastException if the layout's root is not a FrameLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            // Each lookup is forced non-null, so an id missing from the layout throws here rather
            // than later.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.webView)!!,
                root.findViewById(R.id.splashGroup)!!,
                root.findViewById(R.id.noInternetGroup)!!,
                root.findViewById(R.id.noInternetLogo)!!,
                root.findViewById(R.id.noInternetTitle)!!,
                root.findViewById(R.id.noInternetDesc)!!,
                root.findViewById(R.id.noInternetClick)!!
            )
        }
    }
}
