/*
 * Lets a person's id and preview URL travel in an Android Parcel.
 */
package video.reface.apr.reface

import android.os.Parcel
import android.os.Parcelable

/**
 * A person in a video: its id and the URL of its preview image.
 */
data class Person(val person_id: String, val preview_url: String) : Parcelable {
    /**
     * Reads both strings in the order writeToParcel writes them; a null string throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    /**
     * The order must match the Parcel constructor, or the two fields swap on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(person_id)
        parcel.writeString(preview_url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Person> {
        override fun createFromParcel(parcel: Parcel): Person {
            return Person(parcel)
        }

        override fun newArray(size: Int): Array<Person?> {
            return arrayOfNulls(size)
        }
    }
}
