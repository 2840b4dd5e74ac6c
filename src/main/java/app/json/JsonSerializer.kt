/*
 * Wraps one shared Gson instance to convert objects to and from JSON strings and streams.
 */
package app.json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's JSON reading and writing (Gson).
 */
object JsonSerializer {
    private val gson = Gson()

    @JvmStatic
    fun toJson(obj: Any): String = gson.toJson(obj)

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)

    /** Writes one JSON value to the stream, leaving it open for more. */
    @JvmStatic
    fun writeJson(obj: Any, out: OutputStream) {
        val writer = out.writer()
        gson.toJson(obj, writer)
        // flush() pushes the writer's buffered characters to the stream without closing it, so
        // later values can be appended.
        writer.flush()
    }

    /** Reads the JSON values that follow each other in the stream, one at a time. */
    @JvmStatic
    fun <T> readValues(input: InputStream, type: Class<T>): Iterator<T> = iterator {
        val reader = JsonReader(input.reader())
        // Lenient mode lets the reader accept several top-level values in a row, as writeJson
        // leaves them.
        reader.isLenient = true
        // The iterator is lazy: each next() parses one value, and iteration ends at the end of the
        // input.
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            yield(gson.fromJson<T>(reader, type))
        }
    }
}
