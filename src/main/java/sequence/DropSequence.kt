package sequence

/**
 * A sequence that returns the elements of the underlying [sequence] except the first [count] ones.
 */
internal class DropSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : Sequence<T>, DroppableSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun drop(n: Int): Sequence<T> {
        // For example, count 2 and n 3 give one DropSequence that skips 5, while count
        // Int.MAX_VALUE and n 1 overflow to a negative total.
        val total = count + n
        // on overflow wrap this sequence instead of merging the counts
        return if (total < 0) DropSequence(this, n) else DropSequence(sequence, total)
    }

    override fun iterator(): Iterator<T> = object : MutableIterator<T> {
        val iterator = sequence.iterator()
        var left = count

        // Skipping waits for the first hasNext or next; with fewer than count elements, hasNext
        // returns false.
        private fun drop() {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
        }

        override fun hasNext(): Boolean {
            drop()
            return iterator.hasNext()
        }

        override fun next(): T {
            drop()
            return iterator.next()
        }

        override fun remove() {
            throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}
