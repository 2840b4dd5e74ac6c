/*
 * Builds the content guide edition from the default locale by joining language and country with an
 * underscore. A locale with no country gives the language alone, e.g. "fr".
 */
package flipboard.app

import java.util.Locale

object LocaleHelper {
    /** The content guide edition for the device's language and country, such as "en_US". */
    @JvmStatic
    fun contentGuideLocale(): String = Locale.getDefault().let { if (it.country.isEmpty()) it.language else "${it.language}_${it.country}" }
}
