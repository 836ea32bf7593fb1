/*
 * Shows a privacy statement screen whose texts come from string resources, with the app's label
 * and fixed studio and contact values filled in. onCreate first sets up the status bar and the
 * back button, then fills each title and body view. The long-press handler registered last reads
 * those same views back, so it copies whatever they display at the moment of the press. The copied
 * text is grouped by section, with one line per view and a blank line after each section.
 */
package com.renlalio.baselibrary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

class PrivacyStatementActivity : AppCompatActivity(R.layout.activity_privacy_statement) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Makes the status bar transparent with dark text and icons, so the layout draws behind
        // it.
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()

        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        // The label is read from the running app's own application info, so the statement names
        // whichever app this activity is packaged into.
        val appName = applicationInfo.loadLabel(packageManager).toString()
        findViewById<TextView>(R.id.privacyTitle).text = getString(R.string.privacyTitle, appName)
        findViewById<TextView>(R.id.privacyDate).text = getString(R.string.privacyDate)
        // The arguments are passed by position to the resource's format string, so their order
        // must match its placeholders.
        findViewById<TextView>(R.id.privacyDescription).text =
            getString(R.string.privacyDescription, appName,"示例工作室")

        findViewById<TextView>(R.id.privacyContentTitle2).text =
            getString(R.string.privacyContentTitle2, appName)
        findViewById<TextView>(R.id.privacyContentText2).text =
            getString(R.string.privacyContentText2)

        findViewById<TextView>(R.id.privacyContentTitle3).text =
            getString(R.string.privacyContentTitle3)
        findViewById<TextView>(R.id.privacyContentText3).text =
            getString(R.string.privacyContentText3)

        findViewById<TextView>(R.id.privacyContentTitle4).text =
            getString(R.string.privacyContentTitle4)
        findViewById<TextView>(R.id.privacyContentText4).text =
            getString(R.string.privacyContentText4, appName,"support@demo.example")

        findViewById<TextView>(R.id.privacyContentTitle5).text =
            getString(R.string.privacyContentTitle5)
        findViewById<TextView>(R.id.privacyContentText5).text =
            getString(R.string.privacyContentText5, appName, "support@demo.example", "示例工作室")

        // Long press on the title copies the whole statement to the clipboard
        findViewById<TextView>(R.id.privacyTitle).setOnLongClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Each inner array is one section: a single view each for the title, date and
            // description, then a title and body pair for sections 2 to 5.
            val privacyView = arrayOf<Array<TextView>>(
                arrayOf(findViewById(R.id.privacyTitle)),
                arrayOf(findViewById(R.id.privacyDate)),
                arrayOf(findViewById(R.id.privacyDescription)),
                arrayOf(findViewById(R.id.privacyContentTitle2), findViewById(R.id.privacyContentText2)),
                arrayOf(findViewById(R.id.privacyContentTitle3), findViewById(R.id.privacyContentText3)),
                arrayOf(findViewById(R.id.privacyContentTitle4), findViewById(R.id.privacyContentText4)),
                arrayOf(findViewById(R.id.privacyContentTitle5), findViewById(R.id.privacyContentText5)),
            )
            // Each section becomes the text of each of its views followed by a newline; for
            // example, a title "A" and a body "B" give "A\nB\n".
            val list = privacyView.map { rowView ->
                val strBuilder = StringBuilder()
                rowView.forEach {
                    strBuilder.append(it.text.toString()).append("\n")
                }
                strBuilder.toString()
            }
            // Appends one more newline after each section, so the example above becomes
            // "A\nB\n\n", with a blank line between sections and one at the end.
            val privacyContent = list.fold(StringBuilder(), { acc, s ->
                acc.append(s).append("\n")
            }).toString()

            // The first argument is only the clip's label; the text that gets pasted is
            // privacyContent.
            val clip = ClipData.newPlainText("隐私政策", privacyContent)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this,"复制成功", Toast.LENGTH_SHORT).show()

            // Returning true marks the long press as consumed, so no ordinary click is delivered
            // after it.
            true
        }
    }
}
