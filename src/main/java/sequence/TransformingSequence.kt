package sequence

/**
 * A sequence which returns the results of applying the given [transformer] function to the values
 * in the underlying [sequence]
 */
internal class TransformingSequence<T, R>
constructor(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {
    override fun iterator(): Iterator<R> = object : MutableIterator<R> {
        val iterator = sequence.iterator()
        override fun hasNext() = iterator.hasNext()
        // The transformer runs on every next call and its results are not kept, so each new
        // iteration calls it again for every element.
        override fun next(): R = transformer(iterator.next())
        override fun remove() {
            throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}
