package typecast

import kotlin.reflect.KClass

/**
 * Casts [o] to the type of this class reference, throwing [ClassCastException] when it is not
 * an instance of it.
 */
@Suppress("UNCHECKED_CAST")
public fun <T : Any> KClass<T>.cast(o: Any?): T {
    // Checking first lets a mismatch fail with a message naming the target type.
    if (isInstance(o)) return o as T

    throw ClassCastException("Value cannot be cast to $qualifiedName")
}
