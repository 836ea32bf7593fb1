// View accessors of layout/activity_rail_address.xml, in the form the Kotlin Android Extensions plugin gave them:
// one property per view id that the activity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_rail_address

import android.app.Activity
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.location.R

/**
 * Every read calls findViewById on the Activity's current content view; an absent id yields null
 * and the non-null type makes the read throw.
 */
val Activity.addressRecycler: RecyclerView get() = findViewById(R.id.addressRecycler)
/**
 * Returns the switcher itself, so callers choose the shown child through it.
 */
val Activity.viewSwitcher: ViewSwitcher get() = findViewById(R.id.viewSwitcher)
val Activity.addAddress: TextView get() = findViewById(R.id.addAddress)
