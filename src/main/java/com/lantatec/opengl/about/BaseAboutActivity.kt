/*
 * Builds the about screen in code without a layout resource. onCreate sets the title, asks the
 * subclass for its page exactly once, and turns each item into a horizontal row. Each row holds an
 * optional icon and a vertical text column, and all rows sit in a vertical list wrapped in a
 * scroll view so long pages can scroll.
 */
package com.lantatec.opengl.about

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page that a subclass builds: one row per item, with its icon, text and sub text.
 * Tapping a row runs the item's click action.
 */
abstract class BaseAboutActivity : AppCompatActivity() {
    protected abstract fun getActivityTitle(): CharSequence?

    protected abstract fun buildAboutPage(context: Context): b.b.a.d.b_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getActivityTitle()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Rows appear in the same order as the page's items.
        for (item in buildAboutPage(this).card.items) {
            val row = LinearLayout(this).apply { setPadding(32, 24, 32, 24) }
            // A missing icon or sub text simply adds no view, so a row holds only what its item
            // sets.
            if (item.icon != null) {
                row.addView(ImageView(this).apply { setImageDrawable(item.icon) })
            }
            val texts = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 0, 0, 0)
            }
            texts.addView(TextView(this).apply { text = item.text; textSize = 16f })
            if (item.subText != null) {
                texts.addView(TextView(this).apply { text = item.subText })
            }
            row.addView(texts)
            // Only items with an action get a click listener, so rows without one are not
            // clickable.
            item.onClick?.let { action -> row.setOnClickListener { action.run() } }
            list.addView(row)
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
