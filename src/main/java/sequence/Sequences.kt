package sequence

/**
 * Returns a [Sequence] that iterates over the elements obtained from [this] iterator.
 *
 * Note that this sequence *can be iterated only once*.
 */
public fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

/**
 * Returns a [Sequence], which returns the same values as the receiver sequence, but ensures its
 * iterator is used only once.
 */
public fun <T> Sequence<T>.constrainOnce(): Sequence<T> =
    if (this is SingleUseSequence<*>)
        /**
         * An already single-use sequence is returned unwrapped, so repeated calls never nest
         * wrappers.
         */
        this
    else
        SingleUseSequence(this)
