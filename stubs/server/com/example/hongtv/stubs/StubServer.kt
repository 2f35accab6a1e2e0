// Stands in for every web site and service the app calls (the hosts in stubs/hosts): one HTTPS
// server on 127.0.0.1:443 that routes on the Host name to the handlers in Sites.kt, else to stubs/data.
package com.example.hongtv.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * One request as a site handler sees it. [host] is lowercased and without a port; [path] is the
 * path as sent, without the query; [query] holds the decoded query parameters (the first value of
 * a repeated name); [headers] has lowercased names (several values joined with ", "); [body] is
 * the request body as UTF-8 text ("" if none).
 */
data class Req(
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val method: String,
    val body: String,
) {
    /** A header by name, any case. */
    fun header(name: String): String? = headers[name.lowercase()]
}

/** An answer. [contentType] null sends no Content-Type; [headers] are sent as given. */
class Resp(
    val code: Int = 200,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    /** The same answer with one more header. */
    fun withHeader(name: String, value: String): Resp = Resp(code, body, contentType, headers + (name to value))
}

/** A stand-in site: answers the requests it knows, or returns null to fall through to stubs/data. */
fun interface Site {
    fun answer(req: Req): Resp?
}

// ---- helpers for handlers ----

fun json(text: String, code: Int = 200): Resp = Resp(code, text.toByteArray(), "application/json; charset=utf-8")
fun html(text: String, code: Int = 200): Resp = Resp(code, text.toByteArray(), "text/html; charset=utf-8")
fun text(text: String, code: Int = 200): Resp = Resp(code, text.toByteArray(), "text/plain; charset=utf-8")
fun m3u8(text: String): Resp = Resp(200, text.toByteArray(), "application/vnd.apple.mpegurl")
fun bytes(body: ByteArray, contentType: String, code: Int = 200): Resp = Resp(code, body, contentType)
fun status(code: Int): Resp = Resp(code)
fun redirect(location: String, code: Int = 302): Resp = Resp(code, headers = mapOf("Location" to location))

/** The stubs folder: System property "hongtv.stubs" if set, else ./stubs (Maven runs tests in the project root). */
fun stubsDir(): File = File(System.getProperty("hongtv.stubs") ?: "stubs").absoluteFile

/** The file stubs/data/<host>/<relativePath>, or null if absent (or outside stubs/data). */
fun dataPath(host: String, relativePath: String): File? {
    val root = File(stubsDir(), "data").canonicalFile
    val file = File(File(root, host), relativePath.trimStart('/')).canonicalFile
    if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return null
    return file
}

/** The text of stubs/data/<host>/<relativePath>, or null if absent — for handlers that fill in a template. */
fun dataText(host: String, relativePath: String): String? = dataPath(host, relativePath)?.readText()

/** stubs/data/<host>/<relativePath> served with the content type of its extension, or null if absent. */
fun dataFile(host: String, relativePath: String): Resp? {
    val file = dataPath(host, relativePath) ?: return null
    val body = file.readBytes()
    return Resp(200, body, contentTypeOf(file.name, body))
}

/** The content type of a file name's extension; without a known one, guessed from the first bytes of [body]. */
fun contentTypeOf(name: String, body: ByteArray = ByteArray(0)): String = when (name.substringAfterLast('.', "").lowercase()) {
    "json" -> "application/json; charset=utf-8"
    "html", "htm" -> "text/html; charset=utf-8"
    "m3u8" -> "application/vnd.apple.mpegurl"
    "ts" -> "video/mp2t"
    "txt" -> "text/plain; charset=utf-8"
    "js" -> "application/javascript; charset=utf-8"
    "xml" -> "application/xml; charset=utf-8"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "webp" -> "image/webp"
    "mpd" -> "application/dash+xml"
    else -> String(body, 0, minOf(body.size, 64), Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n').let {
        when {
            it.startsWith("{") || it.startsWith("[") -> "application/json; charset=utf-8"
            it.startsWith("#EXTM3U") -> "application/vnd.apple.mpegurl"
            it.startsWith("<") -> "text/html; charset=utf-8"
            else -> "application/octet-stream"
        }
    }
}

/**
 * The server. One per JVM, also across Robolectric's class loaders: the running server (as a
 * java.io.Closeable) and the request log live in System.getProperties(), so every copy of this
 * object sees the same ones. Site handlers run in the class loader that first called [start].
 */
object StubServer {
    private const val SERVER_KEY = "hongtv.stubs.server"
    private const val LOG_KEY = "hongtv.stubs.log"
    const val PASSWORD = "changeit"

    // Held so that the level set on it is not lost when the logger is collected.
    private val quietLogger: Logger = Logger.getLogger(MockWebServer::class.java.name)

