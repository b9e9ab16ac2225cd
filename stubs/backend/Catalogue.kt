// Part of the stand-in backend server (see BackendServer.kt): the shape of its catalogue file,
// stubs/backend/data/catalogue.json, as Gson reads it.
package backend

internal class Catalogue(
    val categoryPageSize: Int,
    val tenorPageSize: Int,
    val faceVersions: List<String>,
    val media: CatalogueMedia,
    val promos: List<CataloguePromo>,
    val categories: List<CatalogueCategory>,
    val videos: List<CatalogueVideo>,
    val tenor: List<CatalogueTenor>
)

/** File names under data/media: every video plays [video] and previews as [gif]. */
internal class CatalogueMedia(val video: String, val gif: String)

internal class CataloguePromo(
    val id: Long,
    val title: String,
    val description: String,
    val colors: List<String>,
    val face: CatalogueCoords
)

internal class CatalogueCoords(val x: Int, val y: Int, val width: Int)

internal class CatalogueCategory(val id: Long, val title: String, val videos: List<Long>)

internal class CatalogueVideo(
    val id: Long,
    val video_id: String,
    val person_id: String,
    val title: String,
    val tags: List<String>
)

/** persons is how many people the GIF shows; when absent, one. */
internal class CatalogueTenor(val id: String, val title: String, val persons: Int?)
