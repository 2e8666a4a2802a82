/*
 * Stand-in for Anko's intent helpers (org.jetbrains.anko, anko-commons), which no registry serves:
 * intentFor<T>(pairs) builds an explicit Intent for class T with the pairs as extras,
 * startActivity<T>(pairs) starts it, and Context.ctx is the context itself.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

val Context.ctx: Context
    get() = this

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    putExtras(Intent(this, T::class.java), params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(intentFor<T>(*params))
}

/** Puts each pair into [intent] with the putExtra overload of its value's type (the app passes Longs). */
@PublishedApi
internal fun putExtras(intent: Intent, params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        when (value) {
            is Long -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has an unsupported type ${value?.javaClass?.name}")
        }
    }
    return intent
}
