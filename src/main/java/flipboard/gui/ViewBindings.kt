/*
 * Lazy view properties. bindView looks up its child on the first read and caches it, throwing with
 * the property's name if the id is absent; bindDimen reads its resource again on every read.
 */
package flipboard.gui

import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A property that finds the child view with this id on first use. */
fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = object : ReadOnlyProperty<View, V> {
    private var view: V? = null

    override fun getValue(thisRef: View, property: KProperty<*>): V =
        view ?: (thisRef.findViewById<V>(id) ?: error("no view for ${property.name}")).also { view = it }
}

/** A dimension resource in whole pixels. */
fun View.bindDimen(id: Int): ReadOnlyProperty<View, Int> = ReadOnlyProperty { view, _ -> view.resources.getDimensionPixelSize(id) }
