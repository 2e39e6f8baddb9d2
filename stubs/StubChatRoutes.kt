// Stand-in for the app's REST server (a replacement, not the real one): the user, contact,
// conversation and group paths that the app calls.
package com.quanono.ftalk.stubs

class Escopo(val id: Int, val descricao: String)

class UsuarioInfo(val id: Int, val nome: String, val hash: String, val foto_usuario: String?, val scope_name: List<Escopo>)

class Contato(val id: Int, val descricao: String, val nome: String, val foto: String?, val hash: String, val numeroCelular: String?)

class ChatMain(
    val id: String?,
    val tipo: Int,
    val idParticipante: Int?,
    val nome: String?,
    val imagem: String?,
    val ultimaMensagem: String?,
    val dataUltimaMensagem: Long?,
    val naoLidas: Int?,
    val hashUser: String?,
    val numeroCelular: String?
)

class DetalhesGrupo(
    val criadoPorId: Int,
    val criadoPorNome: String,
    val participantes: List<Contato>,
    val descricaoGrupo: String?,
    val meuGrupo: Boolean
)

class RotasChat(private val estado: Estado) {

    val rotas = mapOf<String, Rota>(
        "GET Usuario/info" to ::info,
        "GET Usuario/deslogar" to ::deslogar,
        "PUT Usuario/nome" to ::alterarNome,
        "POST Usuario/foto" to ::alterarFoto,
        "DELETE Usuario/foto" to ::apagarFoto,
        "GET Contato" to ::contatos,
        "POST Contato" to ::adicionarContato,
        "DELETE Contato" to ::apagarContato,
        "GET Contato/hash" to ::contatoPorHash,
        "GET Conversa" to ::conversas,
        "GET Conversa/mensagens" to ::mensagens,
        "GET Conversa/iniciar" to ::iniciar,
        "GET Conversa/nomeGrupo" to ::nomeGrupo,
        "POST Conversa/mensagem" to ::enviarMensagem,
        "GET Conversa/dadosGrupo" to ::dadosGrupo,
        "POST Conversa/grupo" to ::criarGrupo,
        "PUT Conversa/grupo/nome" to ::alterarNomeGrupo,
        "POST Conversa/grupo/foto" to ::alterarFotoGrupo,
        "DELETE Conversa/grupo/foto" to ::apagarFotoGrupo,
        "POST Conversa/grupo/participantes" to ::adicionarParticipantes,
        "DELETE Conversa/grupo/participantes" to ::removerParticipantes
    )

    private fun info(p: Pedido) = with(p.usuario) {
        UsuarioInfo(id, nome, hash, foto, escopos.map { Escopo(it, NOMES_ESCOPOS.getValue(it)) })
    }

    private fun deslogar(p: Pedido): Any {
        estado.sessoes -= p.sessao
        return VAZIO
    }

    private fun alterarNome(p: Pedido): Any {
        p.usuario.nome = obrigatorio(p, "nome")
        return mapOf("nome" to p.usuario.nome)
    }

    private fun alterarFoto(p: Pedido): Any {
        val url = estado.guardarFoto(obrigatorio(p, "imagem"), null)
        p.usuario.foto = url
        return mapOf("url" to url)
    }

    private fun apagarFoto(p: Pedido): Any {
        p.usuario.foto = null
        return VAZIO
    }

    private fun contatos(p: Pedido): Any {
        val contatos = p.usuario.contatos.mapNotNull { estado.usuario(it) }.map(::contato)
        if (contatos.isEmpty()) throw Recusa(404, "empty_list", "Você ainda não tem contatos")
        return lista(contatos.sortedBy { it.nome })
    }

    private fun adicionarContato(p: Pedido): Any {
        val outro = estado.usuarioPorHash(p.texto("hash")) ?: throw naoEncontrado("Nenhum usuário tem este código")
        if (outro.id == p.usuario.id) throw invalido("Este é o seu próprio código")
        if (outro.id in p.usuario.contatos) throw Recusa(409, "already_exists", "Este contato já está na sua lista")
        p.usuario.contatos += outro.id
        return VAZIO
    }

