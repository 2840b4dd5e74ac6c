/*
 * Checks LruCachePersister wrapped around a Persister. Reads are served from memory first and fall
 * back to the wrapped persister. Writes show in memory at once and reach the persister on another
 * thread, and remove and clear reach both. MapPersister's latch-gated put lets a test hold a write
 * open and inspect the cache before and after it lands.
 */
package app.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LruCachePersisterTest {
    /** A caller's persister: a map whose writes wait for [writeAllowed]. */
    private class MapPersister(writes: Int = 1) : Persister {
        val map = ConcurrentHashMap<String, Any>()
        /**
         * Stays closed until a test counts it down, so each put blocks for up to five seconds;
         * meanwhile the test sees the cache ahead of its backing map.
         */
        val writeAllowed = CountDownLatch(1)
        /**
         * Counts down once per finished put, so a test passing writes = 2 waits for both puts to
         * land.
         */
        val written = CountDownLatch(writes)
        /**
         * Counts both get overloads, so cache misses, which fall through to here, can be told from
         * hits.
         */
        var reads = 0

        override fun put(key: String, obj: Any) {
            writeAllowed.await(5, TimeUnit.SECONDS)
            map[key] = obj
            written.countDown()
        }

        override fun clear() = map.clear()
        override fun remove(key: String) { map.remove(key) }

        @Suppress("UNCHECKED_CAST")
        override fun <T : Any> get(key: String, type: Class<T>): T? { reads++; return map[key] as T? }

        @Suppress("UNCHECKED_CAST")
        override fun <T : Any> get(key: String, type: Type): T? { reads++; return map[key] as T? }

        override fun dump(): Map<String, Any> = HashMap(map)
    }

    @Test
    fun putIsSeenAtOnceAndWrittenThroughInTheBackground() {
        val backing = MapPersister()
        val cache = LruCachePersister(backing)
        cache.put("k", "v")
        assertEquals("v", cache.get("k", String::class.java))
        // dump reads the backing map, still empty because its put is parked on writeAllowed. So
        // the write runs off the calling thread, while the get above was served from memory.
        assertTrue(cache.dump().isEmpty())
        backing.writeAllowed.countDown()
        assertTrue(backing.written.await(5, TimeUnit.SECONDS))
        assertEquals(mapOf("k" to "v"), cache.dump())
    }

    @Test
    fun missFallsBackToPersisterAndCachesAgainButNeverNull() {
        val backing = MapPersister()
        val cache = LruCachePersister(backing)
        assertNull(cache.get("k", String::class.java))
        backing.map["k"] = "stored"
        assertEquals("stored", cache.get<String>("k", String::class.java as Type))
        backing.map.remove("k")
        assertEquals("stored", cache.get("k", String::class.java))
        // Two reads: the first, null miss, which was not cached, and the Type-overload lookup that
        // found and kept the value. The third get came from memory even though the persister no
        // longer has the key.
        assertEquals(2, backing.reads)
    }

    @Test
    fun removeAndClearReachBoth() {
        // The latch opens at once, so both writes land straight away and written waits for the two
        // of them.
        val backing = MapPersister(2).apply { writeAllowed.countDown() }
        val cache = LruCachePersister(backing)
        cache.put("a", 1)
        cache.put("b", 2)
        assertTrue(backing.written.await(5, TimeUnit.SECONDS))
        cache.remove("a")
        assertNull(cache.get("a", Int::class.javaObjectType))
        cache.clear()
        assertTrue(backing.map.isEmpty())
        assertNull(cache.get("b", Int::class.javaObjectType))
    }

    @Test
    fun removeAndClearRightAfterPutAreNotUndoneByItsWrite() {
        val backing = MapPersister(2)
        val cache = LruCachePersister(backing)
        // Opens the latch after 200 ms, so both puts are still waiting when remove and clear run.
        // The map must still end empty, so the queued writes of a and b do not bring them back
        // after the later remove and clear.
        thread { Thread.sleep(200); backing.writeAllowed.countDown() }
        cache.put("a", 1)
        cache.remove("a")
        cache.put("b", 2)
        cache.clear()
        assertTrue(backing.written.await(5, TimeUnit.SECONDS))
        assertTrue(backing.map.isEmpty())
        assertNull(cache.get("a", Int::class.javaObjectType))
    }
}
