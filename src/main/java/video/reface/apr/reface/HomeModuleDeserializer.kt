/*
 * Lets Gson read a home-module JSON object as a concrete subclass, chosen by its "type" string.
 * Any type other than "category" or "promo" becomes HomeModuleUnknown, so an unrecognised type
 * still parses.
 */
package video.reface.apr.reface

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class HomeModuleDeserializer : JsonDeserializer<HomeModule<*>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): HomeModule<*> {

        // Throws if the element is not an object or has no "type" field.
        val type = json.asJsonObject.get("type").asString
        val moduleClass: Type = when (type) {
            "category" -> object : TypeToken<HomeModuleCategory>() {}.type
            "promo" -> object : TypeToken<HomeModulePromo>() {}.type
            else -> object : TypeToken<HomeModuleUnknown>() {}.type
        }

        return context.deserialize(json, moduleClass)
    }
}
