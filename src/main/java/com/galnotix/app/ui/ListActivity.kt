/*
 * Shows one DramaListFragment full-screen, configured entirely by intent extras. The companion
 * builders pack a source name, a key and a title into an Intent. onCreate reads them back and
 * passes them to DramaListFragment.newInstance with the back button enabled.
 */
package com.galnotix.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.galnotix.app.R

class ListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        edgeToEdge(); lockPortraitOnPhone(); findViewById<ViewGroup>(android.R.id.content).getChildAt(0).fitSystemBars()
        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, so replacing it again would throw away its state.
        if (savedInstanceState == null) {
            // A missing extra falls back to All. Any other string must match a Source constant
            // name exactly, or valueOf throws IllegalArgumentException.
            val source = DramaListFragment.Source.valueOf(intent.getStringExtra("source") ?: "All")
            val f = DramaListFragment.newInstance(
                source,
                intent.getStringExtra("key"),
                intent.getStringExtra("title") ?: "",
                showBack = true,
            )
            supportFragmentManager.beginTransaction().replace(R.id.container, f).commit()
        }
    }

    companion object {
        fun module(ctx: Context, slug: String, title: String) =
            Intent(ctx, ListActivity::class.java).putExtra("source", "Module").putExtra("key", slug).putExtra("title", title)

        fun tag(ctx: Context, slug: String, title: String) =
            Intent(ctx, ListActivity::class.java).putExtra("source", "Tag").putExtra("key", slug).putExtra("title", title)

        fun rank(ctx: Context, key: String, title: String) =
            Intent(ctx, ListActivity::class.java).putExtra("source", "Rank").putExtra("key", key).putExtra("title", title)

        fun local(ctx: Context, key: String, title: String) =
            Intent(ctx, ListActivity::class.java).putExtra("source", "Local").putExtra("key", key).putExtra("title", title)

        /**
         * No key extra is set here, so the fragment receives a null key.
         */
        fun all(ctx: Context) =
            Intent(ctx, ListActivity::class.java).putExtra("source", "All").putExtra("title", "全部作品")
    }
}
