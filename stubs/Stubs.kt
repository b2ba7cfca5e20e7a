// Stand-in host for the two servers that the app names: one HTTPS server on 127.0.0.1:443,
// reached as portal.example and identity.example through the JVM's hosts file (stubs/hosts),
// with the certificate that the build makes (the test JVM's trust store). Test and start only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object Stubs {
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/realms/company") { handle(it, IdentityServer::handle) }
            createContext("/") { handle(it, StaffServer::handle) }
            start()
        }
    }

    /** Makes both servers unreachable until the next start(). */
    @Synchronized fun stop() { server?.stop(0); server = null }

    /** A request: its method, path, query and form or JSON body, and the bearer token it carries. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val body: String, val token: String?) {
        val form: Map<String, String> get() = parse(body)
        val json: JSONObject get() = JSONObject(body)
    }

    /** A reply: a status, an optional JSON body, and an optional redirect. */
    class Reply(val status: Int, val body: Any? = null, val location: String? = null)

    private fun handle(exchange: HttpExchange, handler: (Call) -> Reply) = exchange.use {
        val reply = runCatching {
            handler(Call(it.requestMethod, it.requestURI.path, parse(it.requestURI.rawQuery), it.requestBody.readBytes().decodeToString(),
                it.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")))
        }.getOrElse { Reply(400, JSONObject().put("error", it.toString())) }
        reply.location?.let { location -> it.responseHeaders.add("Location", location) }
        val bytes = when (val body = reply.body) { null -> ByteArray(0); is ByteArray -> body; else -> body.toString().toByteArray() }
        if (reply.body is JSONObject) it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) it.responseBody.write(bytes)
    }

    fun parse(encoded: String?): Map<String, String> = encoded.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
