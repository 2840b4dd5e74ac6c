/*
 * Keeps the user's experiment variants in a private SharedPreferences file, one int per experiment
 * id. update replaces the whole set, and runningExperiments reads it back.
 */
package app.experiments

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * The experiments this user takes part in, by id with the variant each put the user in. The
 * service assigns them; they are kept in their own preferences file across launches.
 */
object Experiments {
    private fun prefs() = FlipboardManager.getInstance().context.getSharedPreferences("experiments", Context.MODE_PRIVATE)

    /** Replaces the running experiments with the ones the service assigned. */
    @JvmStatic
    fun update(experiments: Map<String, Int>) {
        // clear() on the same editor drops experiments the service no longer assigns; apply() then
        // writes the change asynchronously.
        val editor = prefs().edit().clear()
        experiments.forEach { (id, variant) -> editor.putInt(id, variant) }
        editor.apply()
    }

    /**
     * Preference entries that are not Int are skipped.
     */
    @JvmStatic
    fun runningExperiments(): Map<String, Int> = prefs().all.mapNotNull { (id, v) -> (v as? Int)?.let { id to it } }.toMap()
}
