// Stand-in for AndroidVideoCache's HttpProxyCacheServer, because the library is not served here.
// A small local HTTP proxy: a URL read through getProxyUrl is fetched from its origin, passed on
// and written to the cache folder; once the whole file is there, isCached is true and getProxyUrl
// answers the cached file.
package com.danikula.videocache

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.concurrent.thread

class HttpProxyCacheServer(context: Context) {

    private val cacheDir = File(context.cacheDir, "video-cache").apply { mkdirs() }
    private val serverSocket = ServerSocket(0, 8, InetAddress.getByName(HOST))

    init {
        thread(isDaemon = true, name = "video-cache-proxy") {
            while (!serverSocket.isClosed) {
                val socket = try {
                    serverSocket.accept()
                } catch (e: Exception) {
                    break
                }
                // A failed origin read closes the connection without an answer, which the reader sees
                // as an error.
                thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
            }
        }
    }

    fun isCached(url: String): Boolean = cacheFile(url).exists()

    fun getProxyUrl(url: String): String {
        val file = cacheFile(url)
        return if (file.exists()) {
            Uri.fromFile(file).toString()
        } else {
            "http://$HOST:${serverSocket.localPort}/${URLEncoder.encode(url, "UTF-8")}"
        }
    }

    private fun cacheFile(url: String): File {
        val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray())
        return File(cacheDir, digest.joinToString("") { "%02x".format(it) })
    }

    private fun serve(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        val requestLine = reader.readLine() ?: return
        // Skips the request headers up to the blank line.
        while (!reader.readLine().isNullOrEmpty()) {
        }
        val url = URLDecoder.decode(requestLine.split(" ")[1].removePrefix("/"), "UTF-8")
        val out = socket.getOutputStream()
        val file = cacheFile(url)
        if (file.exists()) {
            out.write(header(200, "OK", file.length()))
            file.inputStream().use { it.copyTo(out) }
            return
        }
        // Written under another name first, so a broken read never counts as cached.
        val partial = File(cacheDir, file.name + ".download")
        try {
            val connection = URL(url).openConnection()
            connection.getInputStream().use { input ->
                out.write(header(200, "OK", connection.contentLengthLong))
                partial.outputStream().use { cache ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        cache.write(buffer, 0, read)
                        out.write(buffer, 0, read)
                    }
                }
            }
            partial.renameTo(file)
        } finally {
            partial.delete()
        }
    }

    private fun header(code: Int, reason: String, length: Long): ByteArray {
        val lengthLine = if (length >= 0) "Content-Length: $length\r\n" else ""
        return "HTTP/1.1 $code $reason\r\n${lengthLine}Connection: close\r\n\r\n".toByteArray()
    }

    companion object {
        private const val HOST = "127.0.0.1"
    }
}
