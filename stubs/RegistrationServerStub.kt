/*
 * Stand-in for the registration server: a small replacement for the server at
 * RegistrationContract.registrationUrl, served over HTTPS as portal.example on this machine.
 *
 * PUT /services/client/api/smartcredentials/{uuid} with the JSON body {"deviceId": …} registers
 * that credential to that device. Only the credentials in issued-credentials.txt are known (case
 * is ignored). A known credential not yet registered, or registered to the same device, answers
 * 200 with {"credential": …, "deviceId": …} and is recorded; one registered to another device
 * 409; an unknown one 404; a body without a device id 400.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class RegistrationServerStub {

    private val path = "/services/client/api/smartcredentials/"
    private val issued = File("stubs/issued-credentials.txt").readLines()
        .map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    // Credential to the device it is registered to, both lowercased.
    private val registrations = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null

    fun start() {
        server = stubHttpsServer("portal.example").apply {
            createContext(path) { exchange ->
                try { answer(exchange) } finally { exchange.close() }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun registeredDevice(credential: String): String? = registrations[credential.lowercase()]

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "PUT") return reply(exchange, 405, "")
        val credential = exchange.requestURI.path.removePrefix(path).lowercase()
        val deviceId = try {
            JSONObject(exchange.requestBody.reader().readText()).getString("deviceId").lowercase().ifBlank { null }
        } catch (e: JSONException) {
            null
        }
        when {
            deviceId == null -> reply(exchange, 400, "")
            credential !in issued -> reply(exchange, 404, "")
            registrations.putIfAbsent(credential, deviceId).let { it != null && it != deviceId } -> reply(exchange, 409, "")
            else -> reply(exchange, 200, JSONObject().put("credential", credential).put("deviceId", deviceId).toString())
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
