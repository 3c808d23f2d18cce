// Stand-in for androidx.core.animation (androidx.core:core-animation), because that artifact isn't
// served: hands the work to android.animation.ArgbEvaluator.
package androidx.core.animation

import android.animation.TypeEvaluator

class ArgbEvaluator private constructor() : TypeEvaluator<Any> {
    private val platform = android.animation.ArgbEvaluator()

    override fun evaluate(fraction: Float, startValue: Any, endValue: Any): Any =
        platform.evaluate(fraction, startValue, endValue)

    companion object {
        private val instance = ArgbEvaluator()

        @JvmStatic
        fun getInstance(): ArgbEvaluator = instance
    }
}
