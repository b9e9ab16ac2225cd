/*
 * Holds one GIF entry with its ids, two paths, pixel size and the persons in it, and writes it to
 * and reads it from a Parcel by hand. writeToParcel and createFromParcel must handle the fields in
 * the same order. The persons list goes into the parcel as a count followed by each Person.
 */
package video.reface.apr.data

import android.os.Parcel
import android.os.Parcelable
import video.reface.apr.reface.Person

            data class Gif(
    val id: Long,

    val video_id: String,

    val path: String,

    val webp_path: String,

    val width: Int,

    val height: Int,

    val persons: List<Person>,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(video_id)
        dest.writeString(path)
        dest.writeString(webp_path)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(persons.size)
        persons.forEach { it.writeToParcel(dest, 0) }
    }

    companion object CREATOR : Parcelable.Creator<Gif> {
        override fun createFromParcel(parcel: Parcel) = Gif(
            id = parcel.readLong(),
            video_id = parcel.readString()!!,
            path = parcel.readString()!!,
            webp_path = parcel.readString()!!,
            width = parcel.readInt(),
            height = parcel.readInt(),
            persons = List(parcel.readInt()) {
                Person.CREATOR.createFromParcel(parcel)
            }
        )

        override fun newArray(size: Int): Array<Gif?> {
            return arrayOfNulls(size)
        }
    }


}
