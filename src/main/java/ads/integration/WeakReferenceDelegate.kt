/*
 * Property delegate, used with by, that keeps the owner from holding its value alive. Each set
 * replaces the WeakReference instead of changing it, so a read gives null after the value is
 * collected or after null was set.
 */
package ads.integration

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * Property delegate that holds its value weakly; a collected value reads as null.
 */
class WeakReferenceDelegate<T>(value: T?) {

    private var reference = WeakReference(value)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference(value)
    }
}
