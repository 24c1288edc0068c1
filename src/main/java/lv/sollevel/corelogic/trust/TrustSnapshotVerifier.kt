/*
 * Turns a Gson JsonElement tree into one fixed text form, so the same JSON content always gives
 * the same string. Objects recurse with their keys sorted and arrays keep their order. Strings go
 * through the private escaper. Booleans and null are written as literals, and other primitives use
 * Gson's own text.
 */
package lv.sollevel.corelogic.trust

import com.google.gson.JsonElement

/**
 * Produces a canonical JSON representation: lexicographically sorted JSON object keys,
 * JSON arrays in their existing order, no insignificant whitespace.
 */
fun canonicalTrustJson(element: JsonElement): String =
    when {
        // Keys are sorted in String natural order, which compares UTF-16 code units, so "B" comes
        // before "a".
        element.isJsonObject ->
            element.asJsonObject.keySet().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                "${canonicalTrustJsonString(key)}:${canonicalTrustJson(element.asJsonObject[key])}"
            }
        element.isJsonArray ->
            element.asJsonArray.joinToString(prefix = "[", postfix = "]", separator = ",") { item -> canonicalTrustJson(item) }
        element.isJsonNull -> "null"
        // Numbers fall through to the else branch and are not normalised, so 1 and 1.0 give
        // different text.
        element.asJsonPrimitive.isString -> canonicalTrustJsonString(element.asString)
        element.asJsonPrimitive.isBoolean -> element.asBoolean.toString()
        else -> element.asJsonPrimitive.toString()
    }

private fun canonicalTrustJsonString(value: String): String = buildString {
    append('"')
    value.forEach { character ->
        when (character) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else ->
                if (character.code < 0x20) {
                    append("\\u")
                    append(character.code.toString(16).padStart(4, '0'))
                } else {
                    append(character)
                }
        }
    }
    append('"')
}
