/*
 * Turns seven question rows into links: tapping a row opens AnswerActivity with that row's number,
 * from 1 to 7.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

class QuestionActivity : AppCompatActivity(R.layout.activity_question) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each row's view is paired with the number passed on to AnswerActivity.
        val questionList = arrayOf(
            findViewById<RelativeLayout>(R.id.question1) to 1,
            findViewById<RelativeLayout>(R.id.question2) to 2,
            findViewById<RelativeLayout>(R.id.question3) to 3,
            findViewById<RelativeLayout>(R.id.question4) to 4,
            findViewById<RelativeLayout>(R.id.question5) to 5,
            findViewById<RelativeLayout>(R.id.question6) to 6,
            findViewById<RelativeLayout>(R.id.question7) to 7,
        )

        for (pair in questionList) {
            // Each listener captures its own pair, so every row opens the answer for its own
            // number.
            pair.first.setOnClickListener {
                startActivity(AnswerActivity.getIntent(this, pair.second))
            }
        }
    }
}
