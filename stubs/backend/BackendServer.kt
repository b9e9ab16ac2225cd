// A stand-in for the app's backend server, because the real service can't be reached from these
// machines: a small HTTP server on the JDK's com.sun.net.httpserver answering the paths that
// RefaceApi calls, from its catalogue (data/catalogue.json), its placeholder media (data/media),
// the videos that Config's defaults name (data/inputs, at /data/inputs/) and what the app uploads
// to it. Face detection and face swapping are not rebuilt: addimage answers one face box computed
// from the image's size, added videos answer one person (a Tenor GIF the catalogue marks
// otherwise, none), and swapvideo and promo answer the source video for faces that addimage issued
// (any other face: 457, "add a new face"). remove-user-data erases the faces, added videos and
// uploads: the calls name no user, so all that came in is the one user's.
// Authenticated calls need headers made by Auth.make with this server's public key and a JWS
// whose nonce matches, else 403. Run from the repo root: backend.BackendServer [port], default 8787.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.min

class BackendServer(private val dataDir: File = File("stubs/backend/data")) {

    private class Failure(val code: Int, message: String) : Exception(message)

    private class Reply(val body: ByteArray, val type: String)

    private val gson = Gson()
    private val catalogue: Catalogue =
        gson.fromJson(File(dataDir, "catalogue.json").readText(), Catalogue::class.java)
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    /** Video id to its source: a path on this server or the URL the app added. */
    private val videos = ConcurrentHashMap<String, String>()
    /** Face id to its versions, for every face addimage found. */
    private val faces = ConcurrentHashMap<String, List<String>>()
    private val promoResultIds = AtomicLong()
    private val gifPath = "/media/${catalogue.media.gif}"
    private val videoPath = "/media/${catalogue.media.video}"
    private val gifSize = ImageIO.read(File(dataDir, "media/${catalogue.media.gif}")).let {
        listOf(it.width, it.height)
    }
    private val videoSize = mp4Size(File(dataDir, "media/${catalogue.media.video}").readBytes())!!

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        catalogue.videos.forEach { videos[it.video_id] = videoPath }
    }

    fun start(port: Int) {
        val threads = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(threads)
            start()
        }
        pool = threads
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            200 to route(ex)
        } catch (e: Failure) {
            e.code to text(e.message.orEmpty())
        } catch (e: Exception) {
            400 to text(e.toString())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "localhost")
        val name = path.substringAfterLast('/')
        return when {
            ex.requestMethod == "GET" && path.startsWith("/media/") -> dataFile("media", name)
            ex.requestMethod == "GET" && path.startsWith("/data/inputs/") -> dataFile("inputs", name)
            ex.requestMethod == "PUT" && path.startsWith("/uploads/") -> {
                uploads[name] = ex.requestBody.readBytes()
                text("")
            }
            ex.requestMethod == "GET" && path.startsWith("/uploads/") ->
                Reply(uploads[name] ?: throw Failure(404, "no upload $name"), mimeType(name))
            ex.requestMethod == "GET" && path.startsWith("/api/core/v1/") ->
                get(path.removePrefix("/api/core/v1/"), query(ex.requestURI.rawQuery), host)
            ex.requestMethod == "POST" && path.startsWith("/api/core/") -> post(
                path.removePrefix("/api/core/").substringAfter('/'),
                gson.fromJson(ex.requestBody.reader().readText(), JsonObject::class.java),
                ex,
                host
            )
            else -> throw Failure(404, "no route ${ex.requestMethod} $path")
        }
    }

    private fun get(route: String, query: Map<String, String>, host: String): Reply = when {
        route == "get-public-key" -> text(Base64.getEncoder().encodeToString(keys.public.encoded))
        route == "getsignedurl" ->
            text("$host/uploads/${UUID.randomUUID()}.${query["extension"] ?: "bin"}")
        route == "index/layout" -> json(
            catalogue.promos.map { mapOf("type" to "promo", "id" to it.id, "content" to promo(it, host)) } +
                catalogue.categories.map { category ->
                    val content = mapOf(
                        "id" to category.id,
                        "title" to category.title,
                        "page_count" to
                            (category.videos.size + catalogue.categoryPageSize - 1) / catalogue.categoryPageSize,
                        "gifs" to categoryPage(category, 1, host)
                    )
                    mapOf("type" to "category", "id" to category.id, "content" to content)
                }
        )
        route.startsWith("index/") -> {
            val id = route.removePrefix("index/").toLong()
            val category = catalogue.categories.find { it.id == id } ?: throw Failure(404, "no category $id")
            json(categoryPage(category, query["p"]?.toInt() ?: 1, host))
        }
        route == "tag-list" -> json(catalogue.videos.flatMap { it.tags }.distinct())
        route.startsWith("videos/") -> {
            val tag = route.removePrefix("videos/")
            json(catalogue.videos.filter { tag in it.tags }.map { gif(it, host) })
        }
        route == "tenor/trending" -> json(tenorPage(catalogue.tenor, query["pos"], host))
        route == "tenor/search" -> json(tenorPage(tenorMatching(query["q"].orEmpty()), query["pos"], host))
        route == "tenor/search_suggestions" -> {
            val q = query["q"].orEmpty()
            json(mapOf("results" to tenorMatching(q).map { it.title }.filter { !it.equals(q, true) }))
        }
        else -> json(catalogue.videos.filter {
            it.title.contains(route, true) || it.tags.any { tag -> tag.equals(route, true) }
        }.map { gif(it, host) })
    }

    private fun post(action: String, body: JsonObject, ex: HttpExchange, host: String): Reply {
        if (action == "faceversions") {
            return json(body["face_ids"].asJsonArray.map { it.asString }.filter { faces.containsKey(it) }
                .associateWith { faces[it] })
        }
        if (action !in listOf("remove-user-data", "addimage", "addvideo", "tenor/addvideo", "swapvideo", "promo/who-am-i")) {
            throw Failure(404, "no route POST $action")
        }
        checkAuth(ex)
        return when (action) {
            "remove-user-data" -> {
                faces.clear()
                uploads.clear()
                videos.keys.retainAll(catalogue.videos.map { it.video_id }.toSet())
                json(mapOf("success" to true))
            }
            "addimage" -> addImage(body["image_url"].asString)
            "addvideo" -> addVideo(body["video_url"].asString, 1, host)
            "tenor/addvideo" -> addVideo(
                body["video_url"].asString,
                catalogue.tenor.find { it.id == body["tenor_id"].asString }?.persons ?: 1,
                host
            )
            "swapvideo" -> {
                val videoId = body["video_id"].asString
                requireFaces(body["facemapping"].asJsonObject.entrySet().flatMap { it.value.asJsonArray.map { id -> id.asString } })
                val source = absolute(videos[videoId] ?: throw Failure(404, "no video $videoId"), host)
                val swapId = UUID.randomUUID().toString()
                val info = mapOf(
                    "id" to swapId,
                    "video_path" to source,
                    "original_video_id" to videoId,
                    "facemapping" to body["facemapping"],
                    "has_watermark" to body["has_watermark"].asBoolean,
                    "processing_time" to 0f,
                    "status" to 1,
                    "status_description" to "done"
                )
                json(mapOf(
                    "success" to true,
                    "video_id" to videoId,
                    "facemapping" to body["facemapping"],
                    "swap_image_id" to swapId,
                    "videoInfo" to info
                ))
            }
            else -> {
                val promoId = body["promo_id"].asLong
                requireFaces(listOf(body["face_id"].asString))
                val promo = catalogue.promos.find { it.id == promoId } ?: throw Failure(404, "no promo $promoId")
                json(mapOf(
                    "face_params" to promo.face,
                    "video_params" to promo.face,
                    "id" to promoResultIds.incrementAndGet(),
                    "frame_url" to host + gifPath,
                    "swapped_path" to host + videoPath
                ))
            }
        }
    }

    private fun requireFaces(ids: List<String>) {
        ids.firstOrNull { !faces.containsKey(it) }?.let { throw Failure(457, "add a new face: no face $it") }
    }

    /**
     * id1 is RSA-encrypted "nonce:aesKey:iv"; id2 is the AES/CFB8-encrypted JWS, whose payload
     * must carry the same nonce and a passing basicIntegrity.
     */
    private fun checkAuth(ex: HttpExchange) {
        val passed = try {
            val decoder = Base64.getDecoder()
            val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
            val (nonce, key, iv) = String(rsa.doFinal(decoder.decode(ex.requestHeaders.getFirst("x-reface-auth-id1"))))
                .split(":")
            val aes = Cipher.getInstance("AES/CFB8/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(decoder.decode(key), "AES"), IvParameterSpec(decoder.decode(iv)))
            }
            val jws = String(aes.doFinal(decoder.decode(ex.requestHeaders.getFirst("x-reface-auth-id2"))))
            val payload = gson.fromJson(
                String(Base64.getUrlDecoder().decode(jws.split(".")[1])),
                JsonObject::class.java
            )
            payload["nonce"].asString == nonce && payload["basicIntegrity"].asBoolean
        } catch (e: Exception) {
            false
        }
        if (!passed) throw Failure(403, "attestation failed")
    }

    private fun addImage(url: String): Reply {
        val image = bytesAt(url)?.let { ImageIO.read(ByteArrayInputStream(it)) }
            ?: throw Failure(412, gson.toJson(mapOf("error" to mapOf("code" to 0, "message" to "no face"))))
        val side = min(image.width, image.height) / 2
        if (side < 8) {
            throw Failure(412, gson.toJson(mapOf("error" to mapOf("code" to 1, "message" to "bad quality"))))
        }
        val x = (image.width - side) / 2
        val y = (image.height - side) / 2
        val faceId = UUID.randomUUID().toString()
        faces[faceId] = catalogue.faceVersions
        val face = mapOf(
            "bbox" to listOf(listOf(x, y), listOf(x + side, y + side)),
            "id" to faceId,
            "parrent_id" to faceId,
            "face_versions" to catalogue.faceVersions
        )
        val imageId = UUID.randomUUID().toString()
        val info = mapOf(
            "id" to imageId,
            "width" to image.width,
            "height" to image.height,
            "image_path" to url,
            "status" to 1,
            "status_description" to "processed",
            "processing_time" to "0",
            "faces" to mapOf(faceId to face)
        )
        return json(mapOf("id" to imageId, "image_path" to url, "imageInfo" to info, "success" to true))
    }

    /**
     * An MP4 gives its size from its track header; other data (such as a host's raw muxer
     * output) is taken with size 0x0.
     */
    private fun addVideo(url: String, persons: Int, host: String): Reply {
        val data = bytesAt(url) ?: throw Failure(451, "cannot read $url")
        if (data.isEmpty()) throw Failure(452, "empty video")
        val size = mp4Size(data) ?: listOf(0, 0)
        val id = UUID.randomUUID().toString()
        videos[id] = url
        val info = mapOf(
            "id" to id,
            "path" to url,
            "persons" to List(persons) {
                mapOf("person_id" to UUID.randomUUID().toString(), "preview_url" to host + gifPath)
            },
            "status" to 1,
            "width" to size[0],
            "height" to size[1]
        )
        return json(mapOf("success" to true, "videoInfo" to info))
    }

    private fun categoryPage(category: CatalogueCategory, page: Int, host: String) = category.videos
        .drop((page - 1) * catalogue.categoryPageSize)
        .take(catalogue.categoryPageSize)
        .mapNotNull { id -> catalogue.videos.find { it.id == id } }
        .map { gif(it, host) }

    private fun gif(video: CatalogueVideo, host: String) = mapOf(
        "id" to video.id,
        "persons" to listOf(mapOf("person_id" to video.person_id, "preview_url" to host + gifPath)),
        "video_id" to video.video_id,
        "video_preview" to host + gifPath,
        "path" to host + videoPath,
        "webp_path" to host + gifPath,
        "width" to videoSize[0],
        "height" to videoSize[1]
    )

    private fun promo(promo: CataloguePromo, host: String) = mapOf(
        "id" to promo.id,
        "title" to promo.title,
        "banner_url" to host + gifPath,
        "colors" to promo.colors,
        "description" to promo.description
    )

    private fun tenorMatching(q: String) = catalogue.tenor.filter { it.title.contains(q.trim(), true) }

    /** pos is the index to start from; next points past this page, and stays put at the end. */
    private fun tenorPage(all: List<CatalogueTenor>, pos: String?, host: String): Map<String, Any> {
        val start = pos?.toIntOrNull() ?: 0
        val page = all.drop(start).take(catalogue.tenorPageSize)
        return mapOf(
            "results" to page.map {
                val media = mapOf(
                    "nanogif" to mapOf("url" to host + gifPath, "dims" to gifSize),
                    "mp4" to mapOf("url" to host + videoPath, "dims" to videoSize)
                )
                mapOf("id" to it.id, "title" to it.title, "media" to listOf(media))
            },
            "next" to (start + page.size).toString()
        )
    }

    /** The bytes this server holds at a URL's path: an upload or a media file. */
    private fun bytesAt(url: String): ByteArray? {
        val path = try {
            URI(url).path.orEmpty()
        } catch (e: Exception) {
            return null
        }
        val name = path.substringAfterLast('/')
        return when {
            path.startsWith("/uploads/") -> uploads[name]
            path.startsWith("/media/") -> File(dataDir, "media/$name").takeIf { it.isFile }?.readBytes()
            else -> null
        }
    }

    /** A file of the data folder's [folder] (media, or inputs: Config's default videos), by name. */
    private fun dataFile(folder: String, name: String) = Reply(
        File(dataDir, "$folder/$name").takeIf { it.isFile }?.readBytes() ?: throw Failure(404, "no $folder $name"),
        mimeType(name)
    )

    private fun absolute(source: String, host: String) = if (source.startsWith("/")) host + source else source

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun text(body: String) = Reply(body.toByteArray(), "text/plain; charset=utf-8")

    private fun json(value: Any) = Reply(gson.toJson(value).toByteArray(), "application/json; charset=utf-8")

    private fun mimeType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "gif" -> "image/gif"
        "mp4" -> "video/mp4"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }

    companion object {
        /** Width and height from the first MP4 track header ('tkhd' box) that has a size. */
        internal fun mp4Size(data: ByteArray): List<Int>? {
            fun int(at: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (data[at + i].toInt() and 0xff) }
            for (i in 0 until data.size - 8) {
                if (data[i] != 't'.code.toByte() || String(data, i, 4, Charsets.ISO_8859_1) != "tkhd") continue
                // After the version and flags: times, ids and duration (20 bytes, 32 in version 1),
                // 16 reserved/layer/volume bytes and the 36-byte matrix.
                val at = i + 8 + (if (data[i + 4].toInt() == 1) 32 else 20) + 16 + 36
                if (at + 8 > data.size) break
                val width = int(at) ushr 16
                val height = int(at + 4) ushr 16
                if (width > 0 && height > 0) return listOf(width, height)
            }
            return null
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 8787
            BackendServer().start(port)
            println("stand-in backend listening on http://localhost:$port")
        }
    }
}
