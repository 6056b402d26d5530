/*
 * Runs the main tabbed screen, where the bottom navigation switches between five fragments kept
 * alive under the string tags in the tags map. Selecting an item calls show, which hides every
 * fragment and then shows the tagged one, or adds a new one built by create, so each tab keeps its
 * state. The bar is black while the feed tab is selected and bg2 otherwise. A true search extra,
 * at creation or through onNewIntent, selects the search tab.
 */
package com.galnotix.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.galnotix.app.R
import com.galnotix.app.account.Account
import com.galnotix.app.account.Moment
import com.galnotix.app.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * Every menu id the bar can select must appear here, because show uses getValue, which throws
     * for a missing key.
     */
    private val tags = mapOf(
        R.id.nav_feed to "feed",
        R.id.nav_home to "home",
        R.id.nav_library to "library",
        R.id.nav_search to "search",
        R.id.nav_mine to "mine",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        edgeToEdge(); lockPortraitOnPhone(); binding.root.fitSystemBars(bottomPad = false)

        binding.bottomNav.setOnItemSelectedListener { item ->
            show(item.itemId)
            binding.bottomNav.setBackgroundColor(
                getColor(if (item.itemId == R.id.nav_feed) android.R.color.black else R.color.bg2)
            )
            true
        }
        // The bar starts black because a fresh launch first shows the feed tab.
        binding.bottomNav.setBackgroundColor(getColor(android.R.color.black))
        binding.bottomNav.setOnItemReselectedListener { item ->
            (supportFragmentManager.findFragmentByTag(tags[item.itemId]) as? Reselectable)?.onReselect()
        }
        // This is skipped after recreation, when the fragment manager restores the tagged
        // fragments itself.
        if (savedInstanceState == null) show(R.id.nav_feed)

        if (intent.getBooleanExtra("search", false)) goSearch()
    }

    // The bar restores its selected tab without running the listener, so its colour follows here.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val feed = binding.bottomNav.selectedItemId == R.id.nav_feed
        binding.bottomNav.setBackgroundColor(getColor(if (feed) android.R.color.black else R.color.bg2))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume: it refreshes the account first if it is not open, then fires the
        // first-open nudge.
        lifecycleScope.launch {
            if (!Account.open) Account.refresh()
            AccountNudge.fire(this@MainActivity, Moment.FIRST_OPEN)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("search", false)) goSearch()
    }

    /**
     * Setting selectedItemId runs the selection listener, so the shown fragment and the bar colour
     * change together.
     */
    fun goLibrary() { binding.bottomNav.selectedItemId = R.id.nav_library }
    fun goSearch()  { binding.bottomNav.selectedItemId = R.id.nav_search }

    private fun show(id: Int) {
        val tag = tags.getValue(id)
        supportFragmentManager.beginTransaction().also { tx ->
            supportFragmentManager.fragments.forEach { tx.hide(it) }
            val existing = supportFragmentManager.findFragmentByTag(tag)
            if (existing != null) tx.show(existing)
            else tx.add(R.id.container, create(tag), tag)
        }.commit()
    }

    private fun create(tag: String): Fragment = when (tag) {
        "feed"    -> FeedFragment()
        "home"    -> HomeFragment()
        "library" -> DramaListFragment.newInstance(DramaListFragment.Source.All, title = "片库")
        "search"  -> SearchFragment()
        else      -> MineFragment()
    }
}
