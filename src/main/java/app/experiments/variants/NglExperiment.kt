/*
 * Reads the stored ngl variant on every call; any other variant, or none, means off.
 */
package app.experiments.variants

import app.experiments.Experiments

/** The "ngl" experiment: on for users in its variant 1. */
object NglExperiment {
    @JvmStatic
    fun isEnabled() = Experiments.runningExperiments()["ngl"] == 1
}
