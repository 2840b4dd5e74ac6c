package app.cache

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type
import java.util.concurrent.FutureTask

/**
 * Keeps up to size recent values in memory in front of persister; memory misses fall back to
 * persister. remove and clear run after the background writes of earlier puts, and wait for them.
 */
class LruCachePersister(val persister: Persister, size: Int = 10) : Persister {
    private val lruCache = LruCache<String, Any>(size)

    override fun put(key: String, obj: Any) {
        // Memory is updated first, so a get right after put sees the value before the background
        // write ends.
        lruCache.put(key, obj)
        // Write through to the backing persister off the calling thread
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                persister.put(key, obj)
                return null
            }
        }.execute()
    }

    override fun clear() {
        lruCache.evictAll()
        FutureTask { persister.clear() }.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get()
    }

    override fun remove(key: String) {
        lruCache.remove(key)
        FutureTask { persister.remove(key) }.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get()
    }

    /**
     * A value loaded from persister is cached again; a null from both is never cached.
     */
    override fun <T : Any> get(key: String, type: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return (lruCache.get(key) ?: persister.get(key, type))
            ?.also { lruCache.put(key, it) } as T?
    }

    override fun <T : Any> get(key: String, type: Type): T? {
        @Suppress("UNCHECKED_CAST")
        return (lruCache.get(key) ?: persister.get<T>(key, type))
            ?.also { lruCache.put(key, it) } as T?
    }

    /**
     * Reads only persister, so puts still being written in the background may be absent.
     */
    override fun dump(): Map<String, Any> {
        return persister.dump()
    }
}
