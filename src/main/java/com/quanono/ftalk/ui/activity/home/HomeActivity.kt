/*
 * Shows the home tabs through SectionsPagerAdapter and keeps them in step with the server through
 * the shared request queue. Each onStart sets this screen's response listener, fills the tabs from
 * storage and queues one list request per scope the user has; answers then reach the adapter by
 * their RequestType. onPause cancels the queue's requests, and the toolbar's search box filters
 * every tab at once.
 */
package com.quanono.ftalk.ui.activity.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.network.request.RequestGetConversations
import com.quanono.ftalk.network.request.RequestGetTimelineAntt
import com.quanono.ftalk.network.request.RequestGetTimelineWorkDay
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.ui.activity.contact.ContactActivity
import com.quanono.ftalk.ui.activity.profile.ProfileActivity
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity() {

    // Set in onCreate, which always runs before onStart and the menu callbacks that use it.
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        setSupportActionBar(homeToolbar)

        sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        homeViewPager.adapter = sectionsPagerAdapter
        // The tabs take their titles and pages from the adapter behind homeViewPager.
        homeTabs.setupWithViewPager(homeViewPager)
    }

    override fun onStart() {
        super.onStart()
        // The listener goes in before setupRequests queues anything, so it is in place when the
        // answers arrive.
        setupQueueRequest()

        // The tabs show what is stored (also after another screen changed it) until the
        // server's lists arrive.
        sectionsPagerAdapter.setListChat()
        sectionsPagerAdapter.setListAntt()
        sectionsPagerAdapter.setListWorkDay()
        setupRequests()
    }

    // Only the lists of the user's scopes (1 chat, 2 ANTT, 3 work day) are requested.
    private fun setupRequests() {
        // Scopes are matched by getId, e.g. scopes with ids [1, 3] queue the conversations and the
        // work-day timeline but not ANTT; with no stored scopes nothing is queued.
        val scopes = TokenStorage(this).getScopes().map { it.getId() }
        // While applicationQueueRequest is null these calls are skipped and the tabs keep the
        // stored lists.
        if (1 in scopes) applicationQueueRequest?.addRequestQueue(RequestGetConversations())
        if (2 in scopes) applicationQueueRequest?.addRequestQueue(RequestGetTimelineAntt())
        if (3 in scopes) applicationQueueRequest?.addRequestQueue(RequestGetTimelineWorkDay())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        val searchView = menu?.findItem(R.id.homeMenuSearch)?.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the submit to the SearchView's default handling.
            override fun onQueryTextSubmit(query: String?): Boolean = false

            // Every tab follows the text shown, so the tab in view is filtered by it and an empty
            // text brings every row back.
            override fun onQueryTextChange(newText: String?): Boolean {
                for (tab in 0 until sectionsPagerAdapter.count) sectionsPagerAdapter.searchInTab(tab, newText ?: "")
                return false
            }
        })
        // The toolbar passes its collapse only to androidx's CollapsibleActionView, so the
        // framework SearchView's text is cleared here when the search closes.
        menu?.findItem(R.id.homeMenuSearch)?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchView.setQuery("", false)
                return true
            }
        })
        // True lets the menu be shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both items open a new screen; the home tabs are refreshed by onStart when the user
            // comes back.
            R.id.homeMenuProfile -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.homeMenuContact -> startActivity(Intent(this, ContactActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun setupQueueRequest() {
        // Only answers with status true update the tabs; each request class's responseRequest
        // turns response.data into the list the adapter takes, and other request types are
        // ignored.
        applicationQueueRequest?.setOnResponseListener { response, requestType ->
            if (response.status) {
                when (requestType) {
                    RequestType.CHAT_CONVERSATIONS ->
                        sectionsPagerAdapter.updateMessages(RequestGetConversations.responseRequest(response.data))
                    RequestType.ANTT_TIMELINE ->
                        sectionsPagerAdapter.updateListAntt(RequestGetTimelineAntt.responseRequest(response.data))
                    RequestType.WORK_DAY_TIMELINE ->
                        sectionsPagerAdapter.updateListWorkDay(RequestGetTimelineWorkDay.responseRequest(response.data))
                    else -> {}
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // onStart queues the lists again.
        applicationQueueRequest?.cancelRequests()
    }
}
