/*
 * Keeps usage events on disk until the server takes them, using two files. New events are appended
 * to the cache file; an upload renames the cache to the sending file, reads it as one batch and
 * posts it, deleting it only after a successful response. The uploading flag and both files change
 * only under the manager's lock, which also covers appends, so a rename never splits an append.
 * Every submit and every networkBecameAvailable call tries an upload, and each success starts the
 * next.
 */
package flipboard.toolbox.usage

import android.content.Context
import android.net.ConnectivityManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Collects usage events: stamps each with the common fields that the getters give, forwards it
 * through [firebaseSender], appends it to a cache file and uploads the cache as JSON to
 * [getUsageUrl] while the network is connected. A batch that fails to upload stays cached and goes
 * with the next upload; [serverLogger] hears of uploads the server refuses and of unreadable caches.
 */
abstract class UsageManager(
    private val appContext: Context,
    private val httpClient: OkHttpClient,
    private val firebaseSender: (UsageEvent) -> Unit,
    private val serverLogger: (String) -> Unit
) {
    private val cacheFile = File(appContext.filesDir, "usage_events.json")
    /** The batch being uploaded, or one that failed to upload; sent before the cache. */
    private val sendingFile = File(appContext.filesDir, "usage_events_sending.json")
    /**
     * Set under the lock by upload and cleared by finished, so that at most one batch is in
     * flight.
     */
    private var uploading = false

    init {
        // Runs in the base class's init, so the instance is published before a subclass's own
        // initializers have run.
        current = this
    }

    abstract fun getSessionId(): String?
    abstract fun getVersion(): String
    abstract fun getUsageUrl(): String
    abstract fun getProductType(): UsageEvent.ProductType
    abstract fun getActivatedVersion(): String?
    abstract fun getUdid(): String
    abstract fun getUserId(): Long
    abstract fun getNetwork(): String
    abstract fun getFromBriefing(): Boolean?
    abstract fun getReferringCampaign(): String?
    abstract fun getContentGuideEdition(): String
    abstract fun getAppMode(): String
    abstract fun getNetworkOperatorName(): String
    abstract fun getVariant(): String?
    abstract fun getRunningExperiments(): Map<String, Int>
    abstract fun startingUpload()
    abstract fun finishedUpload()
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>?

    fun submit(event: UsageEvent) {
        // addToCache stamps the event first, so firebaseSender receives it with its common fields
        // filled.
        addToCache(listOf(event))
        firebaseSender(event)
        upload()
    }

    /** Stamps the events and appends them to the cache; they leave it with the next upload. */
    fun addToCache(events: List<UsageEvent>) {
        // The getters run outside the lock; only the file append holds it.
        events.forEach { stamp(it) }
        synchronized(this) {
            // Each event is serialized onto the end of the file, so after the rename readValues
            // gets this concatenation.
            FileOutputStream(cacheFile, true).use { out -> events.forEach { serialize(it, out) } }
        }
    }

    fun networkBecameAvailable() {
        upload()
    }

    private fun stamp(event: UsageEvent) = event.apply {
        session_id = getSessionId()
        app_version = getVersion()
        product_type = getProductType()
        activated_version = getActivatedVersion()
        udid = getUdid()
        user_id = getUserId()
        network = getNetwork()
        from_briefing = getFromBriefing()
        referring_campaign = getReferringCampaign()
        content_guide_edition = getContentGuideEdition()
        app_mode = getAppMode()
        network_operator = getNetworkOperatorName()
        variant = getVariant()
        experiments = getRunningExperiments()
    }

    private fun isConnected() =
        (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** Uploads one batch unless one is on its way; each success sends the next. */
    private fun upload() {
        val events = synchronized(this) {
            // Returns without a batch while an upload runs, while offline, or when there is no
            // sending file and the cache cannot be renamed. A leftover sending file is always sent
            // before the cache is touched.
            if (uploading || !isConnected() || !(sendingFile.exists() || cacheFile.renameTo(sendingFile))) return
            // An empty or unreadable batch deletes the sending file, so the next attempt renames
            // the cache instead.
            readBatch().also { if (it.isEmpty()) sendingFile.delete() else uploading = true }
        }
        if (events.isEmpty()) return
        startingUpload()
        // An unparsable usage URL counts as a failed upload, so the batch stays on disk.
        val url = HttpUrl.parse(getUsageUrl())
        if (url == null) {
            finished(false)
            return
        }
        val body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), serialize(events))
        httpClient.newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finished(false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (!response.isSuccessful) serverLogger("usage upload refused: HTTP ${response.code()}")
                // Any non-2xx status keeps the batch for the next attempt.
                finished(response.isSuccessful)
            }
        })
    }

    private fun readBatch(): List<UsageEvent> = try {
        // A null result from readValues counts as empty; an exception is reported and that batch
        // is dropped the same way.
        sendingFile.inputStream().use { readValues(it) } ?: emptyList()
    } catch (e: Exception) {
        serverLogger("usage cache unreadable, dropped: $e")
        emptyList()
    }

    private fun finished(sent: Boolean) {
        synchronized(this) {
            uploading = false
            if (sent) sendingFile.delete()
        }
        finishedUpload()
        // Only a success chains another upload; after a failure nothing retries until the next
        // submit or networkBecameAvailable.
        if (sent) upload()
    }

    /**
     * current is volatile so submits on any thread see the newest manager.
     * constructAppVersionString appends both suffixes when both flags are set, for example
     * "4.2.32-4794-beta-debug".
     */
    companion object {
        /** The manager that [UsageEvent.submit] hands events to: the last one built. */
        @Volatile
        lateinit var current: UsageManager
            private set

        /** "4.2.32-4794", with "-beta" and "-debug" for such builds. */
        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, beta: Boolean, debug: Boolean) =
            "$versionName-$versionCode" + (if (beta) "-beta" else "") + (if (debug) "-debug" else "")
    }
}
