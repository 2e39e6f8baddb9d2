// Stand-in for the app's REST server (a replacement, not the real one): its state in memory and
// its seed. Classes whose fields are sent as JSON use the keys that the app reads;
// @Transient fields stay on the server.
package com.quanono.ftalk.stubs

import java.util.Base64
import java.util.Calendar
import java.util.UUID

class Usuario(
    val id: Int,
    val login: String,
    val senha: String,
    val hash: String,
    var nome: String,
    val escopos: List<Int>,
    val contatos: MutableList<Int>,
    var foto: String? = null
)

/** One login: its JSON is the token pair. */
class Sessao(
    @Transient val idUsuario: Int,
    val accessToken: String,
    val refreshToken: String,
    @Transient var acessoValido: Boolean = true,
    @Transient var refreshValido: Boolean = true
)

class Foto(val bytes: ByteArray, val mimeType: String)

class Mensagem(
    val idUsuario: Int,
    val tipo: Int,
    val mensagem: String?,
    val image: String?,
    val data: Long,
    val nomeUsuario: String,
    val idConversa: String
)

/** tipo 0: two users; tipo 1: a group with a name, a photo and its creator. */
class Conversa(
    val id: String,
    val tipo: Int,
    val participantes: MutableList<Int>,
    var nome: String?,
    var foto: String?,
    val criadoPor: Int?
) {
    /** Oldest first. */
    val mensagens = mutableListOf<Mensagem>()

    /** Order of the last change, so the newest conversation comes first. */
    var atividade = 0
}

class Veiculo(val id: Int, val descricao: String, val placa: String)

class Ajudante(val id: Int, val nome: String)

class AcaoAntt(val idLog: Int, val data: Long, val enviado: Boolean, val fimViagem: Boolean, val idAcao: Int?)

class ViagemAntt(
    val id: Int,
    val idLog: Int,
    val vehicle: String,
    val dataInicio: Long,
    @Transient val idUsuario: Int,
    @Transient var emAndamento: Boolean
) {
    /** Newest first. */
    val acoes = mutableListOf<AcaoAntt>()
}

class AcaoJornada(val data: Long, val enviado: Boolean, val fimViagem: Boolean, val idAcao: Int?)

class Jornada(
    val id: Int,
    val placa: String,
    val dataInicio: Long,
    val motoristaSelecionadoId: Int?,
    @Transient val idUsuario: Int,
    @Transient val idVeiculo: Int,
    @Transient val ajudantes: List<Int>,
    @Transient val latitude: String?,
    @Transient val longitude: String?,
    @Transient val timezone: String?,
    @Transient var emAndamento: Boolean = true
) {
    /** Newest first. */
    val acoes = mutableListOf<AcaoJornada>()
}

class Estado {
    /** The server's URL ending in "/", known once it has started. */
    var baseUrl = ""
    val usuarios = mutableListOf<Usuario>()
    val sessoes = mutableListOf<Sessao>()
    val fotos = mutableMapOf<Int, Foto>()
    val conversas = mutableListOf<Conversa>()
    /** How many messages of a conversation (second) a user (first) has read. */
    val lidas = mutableMapOf<Pair<Int, String>, Int>()
    val veiculos = listOf(
        Veiculo(1, "Scania R450", "ABC1D23"),
        Veiculo(2, "Volvo FH540", "DEF4G56"),
        Veiculo(3, "Mercedes Actros", "GHI7J89")
    )
    val ajudantes = listOf(Ajudante(1, "Pedro"), Ajudante(2, "Paulo"), Ajudante(3, "Lucas"), Ajudante(4, "Marcos"), Ajudante(5, "Tiago"))
    /** Oldest first. */
    val viagensAntt = mutableListOf<ViagemAntt>()
    /** Oldest first. */
    val jornadas = mutableListOf<Jornada>()
    private var ultimoId = 100
    private var ultimaAtividade = 0