    /** Starts the server on port 443 of the hosts file's address unless one is already running in this JVM. */
    fun start() {
        val props = System.getProperties()
        synchronized(props) {
            if (props[SERVER_KEY] != null) return
            log() // creates the shared log
            quietLogger.level = Level.WARNING
            val server = MockWebServer()
            server.useHttps(sslContext().socketFactory, false)
            server.dispatcher = Router()
            // The address the hosts file sends the names to (127.0.0.1 unless a checkout changes it)
            val address = File(stubsDir(), "hosts").readLines().map { it.trim() }.first { it.isNotEmpty() && !it.startsWith("#") }.substringBefore(' ')
            server.start(InetAddress.getByName(address), 443)
            props[SERVER_KEY] = server as Closeable
        }
    }

    /** Stops the server if one runs (the JVM's end stops it too). */
    fun stop() {
        val props = System.getProperties()
        synchronized(props) {
            (props.remove(SERVER_KEY) as Closeable?)?.close()
        }
    }

    fun isRunning(): Boolean = System.getProperties()[SERVER_KEY] != null

    /**
     * The shared log: one map per request, in arrival order, with keys "host", "path" (with the
     * query), "method", "status" (the answer's code), "body" (only if the request had one) and every
     * request header by its lowercased name. Plain JDK types, so any class loader can read it.
     */
    @Suppress("UNCHECKED_CAST")
    fun log(): MutableList<Map<String, String>> {
        val props = System.getProperties()
        synchronized(props) {
            return props.getOrPut(LOG_KEY) {
                Collections.synchronizedList(ArrayList<Map<String, String>>())
            } as MutableList<Map<String, String>>
        }
    }

    /** A snapshot of every request so far. */
    fun requests(): List<Map<String, String>> {
        val log = log()
        synchronized(log) { return ArrayList(log) }
    }

    /** A snapshot of the requests to one host. */
    fun requestsTo(host: String): List<Map<String, String>> = requests().filter { it["host"] == host.lowercase() }

    /** Empties the log. */
    fun clear() = log().clear()

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(stubsDir(), "certs/server.p12").inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD.toCharArray())
        // No provider argument: under Robolectric, Conscrypt is first and the JDK's own TLS fails there.
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, null, null)
        return context
    }

    /** Turns a recorded request into a [Req], asks the sites, then stubs/data, and logs it. */
    private class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val req = toReq(request)
            val target = request.path ?: "/"
            val resp = try {
                answer(req)
            } catch (e: Throwable) {
                System.err.println("StubServer: handler for ${req.host}$target failed: $e")
                e.printStackTrace()
                text("stand-in handler failed: $e", 500)
            }

            val entry = LinkedHashMap<String, String>()
            entry["host"] = req.host
            entry["path"] = target
            entry["method"] = req.method
            entry["status"] = resp.code.toString()
            if (req.body.isNotEmpty()) entry["body"] = req.body
            for ((name, value) in req.headers) entry.putIfAbsent(name, value)
            log().add(Collections.unmodifiableMap(entry))

            return toMockResponse(resp, head = req.method == "HEAD")
        }

        private fun answer(req: Req): Resp {
            Sites.all[req.host]?.answer(req)?.let { return it }
            val decoded = req.path.split('/').joinToString("/") { percentDecode(it) }
            val relative = if (decoded.isEmpty() || decoded.endsWith("/")) decoded + "index.html" else decoded
            return dataFile(req.host, relative) ?: text("no stand-in for ${req.host}${req.path}", 404)
        }

        private fun toReq(request: RecordedRequest): Req {
            val headers = LinkedHashMap<String, String>()
            for ((name, value) in request.headers) {
                val key = name.lowercase()
                headers[key] = headers[key]?.let { "$it, $value" } ?: value
            }
            val authority = headers["host"] ?: headers[":authority"] ?: ""
            val host = authority.substringBefore(':').lowercase() // no IPv6 literals here
            val target = request.path ?: "/"
            val path = target.substringBefore('?')
            val query = LinkedHashMap<String, String>()
            "https://${host.ifEmpty { "localhost" }}$target".toHttpUrlOrNull()?.let { url ->
                for (i in 0 until url.querySize) query.putIfAbsent(url.queryParameterName(i), url.queryParameterValue(i) ?: "")
            }
            return Req(host, path, query, headers, request.method ?: "GET", request.body.readUtf8())
        }

        private fun toMockResponse(resp: Resp, head: Boolean): MockResponse {
            val out = MockResponse().setResponseCode(resp.code)
            if (resp.contentType != null) out.setHeader("Content-Type", resp.contentType)
            if (head) out.setHeader("Content-Length", resp.body.size) else out.setBody(okio.Buffer().write(resp.body))
            for ((name, value) in resp.headers) out.setHeader(name, value)
            return out
        }

        private fun percentDecode(segment: String): String =
            if ('%' !in segment) segment else URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8")
    }
}
