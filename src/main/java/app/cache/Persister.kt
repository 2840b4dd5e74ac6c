/*
 * Contract for object stores keyed by string. Values go in with put and come back typed by a Class
 * or a generic Type, and dump exposes every entry.
 */
package app.cache

import app.cache.api.KeyValueStore
import java.lang.reflect.Type

/**
 * A key-value store of objects; implementations decide where the values live.
 */
interface Persister : KeyValueStore {
    fun put(key: String, obj: Any)

    fun clear()

    fun remove(key: String)

    fun <T : Any> get(key: String, type: Class<T>): T?

    fun <T : Any> get(key: String, type: Type): T?

    fun dump(): Map<String, Any>
}
