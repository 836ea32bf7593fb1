// View accessors of layout/activity_preview_friend_track.xml, in the form the Kotlin Android Extensions plugin gave them:
// one property per view id that the activity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_preview_friend_track

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.renlalio.location.R
import com.wz.location.map.view.WZMap

/**
 * This wzMap shares its name with the one for activity_choice_address; which one a file gets
 * depends on the package it imports.
 */
val Activity.wzMap: WZMap get() = findViewById(R.id.wzMap)
/**
 * Each read repeats findViewById, and an absent id makes the non-null getter throw.
 */
val Activity.startTime: TextView get() = findViewById(R.id.startTime)
val Activity.endTime: TextView get() = findViewById(R.id.endTime)
val Activity.upZoomLevel: ImageView get() = findViewById(R.id.upZoomLevel)
val Activity.downZoomLevel: ImageView get() = findViewById(R.id.downZoomLevel)
