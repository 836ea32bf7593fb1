/*
 * Copies extras from an activity's launching intent into fields declared on that activity's class
 * and marked with BindIntentData, using reflection. A field is written only when the bundle holds
 * its key, so call injectIntent before any such field is read.
 */
package com.renlalio.baselibrary.annotation

import android.app.Activity
import android.os.Parcelable
import java.util.Arrays

object InjectIntent {

    fun injectIntent(activity: Activity) {
        val activityClass: Class<*> = activity::class.java

        // With no extras there is nothing to bind, so every field keeps its initial value.
        val extras = activity.intent.extras ?: return
        // declaredFields lists only fields declared on the runtime class itself, not inherited
        // ones.
        for (field in activityClass.declaredFields) {
            if (field.isAnnotationPresent(BindIntentData::class.java)) {
                val bindIntentData = field.getAnnotation(BindIntentData::class.java)
                // A null or empty annotation value falls back to the field name, so a field named
                // userId is read from the extra "userId".
                val key = bindIntentData?.value.let {
                    if (it.isNullOrEmpty()) field.name else it
                }
                if (extras.containsKey(key)) {
                    var value = extras[key]
                    val componentType = field.type.componentType
                    if (field.type.isArray && componentType != null && Parcelable::class.java.isAssignableFrom(componentType)) {
                        // Bundle hands back Parcelable[]; copy into the field's own array type
                        val array = value as? Array<*>
                        value = Arrays.copyOf(array, array?.size ?: 0, field.type as Class<out Array<*>>)
                    }
                    // Lets set write private fields.
                    field.isAccessible = true
                    field.set(activity, value)
                }
            }
        }
    }
}
