// Stand-in for the app's REST server (a replacement, not the real one): the HTTP side, on
// 127.0.0.1 and a free port, with the tokens and the test controls.
package com.quanono.ftalk.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger

/** A route's answer is sent as JSON; null is an empty body. */
typealias Rota = (Pedido) -> Any?

/** A request with a valid token: its user, session and parameters (query first, then JSON body). */
class Pedido(val usuario: Usuario, val sessao: Sessao, private val url: HttpUrl, private val corpo: JsonObject) {

    fun texto(nome: String): String? = url.queryParameter(nome) ?: corpo.texto(nome)

    fun inteiro(nome: String): Int? = texto(nome)?.toIntOrNull()

    fun numero(nome: String): Long? = texto(nome)?.toLongOrNull()

    fun inteiros(nome: String): List<Int> =
        corpo.get(nome)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: listOf()
}

/** A refusal: the HTTP code and the body {"error": erro, "message": message}. */
class Recusa(val codigo: Int, val erro: String, mensagem: String) : Exception(mensagem)

fun invalido(mensagem: String) = Recusa(400, "invalid_request", mensagem)

fun naoEncontrado(mensagem: String) = Recusa(404, "not_found", mensagem)

/** The answer {}. */
val VAZIO = mapOf<String, Any>()

fun lista(itens: List<Any>) = mapOf("list" to itens)

fun JsonObject.texto(nome: String): String? = get(nome)?.takeUnless { it.isJsonNull }?.asString

class StubServer {

    /** Read it for assertions once the main looper is idle. */
    val estado = Estado()

    private val servidor = MockWebServer()
    private val gson = Gson()
    private val rotas: Map<String, Rota> = RotasChat(estado).rotas + RotasViagens(estado).rotas

    /** Starts on a free port and points the app at it (system property ftalk.baseUrl). */
    fun start() {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(estado) { responder(request) }
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        servidor.start(InetAddress.getByName("127.0.0.1"), 0)
        estado.baseUrl = "http://127.0.0.1:${servidor.port}/"
        System.setProperty("ftalk.baseUrl", estado.baseUrl)
    }

    fun shutdown() = servidor.shutdown()

    /** Every access token issued so far is refused from now on (invalid_token). */
    fun expireAccessTokens() = synchronized(estado) { estado.sessoes.forEach { it.acessoValido = false } }

    /** Every refresh token issued so far is refused from now on (invalid_grant). */
    fun revokeRefreshTokens() = synchronized(estado) { estado.sessoes.forEach { it.refreshValido = false } }

    /** A session for a seeded login, without HTTP: its accessToken and refreshToken. */
    fun login(login: String): Sessao = synchronized(estado) {
        estado.novaSessao(estado.usuarios.first { it.login == login })
    }

    private fun responder(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl
        val caminho = url.encodedPath().removePrefix("/")
        val texto = request.body.readUtf8()
        val corpo = if (texto.isBlank()) JsonObject() else JsonParser.parseString(texto).asJsonObject
        when {
            request.method == "GET" && caminho.startsWith("fotos/") -> foto(caminho.removePrefix("fotos/"))
            request.method == "POST" && caminho == "Token/gerar" -> json(gerar(corpo))
            request.method == "POST" && caminho == "Token/atualizar" -> json(atualizar(corpo))
            else -> {
                val sessao = sessao(request.getHeader("Authorization"))
                val rota = rotas["${request.method} $caminho"] ?: throw naoEncontrado("Caminho desconhecido")
                json(rota(Pedido(estado.usuario(sessao.idUsuario)!!, sessao, url, corpo)))
            }
        }
    } catch (recusa: Recusa) {
        json(mapOf("error" to recusa.erro, "message" to recusa.message), recusa.codigo)
    } catch (e: Exception) {
        json(mapOf("error" to "server_error", "message" to e.toString()), 500)
    }

    private fun json(resposta: Any?, codigo: Int = 200): MockResponse =
        MockResponse().setResponseCode(codigo)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(resposta?.let { gson.toJson(it) } ?: "")

    private fun sessao(autorizacao: String?): Sessao =
        estado.sessoes.find { it.acessoValido && "Bearer ${it.accessToken}" == autorizacao }
            ?: throw Recusa(401, "invalid_token", "Sua sessão expirou")

    private fun gerar(corpo: JsonObject): Sessao {
        val usuario = estado.autenticar(corpo.texto("username"), corpo.texto("password"))
            ?: throw Recusa(400, "invalid_credentials", "Usuário ou senha inválidos")
        return estado.novaSessao(usuario)
    }

    /** A new pair; the old session (both tokens) ends. */
    private fun atualizar(corpo: JsonObject): Sessao {
        val antiga = estado.sessoes.find { it.refreshValido && it.refreshToken == corpo.texto("refreshToken") }
            ?: throw Recusa(400, "invalid_grant", "Sua sessão terminou, entre novamente")
        estado.sessoes -= antiga
        return estado.novaSessao(estado.usuario(antiga.idUsuario)!!)
    }

    /** Public, as Picasso loads it without a token. */
    private fun foto(id: String): MockResponse {
        val foto = id.toIntOrNull()?.let { estado.fotos[it] } ?: throw naoEncontrado("Foto não encontrada")
        return MockResponse().setHeader("Content-Type", foto.mimeType).setBody(Buffer().write(foto.bytes))
    }
}
