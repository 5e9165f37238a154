package com.dratedor.app

import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// small HTTP/MJPEG server.
// if a request crashes, we eat it. server keeps serving.
class MiniServer(
    private val port: Int,
    private val key: () -> String,
    private val frames: FrameBox,
    private val still: () -> ByteArray?,
    private val status: () -> String,
    private val command: (path: String, q: Map<String, String>, body: ByteArray) -> String?,
    private val binary: (path: String, q: Map<String, String>) -> ByteArray? = { _, _ -> null }
) {
    @Volatile private var server: ServerSocket? = null
    @Volatile private var running = true
    @Volatile var viewers = 0
        private set

    fun start() {
        thread(name = "dratedor-server", isDaemon = true) {
            server = ServerSocket(port).apply { reuseAddress = true }
            // stop() may have run before the socket was here to close.
            if (!running) server?.close()
            while (running) {
                val sock = try { server!!.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { handle(sock) }
            }
        }
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: Exception) {}
    }

    private fun handle(s: Socket) {
        s.use { sock ->
            try {
                val input = sock.getInputStream()
                val reqLine = readLine(input) ?: return
                // read headers, get content length
                var len = 0
                while (true) {
                    val line = readLine(input) ?: break
                    if (line.isEmpty()) break
                    if (line.lowercase().startsWith("content-length:"))
                        len = line.substringAfter(':').trim().toIntOrNull() ?: 0
                }
                val path = reqLine.split(" ").getOrElse(1) { "/" }
                val file = path.substringBefore('?')
                val qPairs = path.substringAfter('?', "").split('&')
                    .filter { it.contains('=') }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

                val out = sock.getOutputStream()
                if (qPairs["key"] != key()) {
                    send(out, 403, "text/plain", "wrong key".toByteArray()); return
                }

                val body = ByteArray(len.coerceIn(0, 20_000_000))
                var read = 0
                while (read < body.size) {
                    val n = input.read(body, read, body.size - read)
                    if (n < 0) break
                    read += n
                }
                when (file) {
                    "/video" -> mjpeg(out)
                    "/audio" -> audio(out)
                    "/still" -> {
                        val jpg = still()
                        if (jpg == null) send(out, 503, "text/plain", "no photo".toByteArray())
                        else send(out, 200, "image/jpeg", jpg)
                    }
                    "/status" -> send(out, 200, "application/json", status().toByteArray())
                    "/zoomshot" -> {
                        // binary handler returns jpeg bytes
                        val bin = binary(file, qPairs)
                        if (bin == null) send(out, 503, "text/plain", "no photo".toByteArray())
                        else send(out, 200, "image/jpeg", bin)
                    }
                    else -> {
                        val result = command(file, qPairs, body)
                        if (result == null) send(out, 404, "text/plain", "not found".toByteArray())
                        else send(out, 200, "application/json", result.toByteArray())
                    }
                }
            } catch (e: Exception) {
                // one bad request must never take the server down
            }
        }
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
            if (sb.length > 8192) return sb.toString()
        }
    }

    private fun send(out: OutputStream, code: Int, type: String, body: ByteArray) {
        out.write(("HTTP/1.1 $code OK\r\nContent-Type: $type\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body); out.flush()
    }

    // live audio stream from AudioTap, sent as raw bytes with no container.
    private fun audio(out: OutputStream) {
        if (!AudioTap.live) {
            send(out, 503, "text/plain", "microphone off".toByteArray()); return
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n" +
                "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
        val q = ArrayBlockingQueue<ByteArray>(40)
        AudioTap.listeners.add(q)
        try {
            while (running) {
                val b = q.poll(3, TimeUnit.SECONDS) ?: continue
                out.write(b); out.flush()
            }
        } finally {
            AudioTap.listeners.remove(q)
        }
    }

    private fun mjpeg(out: OutputStream) {
        out.write(("HTTP/1.1 200 OK\r\n" +
                "Content-Type: multipart/x-mixed-replace; boundary=frame\r\n" +
                "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
        synchronized(this) { viewers++ }
        var lastId = -1L
        try {
            while (running) {
                val frame = frames.waitNext(lastId, 3000) ?: continue
                lastId = frame.first
                val jpg = frame.second
                out.write(("--frame\r\nContent-Type: image/jpeg\r\n" +
                        "Content-Length: ${jpg.size}\r\n\r\n").toByteArray())
                out.write(jpg); out.write("\r\n".toByteArray()); out.flush()
            }
        } finally { synchronized(this) { viewers-- } }
    }
}
