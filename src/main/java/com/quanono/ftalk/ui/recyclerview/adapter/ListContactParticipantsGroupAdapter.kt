package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import com.quanono.ftalk.model.ModelContact

/**
 * The new group's participants, in a grid of the same tiles as the selected contacts.
 */
class ListContactParticipantsGroupAdapter(
    context: Context,
    contacts: MutableList<ModelContact>
) : ListContactSelectedGroupAdapter(context, contacts)
