/*
 * Turns a Person list into a JSON string with Gson and back again. A null or empty string reads
 * back as an empty list.
 */
package video.reface.apr.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import video.reface.apr.reface.Person

            class PersonsTypeConverter {
    private val gson = Gson()
    private val listType= object : TypeToken<List<Person>>() {}.type

    fun listToString(persons: List<Person>): String {
        return gson.toJson(persons)
    }

    fun stringToList(data: String?): List<Person> {
        return if (data.isNullOrEmpty()) emptyList() else gson.fromJson(data, listType)
    }
}
