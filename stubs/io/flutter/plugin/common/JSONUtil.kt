// Stand-in for the Flutter engine's JSONUtil, which no registry serves: converts between Kotlin
// maps, collections and scalars and org.json values.
package io.flutter.plugin.common

import org.json.JSONArray
import org.json.JSONObject

object JSONUtil {
    /** Maps become JSONObject, collections JSONArray, null JSONObject.NULL; scalars stay. */
    fun wrap(o: Any?): Any? = when (o) {
        // Arrays and objects of other types come back unchanged, unlike Flutter, which wraps
        // arrays as JSONArray.
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { o.forEach { (k, v) -> put(k.toString(), wrap(v)) } }
        is Collection<*> -> JSONArray().apply { o.forEach { put(wrap(it)) } }
        else -> o
    }

    /** JSONObject becomes a map, JSONArray a list and JSONObject.NULL null, nested. */
    fun unwrap(o: Any?): Any? = when (o) {
        JSONObject.NULL -> null
        is JSONObject -> o.keys().asSequence().associateWith { unwrap(o.get(it)) }
        is JSONArray -> (0 until o.length()).map { unwrap(o.get(it)) }
        else -> o
    }
}
