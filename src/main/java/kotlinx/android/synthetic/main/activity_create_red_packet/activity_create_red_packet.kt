// View accessors of layout/activity_create_red_packet.xml, in the form the Kotlin Android Extensions plugin gave them:
// one property per view id that the activity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_create_red_packet

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.renlalio.location.LocationProtocolView
import com.renlalio.location.R

/**
 * Each read calls findViewById again. On an Activity whose current layout lacks the id, the lookup
 * yields null and the non-null type makes the read throw.
 */
val Activity.sendName: EditText get() = findViewById(R.id.sendName)
val Activity.money: EditText get() = findViewById(R.id.money)
val Activity.leaveMessage: EditText get() = findViewById(R.id.leaveMessage)
val Activity.payMoney: TextView get() = findViewById(R.id.payMoney)
/**
 * The result is cast to LocationProtocolView, so the read fails if the view under that id has
 * another class.
 */
val Activity.protocol: LocationProtocolView get() = findViewById(R.id.protocol)
val Activity.sendRedPacked: TextView get() = findViewById(R.id.sendRedPacked)
val Activity.toRedList: TextView get() = findViewById(R.id.toRedList)
