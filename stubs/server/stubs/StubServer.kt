/*
 * Working stand-in for the subscription service (acme.example) and the release and banner host
 * (app-host.example), on loopback. It answers the proxy's CONNECT, then speaks HTTPS as the named
 * host with the key in target/stub.p12, and does the services' work from stubs/data.json.
 * start() points this JVM's HTTPS proxy and trust store at it.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

object StubServer {
    private const val PASSWORD = "changeit"
    private var server: ServerSocket? = null
    private lateinit var data: JsonObject
    private val usedCodes = mutableSetOf<String>()
    private val devices = mutableMapOf<String, MutableSet<String>>()

    /** Recorded requests: app-launch bodies and diagnostics reports. */
    val launches = CopyOnWriteArrayList<JsonObject>()
    val diagnostics = CopyOnWriteArrayList<JsonObject>()

    /** Switches for failure cases: the release version, a tampered APK, failing diagnostics. */
    @Volatile var releaseVersion = ""
    @Volatile var tamperApk = false
    @Volatile var failDiagnostics = false

    /** Starts once per JVM and resets the state to the data file. */
    @Synchronized
    fun start(dataFile: File = File("stubs/data.json"), keyStore: File = File("target/stub.p12")): Int {
        data = JsonParser.parseString(dataFile.readText()).asJsonObject
        releaseVersion = data.getAsJsonObject("release")["versionName"].asString
        usedCodes.clear(); devices.clear(); launches.clear(); diagnostics.clear()
        tamperApk = false; failDiagnostics = false
        val running = server ?: ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { socket ->
            server = socket
            val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASSWORD.toCharArray()) } }
            // Under Robolectric, Conscrypt may lead the providers, and the JDK's own TLS cannot start
            // after it: use Conscrypt, or start the JDK's TLS now, before Conscrypt comes.
            val provider = Security.getProvider("Conscrypt")
            val tls = (provider?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS")).apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
            }.also { it.createSSLEngine() }
            Thread({ while (true) socket.accept().let { client -> Thread { serve(client, tls) }.apply { isDaemon = true }.start() } }, "stub-server")
                .apply { isDaemon = true }.start()
            System.setProperty("https.proxyHost", socket.inetAddress.hostAddress)
            System.setProperty("https.proxyPort", socket.localPort.toString())
            System.setProperty("javax.net.ssl.trustStore", keyStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
        return running.localPort
    }

    private class Request(val method: String, val host: String, val path: String, val headers: Map<String, String>, val body: String)

    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private fun serve(client: Socket, tls: SSLContext) = try {
        client.use {
            val connect = readHead(BufferedInputStream(client.getInputStream()))
            val host = connect.first().split(' ')[1].substringBefore(':')
            client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            (tls.socketFactory.createSocket(client, host, client.port, true) as SSLSocket).use { secure ->
                secure.useClientMode = false
                val input = BufferedInputStream(secure.inputStream)
                val head = readHead(input)
                val headers = head.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
                val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { var n = 0; while (n < it.size) n += input.read(it, n, it.size - n) }
                val (method, path) = head.first().split(' ')
                val reply = synchronized(this) { route(Request(method, host, path, headers, String(body))) }
                val extra = reply.headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" }
                secure.outputStream.apply {
                    write("HTTP/1.1 ${reply.code} Stub\r\nContent-Type: ${reply.type}\r\nContent-Length: ${reply.body.size}\r\n${extra}Connection: close\r\n\r\n".toByteArray())
                    write(reply.body)
                    flush()
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    private fun readHead(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            require(b >= 0) { "closed" }
            if (b == '\n'.code) {
                val text = line.toString(Charsets.UTF_8.name()).trimEnd('\r')
                if (text.isEmpty()) return lines
                lines += text
                line.reset()
            } else line.write(b)
        }
    }

    private fun json(code: Int, body: Any) = Reply(code, body.toString().toByteArray())

    private fun route(request: Request): Reply {
        val key = "${request.method} ${request.host}${request.path}"
        return when {
            key == "POST acme.example/api/acme/activation/redeem" -> {
                val code = JsonParser.parseString(request.body).asJsonObject["code"].asString
                val sub = data.getAsJsonObject("codes")[code]?.asString
                if (sub == null || !usedCodes.add(code)) json(410, "{}")
                else json(200, JsonObject().apply { addProperty("subscription_url", "https://acme.example/api/sub/$sub") })
            }
            key.startsWith("GET acme.example/api/sub/") -> subscription(request.path.substringAfterLast('/'), request.headers["x-hwid"])
            key == "GET acme.example/api/acme/promotion" -> json(200, data["promotion"])
            key == "POST acme.example/api/acme/app-launch" -> json(200, "{}").also { launches += JsonParser.parseString(request.body).asJsonObject }
            key == "POST acme.example/api/acme/diagnostics" -> if (failDiagnostics) json(500, "{}") else {
                val report = JsonParser.parseString(request.body).asJsonObject
                diagnostics += report
                json(200, JsonObject().apply { add("id", report["id"]) })
            }
            key == "GET app-host.example/app/releases/latest.json" -> json(200, JsonObject().apply {
                addProperty("packageName", "pro.skiki.vpn")
                addProperty("versionName", releaseVersion)
                addProperty("minSdk", data.getAsJsonObject("release")["minSdk"].asInt)
                addProperty("notes", data.getAsJsonObject("release")["notes"].asString)
                addProperty("downloadUrl", "https://app-host.example/app/releases/App-$releaseVersion.apk")
                addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk()).joinToString("") { "%02x".format(it) })
            })
            key == "GET app-host.example/app/releases/App-$releaseVersion.apk" ->
                Reply(200, apk().let { if (tamperApk) it.copyOf().apply { this[0] = (this[0] + 1).toByte() } else it }, "application/vnd.android.package-archive")
            key.startsWith("GET app-host.example/app/banners/") -> Reply(200, banner(), "image/png")
            else -> json(404, "{}")
        }
    }

    private fun apk(): ByteArray = data.getAsJsonObject("release")["apk"].asString.toByteArray()

    /** Serves the share links (base64) to at most maxDevices distinct x-hwid values. */
    private fun subscription(id: String, hwid: String?): Reply {
        val sub = data.getAsJsonObject("subscriptions").getAsJsonObject(id) ?: return json(404, "{}")
        val seen = devices.getOrPut(id) { mutableSetOf() }
        if (hwid == null) return json(400, "{}")
        if (hwid !in seen && seen.size >= sub["maxDevices"].asInt) {
            return Reply(200, ByteArray(0), "text/plain", mapOf("x-hwid-max-devices-reached" to "true"))
        }
        seen += hwid
        val links = sub.getAsJsonArray("links").joinToString("\n") { it.asString }
        return Reply(200, Base64.getEncoder().encode(links.toByteArray()), "text/plain")
    }

    private fun banner(): ByteArray {
        val image = BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color(0x6A3FB5); fillRect(0, 0, 300, 100); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
