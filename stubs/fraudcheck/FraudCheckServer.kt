/*
 * Stand-in for the app's fraud-check backend, which can't be had here: a small working replacement on
 * the JDK's HTTP server, listening on this machine only. POST /fraudulent_call/check with
 * {"callPhone","deviceId"} looks the number up in reported-numbers.tsv (number, tag, whether to
 * intercept) and answers {"code":1,"msg","data":{"isCall","isIntercept","callTag"}}, where isCall says
 * whether the number was reported; a number not in the file is not flagged.
 * Start: mvn -q compile exec:java -Dexec.args=PORT
 */
package fraudcheck

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class FraudCheckServer(port: Int, reportedNumbers: File = File("stubs/fraudcheck/reported-numbers.tsv")) {
    /** number to (tag, intercept) */
    private val reports: Map<String, Pair<String, Boolean>> = reportedNumbers.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t') }
        .associate { it[0] to (it[1] to it[2].toBoolean()) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/fraudulent_call/check") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val request = runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }.getOrNull()
        val phone = request?.get("callPhone")?.asString
        val response = JsonObject()
        if (exchange.requestMethod != "POST" || phone == null || request.get("deviceId") == null) {
            response.addProperty("code", 0)
            response.addProperty("msg", "POST callPhone and deviceId")
        } else {
            val report = reports[phone]
            response.addProperty("code", 1)
            response.addProperty("msg", "ok")
            response.add("data", JsonObject().apply {
                addProperty("isCall", report != null)
                addProperty("isIntercept", report?.second == true)
                addProperty("callTag", report?.first.orEmpty())
            })
        }
        val body = response.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val server = FraudCheckServer(args.first().toInt()).start()
    println("fraud-check server on http://127.0.0.1:${server.port}/fraudulent_call/check")
}
