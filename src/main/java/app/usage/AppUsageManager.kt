/*
 * Supplies the app-specific session, device, user and serialization details that UsageManager uses
 * for usage events, mostly read from FlipboardManager.instance and shared preferences.
 * Construction makes this object the companion's instance and assigns a first session id. It also
 * schedules a daily session refresh on a Timer thread and calls networkBecameAvailable on each
 * network-connected state change. The companion's sendToFirebase is passed to the UsageManager
 * constructor alongside ::logToServer. reportCrash goes through instance, so it needs a manager to
 * have been constructed first.
 */
package app.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import app.experiments.Experiments
import app.experiments.variants.NglExperiment
import app.json.JsonIterators
import app.json.JsonSerializer
import app.toolbox.formatString
import flipboard.app.LocaleHelper
import flipboard.io.NetworkConnected
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.logToServer
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class AppUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(appContext, httpClient, Companion::sendToFirebase, ::logToServer) {

    /**
     * Null until init's first refreshSession call; the daily timer and any later refreshSession
     * call replace it.
     */
    private var sessionId: String? = null
    /**
     * Computed on first access, so a later change to isBriefingPlus does not change the reported
     * version.
     */
    private val appVersion: String by lazy {
        UsageManager.constructAppVersionString(
            if (FlipboardManager.instance.isBriefingPlus) "3.2.7" else "4.2.32",
            if (FlipboardManager.instance.isBriefingPlus) 3112 else 4794,
            false,
            false
        )
    }

    override fun getSessionId() = sessionId

    override fun getVersion() = appVersion

    override fun getUsageUrl() = ServiceConfig.current().usageV2Host

    override fun getProductType() = if (FlipboardManager.instance.isBriefingPlus) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android

    override fun getActivatedVersion() = FlipboardManager.instance.activatedVersion

    override fun getUdid() = FlipboardManager.instance.udid

    override fun getUserId() = FlipboardManager.instance.user.userId.toLong()

    override fun getNetwork() = FlipboardManager.instance.networkManager.networkType

    /**
     * Reports true when the from_briefing preference is set, and null rather than false otherwise.
     */
    override fun getFromBriefing() = if (FlipboardManager.instance.sharedPreferences.getBoolean("from_briefing", false)) true else null

    override fun getReferringCampaign() = FlipboardManager.instance.sharedPreferences.getString("campaign", null)

    override fun getContentGuideEdition() = FlipboardManager.instance.contentGuideEdition?.locale ?: LocaleHelper.contentGuideLocale()

    override fun getAppMode() = FlipboardManager.instance.appMode.id

    override fun getNetworkOperatorName() = (FlipboardManager.instance.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName

    override fun getVariant() = if (NglExperiment.isEnabled()) "ngl" else null

    /**
     * Must be paired with finishedUpload so the shared activeUploads counter returns to its
     * earlier value.
     */
    override fun startingUpload() {
        FlipboardManager.instance.networkManager.activeUploads.incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardManager.instance.networkManager.activeUploads.decrementAndGet()
    }

    override fun serialize(usageEvent: Any) = JsonSerializer.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) = JsonSerializer.writeJson(usageEvent, outputStream)

    override fun readValues(inputStream: InputStream): List<UsageEvent>? = JsonIterators.toList(JsonSerializer.readValues(inputStream, UsageEvent::class.java))

    override fun getRunningExperiments() = Experiments.runningExperiments()

    fun refreshSession() {
        val prefs = FlipboardManager.instance.sharedPreferences

        // Every call increments both counters, including the daily timer's calls; apply saves them
        // asynchronously, while the id below uses the incremented launchCount.
        var launchCount = prefs.getInt("launchCount", 0)
        var currentVersionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0)
        launchCount++
        currentVersionLaunchCount++
        prefs.edit()
                .putInt("launchCount", launchCount)
                .putInt("currentVersionLaunchCount", currentVersionLaunchCount)
                .apply()

        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR) % 100
        val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
        // For example, with year % 100 = 7, day of year 36 and launchCount 1234, the id is
        // 07-036-34; the launch part wraps at 100, so ids can repeat.
        sessionId = "%02d-%03d-%02d".formatString(year, dayOfYear, launchCount % 100)
    }

    companion object {
        /**
         * Adds one crash_report event carrying crashInfo's last section, item, source URL and
         * entered screen, the exception class name as type and the thread name as target_id; it
         * throws UninitializedPropertyAccessException if no manager exists yet.
         */
        fun reportCrash(thread: Thread, ex: Throwable) {
            instance.addToCache(listOf(
                    UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                        .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                        .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                        .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                        .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                        .set(UsageEvent.CommonEventData.target_id, thread.name)))
        }

        /**
         * Assigned in init, so the most recently constructed manager wins; other classes can read
         * it but cannot assign it.
         */
        lateinit var instance: AppUsageManager
            private set

        fun sendToFirebase(usageEvent: UsageEvent) {
            val firebaseAnalytics = FlipboardManager.instance.analytics
            // Joins the string forms of category and action with an underscore.
            val eventName = usageEvent.event_category.toString() + "_" + usageEvent.event_action
            val params = Bundle()
            for ((key, value) in usageEvent.event_data) {
                // Copies each event_data entry into the Bundle by runtime type; keys are cast to
                // String, and other value types are stored via toString, so Boolean true becomes
                // the string "true".
                when (value) {
                    is Int -> params.putInt(key as String, value)
                    is Long -> params.putLong(key as String, value)
                    is String -> params.putString(key as String, value)
                    is Float -> params.putFloat(key as String, value)
                    is Double -> params.putDouble(key as String, value)
                    else -> params.putString(key as String, value.toString())
                }
            }
            firebaseAnalytics.logEvent(eventName, params)
        }
    }

    init {
        // Publishes this object as the companion instance that reportCrash uses.
        instance = this

        // Start a new session every day, about a minute before midnight
        val cal = Calendar.getInstance()
        // Offset is the time since midnight, in whole minutes, plus one minute; at 22:30 it is
        // 22h31m, so the first run is 1h29m later, at 23:59, and at 23:59 the delay is zero.
        val offset = cal.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + cal.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS
        // The Timer owns a non-daemon thread, so refreshSession runs off the calling thread;
        // scheduling is fixed-delay, so later runs can drift from 23:59.
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                refreshSession()
            }
        }, DateUtils.DAY_IN_MILLIS - offset, DateUtils.DAY_IN_MILLIS)

        // Gives the manager a session id immediately instead of waiting for the first timer run.
        refreshSession()

        // Only NetworkConnected states reach networkBecameAvailable.
        FlipboardManager.instance.networkManager.stateChanges().filter { it is NetworkConnected }.subscribe { networkBecameAvailable() }

    }
}
