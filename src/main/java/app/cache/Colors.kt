@file:JvmName("Colors")

package app.cache

import android.content.Context
import androidx.core.content.ContextCompat

/** The colour of a colour resource, as an ARGB int. */
fun Context.getColorCompat(id: Int): Int = ContextCompat.getColor(this, id)
