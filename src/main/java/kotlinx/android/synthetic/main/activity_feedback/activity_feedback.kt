// View accessors of layout/activity_feedback.xml, in the form the Kotlin Android Extensions plugin gave them:
// one property per view id that the activity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_feedback

import android.app.Activity
import android.widget.TextView
import com.renlalio.location.R

/**
 * Read afresh with findViewById on each access, from whatever content view the Activity has set; a
 * missing id makes the non-null property throw.
 */
val Activity.email: TextView get() = findViewById(R.id.email)
val Activity.sendFeedback: TextView get() = findViewById(R.id.sendFeedback)
val Activity.sendMail: TextView get() = findViewById(R.id.sendMail)
/**
 * Declared as a TextView, so the view under endIcon2 must be one or the cast fails.
 */
val Activity.endIcon2: TextView get() = findViewById(R.id.endIcon2)
val Activity.sendQQ: TextView get() = findViewById(R.id.sendQQ)
