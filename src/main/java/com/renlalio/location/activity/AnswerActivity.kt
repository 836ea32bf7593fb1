/*
 * Shows the question-and-answer screen scrolled to one question, picked by an index extra from 1
 * to 7 that getIntent writes. That question's row is tinted light blue until the next touch
 * anywhere on the screen. The tint and scroll run in a posted runnable after layout.
 * dispatchTouchEvent clears the tint once, guarded by isSet.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

class AnswerActivity: AppCompatActivity(R.layout.activity_question_answer) {

    companion object {
        private const val INDEX_KEY = "index_k"

        /**
         * Builds the intent under INDEX_KEY, the key questionView reads back.
         */
        fun getIntent(context: Context, index: Int): Intent {
            return Intent(context, AnswerActivity::class.java).apply {
                putExtra(INDEX_KEY, index)
            }
        }
    }

    /**
     * True from when the tint is applied until the next touch, so later touches skip the reset.
     */
    private var isSet = false

    private val questionView by lazy {
        // A missing extra defaults to 1. Any other value, such as 0 or 8, gives null, so there is
        // no tint or scroll.
        when (intent?.getIntExtra(INDEX_KEY, 1)) {
            1 -> findViewById<LinearLayout>(R.id.question1)
            2 -> findViewById<LinearLayout>(R.id.question2)
            3 -> findViewById<LinearLayout>(R.id.question3)
            4 -> findViewById<LinearLayout>(R.id.question4)
            5 -> findViewById<LinearLayout>(R.id.question5)
            6 -> findViewById<LinearLayout>(R.id.question6)
            7 -> findViewById<LinearLayout>(R.id.question7)
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Posted so it runs after layout, once top has a measured value.
        questionView?.post {
            isSet = true
            questionView?.setBackgroundColor(Color.parseColor("#c9e7ff"))
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0, questionView?.top ?: 0)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs before normal dispatch, and the touch is still delivered to the views.
        if (isSet) {
            isSet = false
            questionView?.setBackgroundColor(Color.TRANSPARENT)
        }

        return super.dispatchTouchEvent(ev)
    }
}
