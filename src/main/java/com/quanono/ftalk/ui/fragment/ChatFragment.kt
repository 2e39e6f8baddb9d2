/*
 * Keeps one list, listConversations, that the adapter holds. setListConversations refills it from
 * ChatMainStorage, filtered case-insensitively by textSearch, and searchText stores the filter and
 * then refills. Without a context the refill returns early, and onViewCreated refills once the
 * adapter exists. A tap on a row opens ChatActivity with that conversation, and the floating
 * button opens ContactActivity.
 */
package com.quanono.ftalk.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.storage.ChatMainStorage
import com.quanono.ftalk.ui.activity.chat.ChatActivity
import com.quanono.ftalk.ui.activity.contact.ContactActivity
import com.quanono.ftalk.ui.recyclerview.adapter.ListChatMainAdapter
import com.google.gson.Gson

/**
 * The stored conversations, filtered by the searched name. Refresh and search may come before the
 * view exists: the list is then read when the view is created.
 */
class ChatFragment : Fragment() {

    /**
     * The adapter holds this same instance, so it is cleared and refilled in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private val listConversations: MutableList<ModelChatMain> = mutableListOf()
    private var adapterList: ListChatMainAdapter? = null
    private var textSearch = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ListChatMainAdapter(view.context, listConversations)
        adapter.setOnClickListener { conversation ->
            // ChatActivity receives the chat as JSON under the "params" key.
            startActivity(Intent(context, ChatActivity::class.java).putExtra("params", Gson().toJson(conversation)))
        }
        view.findViewById<RecyclerView>(R.id.chatFragmentList).adapter = adapter
        adapterList = adapter
        view.findViewById<View>(R.id.chatFragmentFABContact).setOnClickListener {
            startActivity(Intent(context, ContactActivity::class.java))
        }
        setListConversations()
    }

    fun setListConversations() {
        val context = context ?: return
        listConversations.clear()
        // orEmpty turns a null name into "", which only an empty search matches. With textSearch
        // empty, every conversation shows. Example: "ana" matches both "Mariana" and "ANA".
        listConversations.addAll(
            ChatMainStorage(context).getConversations().filter { it.nome.orEmpty().contains(textSearch, true) }
        )
        // The whole list was rebuilt, so the adapter is told everything changed.
        adapterList?.notifyDataSetChanged()
    }

    fun searchText(text: String) {
        textSearch = text
        setListConversations()
    }
}
