package app.toolbox

import java.util.Locale

/** String.format with this string as the pattern; ASCII digits whatever the device's language. */
fun String.formatString(vararg args: Any?): String = String.format(Locale.US, this, *args)