    private fun apagarContato(p: Pedido): Any {
        val id = p.inteiro("idContato")
        if (id == null || !p.usuario.contatos.remove(id)) throw naoEncontrado("Contato não encontrado")
        return VAZIO
    }

    private fun contatoPorHash(p: Pedido): ChatMain {
        val outro = estado.usuarioPorHash(p.texto("hash")) ?: throw naoEncontrado("Nenhum usuário tem este código")
        return estado.conversaEntre(p.usuario.id, outro.id)?.let { chatMain(it, p.usuario) }
            ?: ChatMain(null, 0, outro.id, outro.nome, outro.foto, null, null, null, outro.hash, null)
    }

    private fun conversas(p: Pedido): Any = lista(
        estado.conversas.filter { p.usuario.id in it.participantes }
            .sortedByDescending { it.atividade }
            .map { chatMain(it, p.usuario) }
    )

    /** Newest first, skipping offset, at most limit; the caller has read them all. */
    private fun mensagens(p: Pedido): Any {
        val conversa = conversaDe(p, p.texto("id"))
        estado.lidas[p.usuario.id to conversa.id] = conversa.mensagens.size
        val pagina = conversa.mensagens.asReversed()
            .drop((p.inteiro("offset") ?: 0).coerceAtLeast(0))
            .take((p.inteiro("limit") ?: 50).coerceAtLeast(0))
        return mapOf("id" to conversa.id, "mensagens" to pagina)
    }

    private fun iniciar(p: Pedido): ChatMain {
        val outro = estado.usuario(p.inteiro("idContato"))?.takeIf { it.id != p.usuario.id }
            ?: throw naoEncontrado("Contato não encontrado")
        val conversa = estado.conversaEntre(p.usuario.id, outro.id)
            ?: estado.novaConversa(0, mutableListOf(p.usuario.id, outro.id))
        return chatMain(conversa, p.usuario)
    }

    private fun nomeGrupo(p: Pedido): Any {
        val grupo = grupoDe(p, p.texto("idGrupo"))
        return mapOf("descricao" to grupo.nome, "imagem" to grupo.foto)
    }

    /** tipo 3 is a text, tipo 1 a photo (base64), stored and given back by URL. */
    private fun enviarMensagem(p: Pedido): Any {
        val conversa = conversaDe(p, p.texto("idConversa"))
        val timestamp = p.texto("timestamp")
        val data = timestamp?.toLongOrNull() ?: throw invalido("Informe a data da mensagem")
        val tipo = p.inteiro("tipo") ?: 0
        if (tipo == 3) obrigatorio(p, "mensagem")
        val image = when (tipo) {
            1 -> estado.guardarFoto(obrigatorio(p, "base64"), p.texto("mimeType"))
            3 -> null
            else -> throw invalido("Tipo de mensagem desconhecido")
        }
        estado.adicionarMensagem(
            conversa,
            Mensagem(p.usuario.id, tipo, p.texto("mensagem"), image, data, p.usuario.nome, conversa.id)
        )
        return mapOf("timestampGerado" to timestamp, "image" to image)
    }

    private fun dadosGrupo(p: Pedido): DetalhesGrupo {
        val grupo = grupoDe(p, p.texto("idConversa"))
        val criador = estado.usuario(grupo.criadoPor)!!
        return DetalhesGrupo(criador.id, criador.nome, participantes(grupo), grupo.nome, criador.id == p.usuario.id)
    }

    private fun criarGrupo(p: Pedido): ChatMain {
        val nome = obrigatorio(p, "nome")
        val ids = p.inteiros("participantes").distinct() - p.usuario.id
        if (ids.isEmpty()) throw invalido("Escolha ao menos um participante")
        ids.forEach { estado.usuario(it) ?: throw naoEncontrado("Participante não encontrado") }
        val foto = p.texto("imagem")?.let { estado.guardarFoto(it, null) }
        val grupo = estado.novaConversa(1, (listOf(p.usuario.id) + ids).toMutableList(), nome, foto, p.usuario.id)
        return chatMain(grupo, p.usuario)
    }

