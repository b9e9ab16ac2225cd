/*
 * Gson reads the payload's status codes "0", "1" and "2" as these three states.
 */
package video.reface.apr.reface

import com.google.gson.annotations.SerializedName

/**
 * The payload's numeric image status; status_description carries its text.
 */
enum class ImageProcessingStatus {
    @SerializedName("0") PROCESSING,
    @SerializedName("1") PROCESSED,
    @SerializedName("2") FAILED
}
