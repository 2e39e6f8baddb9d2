// Stand-in for the app's REST server (a replacement, not the real one): the ANTT trip and
// work-day paths that the app calls.
package com.quanono.ftalk.stubs

class RotasViagens(private val estado: Estado) {

    val rotas = mapOf<String, Rota>(
        "GET Antt" to ::viagensAntt,
        "GET Antt/viagemAndamento" to ::anttEmAndamento,
        "POST Antt/parada" to ::parada,
        "POST Antt/fim" to ::fimAntt,
        "GET Jornada/viagens" to ::jornadas,
        "GET Jornada/emAndamento" to ::jornadaEmAndamento,
        "GET Jornada/veiculos" to ::veiculos,
        "GET Jornada/ajudantes" to ::ajudantes,
        "POST Jornada/segundoMotorista" to ::segundoMotorista,
        "POST Jornada/iniciar" to ::iniciar,
        "POST Jornada/acao" to ::acao,
        "POST Jornada/fim" to ::fimJornada
    )

    private fun viagensAntt(p: Pedido): Any = lista(estado.viagensAntt.filter { it.idUsuario == p.usuario.id }.asReversed())

    /** null: an empty body, no trip in progress. */
    private fun anttEmAndamento(p: Pedido): ViagemAntt? =
        estado.viagensAntt.find { it.idUsuario == p.usuario.id && it.emAndamento }

    private fun parada(p: Pedido): Any {
        val viagem = viagemAntt(p)
        val idAcao = p.inteiro("idAcao") ?: throw invalido("Informe a parada")
        viagem.acoes.add(0, AcaoAntt(viagem.idLog, data(p), true, false, idAcao))
        return VAZIO
    }

    private fun fimAntt(p: Pedido): Any {
        val viagem = viagemAntt(p)
        viagem.acoes.add(0, AcaoAntt(viagem.idLog, data(p), true, true, null))
        viagem.emAndamento = false
        return VAZIO
    }

    private fun jornadas(p: Pedido): Any = lista(estado.jornadas.filter { it.idUsuario == p.usuario.id }.asReversed())

    /** null: an empty body, no trip in progress. */
    private fun jornadaEmAndamento(p: Pedido): Jornada? =
        estado.jornadas.find { it.idUsuario == p.usuario.id && it.emAndamento }

    private fun veiculos(p: Pedido): Any = lista(estado.veiculos)

    private fun ajudantes(p: Pedido): Any = lista(estado.ajudantes)

    private fun segundoMotorista(p: Pedido): Any {
        val motorista = estado.autenticar(p.texto("usuario"), p.texto("password"))
            ?: throw Recusa(400, "invalid_credentials", "Usuário ou senha inválidos")
        if (motorista.id == p.usuario.id) throw invalido("O segundo motorista não pode ser você")
        return mapOf("id" to motorista.id, "nome" to motorista.nome)
    }

    private fun iniciar(p: Pedido): Jornada {
        if (jornadaEmAndamento(p) != null) throw Recusa(409, "already_exists", "Já existe uma viagem em andamento")
        val veiculo = estado.veiculos.find { it.id == p.inteiro("idVeiculo") } ?: throw invalido("Escolha o veículo")
        val segundoMotorista = estado.usuario(p.inteiro("idMotorista"))
        if (p.texto("doisMotoristas") == "true" && segundoMotorista == null) throw invalido("Informe o segundo motorista")
        val ajudantes = p.inteiros("ajudantes")
        if (ajudantes.size > 4) throw invalido("Escolha no máximo 4 ajudantes")
        val jornada = Jornada(
            estado.novoId(), veiculo.placa, data(p), segundoMotorista?.id, p.usuario.id, veiculo.id, ajudantes,
            p.texto("latitude"), p.texto("longitude"), p.texto("timezone")
        )
        estado.jornadas += jornada
        return jornada
    }

    private fun acao(p: Pedido): Any {
        val jornada = jornada(p)
        val idAcao = p.inteiro("idAcao") ?: throw invalido("Informe a ação")
        jornada.acoes.add(0, AcaoJornada(data(p), true, false, idAcao))
        return VAZIO
    }

    private fun fimJornada(p: Pedido): Any {
        val jornada = jornada(p)
        jornada.acoes.add(0, AcaoJornada(data(p), true, true, null))
        jornada.emAndamento = false
        return VAZIO
    }

    /** The caller's trip idViagem, still in progress. */
    private fun viagemAntt(p: Pedido): ViagemAntt {
        val viagem = estado.viagensAntt.find { it.id == p.inteiro("idViagem") && it.idUsuario == p.usuario.id }
            ?: throw naoEncontrado("Viagem não encontrada")
        if (!viagem.emAndamento) throw invalido("Esta viagem já terminou")
        return viagem
    }

    /** The caller's work-day trip idViagem, still in progress. */
    private fun jornada(p: Pedido): Jornada {
        val jornada = estado.jornadas.find { it.id == p.inteiro("idViagem") && it.idUsuario == p.usuario.id }
            ?: throw naoEncontrado("Viagem não encontrada")
        if (!jornada.emAndamento) throw invalido("Esta viagem já terminou")
        return jornada
    }

    private fun data(p: Pedido): Long = p.numero("data") ?: throw invalido("Informe a data")
}
