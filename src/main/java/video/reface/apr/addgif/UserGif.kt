/*
 * Holds a user's GIF or MP4 with its size and persons, and writes it to and reads it from a Parcel
 * by hand. writeToParcel and createFromParcel must use the same order: two strings, width, height,
 * a person count followed by each Person, then an int flag for isMp4.
 */
package video.reface.apr.addgif

import android.os.Parcel
import android.os.Parcelable
import video.reface.apr.reface.Person

data class UserGif(
    val video_id: String,
    val video_path: String,
    val width: Int,
    val height: Int,
    val persons: List<Person>,
    val isMp4: Boolean
) :
    Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(video_id)
        parcel.writeString(video_path)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // The count goes first so that the reader knows how many Person records follow.
        parcel.writeInt(persons.size)
        persons.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(if (isMp4) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserGif> {
        override fun createFromParcel(parcel: Parcel): UserGif {
            // A null string read here throws, so both strings must have been written as non-null.
            val videoId = parcel.readString()!!
            val videoPath = parcel.readString()!!
            val width = parcel.readInt()
            val height = parcel.readInt()
            val personsSize = parcel.readInt()
            val persons = ArrayList<Person>(personsSize)
            // Runs personsSize times. For example, 3 runs for i = 3, 2, 1, and 0 reads no persons.
            for (i in personsSize downTo 1) {
                persons.add(Person.CREATOR.createFromParcel(parcel))
            }
            // Any nonzero value reads as true, which matches the 1 or 0 written above.
            val isMp4 = parcel.readInt() != 0
            return UserGif(videoId, videoPath, width, height, persons, isMp4)
        }

        override fun newArray(size: Int): Array<UserGif?> {
            return arrayOfNulls(size)
        }
    }
}
