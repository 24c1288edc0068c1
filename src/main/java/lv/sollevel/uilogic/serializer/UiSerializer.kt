package lv.sollevel.uilogic.serializer

import android.util.Base64
import com.google.gson.Gson

/**
 * A screen config that travels as a navigation argument.
 */
interface UiSerializable

/**
 * Companion of a UiSerializable: the name of the navigation argument that carries it.
 */
interface UiSerializableParser {
    val serializedKeyName: String
}

/**
 * Turns configs into URL-safe Base64 JSON for routes and back.
 */
class UiSerializer(private val gson: Gson = Gson()) {

    fun toBase64(model: UiSerializable): String =
        Base64.encodeToString(gson.toJson(model).toByteArray(Charsets.UTF_8), BASE64_FLAGS)

    /** Null for a missing or unreadable payload. */
    fun <M : UiSerializable> fromBase64(payload: String?, model: Class<M>): M? =
        payload?.takeIf { it.isNotEmpty() }?.let {
            runCatching { gson.fromJson(String(Base64.decode(it, BASE64_FLAGS), Charsets.UTF_8), model) }.getOrNull()
        }

    private companion object {
        const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    }
}