    init {
        usuarios += Usuario(1, "motorista", "123456", "AB12C", "João Motorista", listOf(1, 2, 3), mutableListOf(2, 3))
        usuarios += Usuario(2, "maria", "123456", "MAR1A", "Maria Souza", listOf(1), mutableListOf(1))
        usuarios += Usuario(3, "carlos", "123456", "CARL0", "Carlos Lima", listOf(1, 3), mutableListOf())
        usuarios += Usuario(4, "ana", "123456", "ANA42", "Ana Paula", listOf(1), mutableListOf())

        val conversa = novaConversa(0, mutableListOf(1, 2), id = "1")
        novaConversa(1, mutableListOf(1, 2, 3), "Equipe", criadoPor = 1, id = "2")
        for (i in 0 until 60) {
            val usuario = usuario(if (i % 2 == 0) 1 else 2)!!
            val data = momento(if (i < 30) 13 else 14, 9, (i % 30) * 10)
            adicionarMensagem(conversa, Mensagem(usuario.id, 3, "Mensagem ${i + 1}", null, data, usuario.nome, "1"))
        }
        lidas[1 to "1"] = 60
        lidas[2 to "1"] = 60

        viagensAntt += ViagemAntt(9, 90, "Volvo FH540 - DEF4G56", momento(13, 6), 1, false).apply {
            acoes += AcaoAntt(90, momento(13, 18), true, true, null)
            acoes += AcaoAntt(90, momento(13, 12), true, false, 1)
        }
        viagensAntt += ViagemAntt(10, 100, "Scania R450 - ABC1D23", momento(14, 6), 1, true)

        jornadas += Jornada(5, "DEF4G56", momento(13, 5, 30), null, 1, 2, listOf(1), null, null, null, false).apply {
            acoes += AcaoJornada(momento(13, 17, 30), true, true, null)
            acoes += AcaoJornada(momento(13, 5, 45), true, false, 1)
        }
    }

    fun novoId(): Int = ++ultimoId

    fun usuario(id: Int?): Usuario? = usuarios.find { it.id == id }

    fun usuarioPorHash(hash: String?): Usuario? = usuarios.find { it.hash.equals(hash, ignoreCase = true) }

    fun autenticar(login: String?, senha: String?): Usuario? = usuarios.find { it.login == login && it.senha == senha }

    fun novaSessao(usuario: Usuario): Sessao =
        Sessao(usuario.id, UUID.randomUUID().toString(), UUID.randomUUID().toString()).also { sessoes += it }

    fun conversa(id: String?): Conversa? = conversas.find { it.id == id }

    fun conversaEntre(idUsuario: Int, idOutro: Int): Conversa? =
        conversas.find { it.tipo == 0 && it.participantes.toSet() == setOf(idUsuario, idOutro) }

    fun novaConversa(
        tipo: Int,
        participantes: MutableList<Int>,
        nome: String? = null,
        foto: String? = null,
        criadoPor: Int? = null,
        id: String = novoId().toString()
    ): Conversa = Conversa(id, tipo, participantes, nome, foto, criadoPor).also {
        it.atividade = ++ultimaAtividade
        conversas += it
    }

    fun adicionarMensagem(conversa: Conversa, mensagem: Mensagem) {
        conversa.mensagens += mensagem
        conversa.atividade = ++ultimaAtividade
    }

    /** Stores a base64 image (a "data:...;base64," prefix allowed) and gives its URL. */
    fun guardarFoto(base64: String, mimeType: String?): String {
        val bytes = try {
            Base64.getMimeDecoder().decode(base64.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            throw invalido("A imagem não é válida")
        }
        if (bytes.isEmpty()) throw invalido("A imagem não é válida")
        val png = bytes.size > 3 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte()
        val id = novoId()
        fotos[id] = Foto(bytes, mimeType ?: if (png) "image/png" else "image/jpeg")
        return "${baseUrl}fotos/$id"
    }

    /** A moment of May 2024 in the default time zone (the seed's fixed days). */
    private fun momento(dia: Int, hora: Int, minuto: Int = 0): Long =
        Calendar.getInstance().apply {
            clear()
            set(2024, Calendar.MAY, dia, hora, minuto)
        }.timeInMillis
}
