/*
 * Picks one of two layouts per row by comparing the sender's id with the stored user's id, which
 * is read once when the adapter is created. onBindViewHolder then shows text or a photo by tipo,
 * and the sender's name only when typeConversation is 1. A tipo other than 1 or 3 shows neither
 * text nor image. Rows already bound keep their name visibility after setTypeConversation until
 * they are bound again.
 */
package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.extension.formateTimestampForDateHour
import com.quanono.ftalk.model.ModelMessageChat
import com.quanono.ftalk.storage.UserStorage
import com.squareup.picasso.Picasso

/**
 * The user's own messages on the right, the others' on the left (in a group with the sender's
 * name). Text rows (tipo 3) show the text, photo rows (tipo 1) the image once it has a url.
 */
class ListChatMessagesAdapter(
    private val list: MutableList<ModelMessageChat>,
    private val context: Context
) : RecyclerView.Adapter<ListChatMessagesAdapter.ViewHolder>() {

    /**
     * Read once at construction. With no stored user it is null, no message matches, and every row
     * uses the received layout.
     */
    private val idUsuario = UserStorage(context).getUser()?.id
    private var onClick: ((ModelMessageChat) -> Unit)? = null
    /**
     * 1 shows the sender's name on each row; any other value hides it.
     */
    private var typeConversation = 0

    fun setOnClickListener(listener: (ModelMessageChat) -> Unit) {
        onClick = listener
    }

    fun setTypeConversation(tipo: Int) {
        typeConversation = tipo
    }

    override fun getItemViewType(position: Int): Int =
        if (list[position].idUsuario.toLong() == idUsuario) TYPE_SENT else TYPE_RECEIVED

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType comes from getItemViewType, so sent and received rows are recycled separately.
        val layout = if (viewType == TYPE_SENT) R.layout.item_message_sent else R.layout.item_message_received
        return ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = list[position]
        // nome is nullable because findViewById gives null when the inflated layout has no such
        // view; the row is then skipped.
        holder.nome?.apply {
            text = message.nomeUsuario
            visibility = if (typeConversation == 1) View.VISIBLE else View.GONE
        }
        holder.mensagem.text = message.mensagem
        // Example: tipo 3 shows the text and hides the image, and tipo 1 does the reverse.
        holder.mensagem.visibility = if (message.tipo == 3) View.VISIBLE else View.GONE
        holder.imagem.visibility = if (message.tipo == 1) View.VISIBLE else View.GONE
        if (message.tipo == 1) {
            // A sent photo has no url until the server answers.
            message.image?.let {
                // The camera placeholder shows while Picasso loads the url.
                Picasso.get().load(it).placeholder(R.drawable.ic_photo_camera_grey).into(holder.imagem)
            } ?: holder.imagem.setImageResource(R.drawable.ic_photo_camera_grey)
        }
        // A null date leaves the time empty.
        holder.hora.text = message.data?.formateTimestampForDateHour()
        holder.itemView.setOnClickListener { onClick?.invoke(message) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nome: TextView? = view.findViewById(R.id.itemMessageNome)
        val mensagem: TextView = view.findViewById(R.id.itemMessageTexto)
        val imagem: ImageView = view.findViewById(R.id.itemMessageImagem)
        val hora: TextView = view.findViewById(R.id.itemMessageHora)
    }

    companion object {
        private const val TYPE_SENT = 0
        private const val TYPE_RECEIVED = 1
    }
}
