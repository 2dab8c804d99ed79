// Stand-in for the mail service: a small replacement for its v3 mail-send API on this machine.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Stand-in for the mail service: a small replacement for its v3 mail-send API on this machine
 * (api.sendgrid.com, pointed here by stubs/hosts). It takes POST /v3/mail/send with a bearer key
 * (any non-empty key; none gives 401) and a JSON body naming recipient, sender, subject and
 * content (a missing one gives 400), stores each accepted mail as a text file in [folder] and
 * answers 202.
 */
class MailServiceStub(private val folder: File) {

    private var server: HttpsServer? = null

    /** A stopped server can't be started again, so each start makes a new one. */
    fun start() {
        server = stubHttpsServer("api.sendgrid.com").apply {
            createContext("/v3/mail/send") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * The stored mails, oldest first, each as "To:", "From:" and "Subject:" lines, a blank line
     * and the content.
     */
    fun mails(): List<String> = folder.listFiles()!!.sortedBy { it.name }.map { it.readText() }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val key = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        val status = when {
            exchange.requestMethod != "POST" -> 405
            key.isNullOrBlank() -> 401
            else -> store(body)
        }
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }

    /** Stores the mail the body describes and gives 202, or gives 400 when a part is missing. */
    private fun store(body: String): Int {
        val mail = try {
            val json = JSONObject(body)
            val to = json.getJSONArray("personalizations").getJSONObject(0)
                .getJSONArray("to").getJSONObject(0).getString("email")
            val from = json.getJSONObject("from").getString("email")
            val subject = json.getString("subject")
            val content = json.getJSONArray("content").getJSONObject(0).getString("value")
            if (listOf(to, from, subject, content).any { it.isEmpty() }) return 400
            "To: $to\nFrom: $from\nSubject: $subject\n\n$content"
        } catch (ex: JSONException) {
            return 400
        }
        synchronized(this) {
            File(folder, "mail-%04d.txt".format(folder.list()!!.size + 1)).writeText(mail)
        }
        return 202
    }
}
