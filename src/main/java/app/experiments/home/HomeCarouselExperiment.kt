/*
 * Looks up home_carousel among the stored variants, reading the preferences on every call.
 */
package app.experiments.home

import app.experiments.Experiments

/** The "home_carousel" experiment: the variant the user is in, 0 when none. */
object HomeCarouselExperiment {
    @JvmStatic
    fun getVariant(): Int = Experiments.runningExperiments()["home_carousel"] ?: 0
}