    private fun alterarNomeGrupo(p: Pedido): Any {
        val grupo = meuGrupo(p, p.texto("idConversa"))
        grupo.nome = obrigatorio(p, "nome")
        return mapOf("nome" to grupo.nome)
    }

    private fun alterarFotoGrupo(p: Pedido): Any {
        val grupo = meuGrupo(p, p.texto("idConversa"))
        grupo.foto = estado.guardarFoto(obrigatorio(p, "imagem"), null)
        return mapOf("url" to grupo.foto)
    }

    private fun apagarFotoGrupo(p: Pedido): Any {
        meuGrupo(p, p.texto("idConversa")).foto = null
        return VAZIO
    }

    private fun adicionarParticipantes(p: Pedido): Any {
        val grupo = meuGrupo(p, p.texto("idConversa"))
        for (id in p.inteiros("participantes")) {
            estado.usuario(id) ?: throw naoEncontrado("Participante não encontrado")
            if (id !in grupo.participantes) grupo.participantes += id
        }
        return lista(participantes(grupo))
    }

    /** The creator stays. */
    private fun removerParticipantes(p: Pedido): Any {
        val grupo = meuGrupo(p, p.texto("idConversa"))
        val ids = p.inteiros("participantes")
        if (p.usuario.id in ids) throw invalido("Quem criou o grupo não pode sair dele")
        grupo.participantes -= ids
        return lista(participantes(grupo))
    }

    private fun contato(usuario: Usuario) =
        Contato(usuario.id, "#${usuario.hash}", usuario.nome, usuario.foto, usuario.hash, null)

    private fun participantes(grupo: Conversa) = grupo.participantes.mapNotNull { estado.usuario(it) }.map(::contato)

    /** As the user sees it: a contact's name and photo, or the group's; unread = others' messages not fetched yet. */
    private fun chatMain(conversa: Conversa, usuario: Usuario): ChatMain {
        val ultima = conversa.mensagens.lastOrNull()
        val resumo = ultima?.let { if (it.tipo == 1) "Foto" else it.mensagem }
        val naoLidas = conversa.mensagens.drop(estado.lidas[usuario.id to conversa.id] ?: 0).count { it.idUsuario != usuario.id }
        if (conversa.tipo == 1) {
            return ChatMain(conversa.id, 1, null, conversa.nome, conversa.foto, resumo, ultima?.data, naoLidas, null, null)
        }
        val outro = estado.usuario(conversa.participantes.first { it != usuario.id })!!
        return ChatMain(conversa.id, 0, outro.id, outro.nome, outro.foto, resumo, ultima?.data, naoLidas, outro.hash, null)
    }

    private fun conversaDe(p: Pedido, id: String?): Conversa =
        estado.conversa(id)?.takeIf { p.usuario.id in it.participantes } ?: throw naoEncontrado("Conversa não encontrada")

    private fun grupoDe(p: Pedido, id: String?): Conversa =
        conversaDe(p, id).takeIf { it.tipo == 1 } ?: throw naoEncontrado("Grupo não encontrado")

    /** Only the creator may change a group. */
    private fun meuGrupo(p: Pedido, id: String?): Conversa = grupoDe(p, id).also {
        if (it.criadoPor != p.usuario.id) throw Recusa(403, "forbidden", "Só quem criou o grupo pode alterá-lo")
    }

    private fun obrigatorio(p: Pedido, nome: String): String =
        p.texto(nome)?.trim()?.takeIf { it.isNotEmpty() } ?: throw invalido("Informe o campo $nome")

    companion object {
        private val NOMES_ESCOPOS = mapOf(1 to "Conversas", 2 to "ANTT", 3 to "Jornada")
    }
}
