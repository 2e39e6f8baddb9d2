package com.quanono.ftalk.ui.activity.home

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quanono.ftalk.model.ModelANTT
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelScope
import com.quanono.ftalk.model.ModelWorkDay
import com.quanono.ftalk.storage.ChatMainStorage
import com.quanono.ftalk.storage.TimelineAnttStorage
import com.quanono.ftalk.storage.TimelineWorkDayStorage
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.ui.fragment.AnttFragment
import com.quanono.ftalk.ui.fragment.ChatFragment
import com.quanono.ftalk.ui.fragment.WorkDayFragment

/**
 * One tab per scope read from TokenStorage, in the stored order.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    /**
     * Read once at construction. Scope changes made later need a new adapter.
     */
    private val tabTitles: List<ModelScope>
    private val chatFragment: ChatFragment
    private val anttFragment: AnttFragment
    private val workDayFragment: WorkDayFragment

    /**
     * Each fragment is created once and reused, so the update methods below reach the same
     * instance the pager shows. After a recreation the pager shows the fragments that the
     * fragment manager restored, so those are taken.
     */
    init {
        tabTitles = TokenStorage(context).getScopes()

        chatFragment = fm.fragments.filterIsInstance<ChatFragment>().firstOrNull() ?: ChatFragment()

        anttFragment = fm.fragments.filterIsInstance<AnttFragment>().firstOrNull() ?: AnttFragment()

        workDayFragment = fm.fragments.filterIsInstance<WorkDayFragment>().firstOrNull() ?: WorkDayFragment()
    }

    override fun getItem(position: Int): Fragment {
        // Scope id 1 maps to chat, 2 to ANTT and 3 to work day. Any other id falls back to a
        // chat fragment of its own, as the pager may add a fragment only once.
        return when (tabTitles[position].getId()) {
            1 -> {
                chatFragment
            }
            2 -> {
                anttFragment
            }
            3 -> {
                workDayFragment
            }
            else -> ChatFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position].getDescription()
    }

    override fun getCount(): Int {
        return tabTitles.size
    }

    fun searchInTab(positionTab: Int, text: String) {
        // Unlike getItem, an unknown scope id has no fallback here, so the search is ignored.
        when (tabTitles[positionTab].getId()) {
            1 -> chatFragment.searchText(text)
            2 -> anttFragment.searchText(text)
            3 -> workDayFragment.searchText(text)
        }
    }

    fun updateMessages(chatMain: List<ModelChatMain>) {
        // The list is saved first, and only then is the fragment asked to refresh.
        ChatMainStorage(context).saveConversations(chatMain)
        chatFragment.setListConversations()
    }

    fun updateListAntt(listAntt: List<ModelANTT>) {
        TimelineAnttStorage(context).saveTimeline(listAntt)
        anttFragment.setListAntt()
    }

    fun updateListWorkDay(listWorkDay: List<ModelWorkDay>) {
        TimelineWorkDayStorage(context).saveTimeLineWorkDay(listWorkDay)
        workDayFragment.setListWorkDay()
    }

    /**
     * These refresh methods save nothing; they only ask the fragment to reload.
     */
    fun setListWorkDay() {
        workDayFragment.setListWorkDay()
    }

    fun setListAntt() {
        anttFragment.setListAntt()
    }

    fun setListChat() {
        chatFragment.setListConversations()
    }

}
