// Stand-in for androidx.core.animation (androidx.core:core-animation), because that artifact isn't
// served: only the members the SDK uses, handing the work to android.animation.ValueAnimator.
package androidx.core.animation

import android.animation.TypeEvaluator

open class Animator {
    fun interface AnimatorUpdateListener {
        fun onAnimationUpdate(animation: Animator)
    }
}

/**
 * Unlike the library's class, this one has no public constructor, so instances come only from
 * ofObject.
 */
class ValueAnimator private constructor(private val animator: android.animation.ValueAnimator) : Animator() {
    var duration: Long
        get() = animator.duration
        set(value) {
            animator.duration = value
        }

    var startDelay: Long
        get() = animator.startDelay
        set(value) {
            animator.startDelay = value
        }

    val animatedValue: Any?
        get() = animator.animatedValue

    /** The listener receives this ValueAnimator, as the real library's does. */
    fun addUpdateListener(listener: AnimatorUpdateListener) {
        animator.addUpdateListener { listener.onAnimationUpdate(this) }
    }

    fun start() = animator.start()

    fun cancel() = animator.cancel()

    companion object {
        @JvmStatic
        fun ofObject(evaluator: TypeEvaluator<*>, vararg values: Any): ValueAnimator =
            ValueAnimator(android.animation.ValueAnimator.ofObject(evaluator, *values))
    }
}
