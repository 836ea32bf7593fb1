// View accessors of layout/activity_choice_address.xml, in the form the Kotlin Android Extensions plugin gave them:
// one property per view id that the activity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_choice_address

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.location.R
import com.wz.location.map.view.WZMap

/**
 * Each property runs findViewById again on every read and caches nothing, so code that reads it
 * repeatedly repeats the lookup.
 */
val Activity.wzMap: WZMap get() = findViewById(R.id.wzMap)
/**
 * These extensions apply to any Activity. On one whose content view lacks the id, findViewById
 * gives null and the non-null property type makes the read throw.
 */
val Activity.cityNameEt: EditText get() = findViewById(R.id.cityNameEt)
val Activity.searchEditText: EditText get() = findViewById(R.id.searchEditText)
val Activity.inputTipRecyclerView: RecyclerView get() = findViewById(R.id.inputTipRecyclerView)
val Activity.myLocation: TextView get() = findViewById(R.id.myLocation)
val Activity.addressInfo: LinearLayout get() = findViewById(R.id.addressInfo)
val Activity.seekBar: SeekBar get() = findViewById(R.id.seekBar)
val Activity.range: TextView get() = findViewById(R.id.range)
val Activity.submit: TextView get() = findViewById(R.id.submit)
