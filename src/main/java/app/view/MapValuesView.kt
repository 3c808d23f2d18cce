/*
 * Exposes a ValueMap's values as a live collection. Size, emptiness, membership, iteration, single
 * removal and clearing all go to the map, and adding is refused. Bulk removal and retention call
 * the map's checkIsMutable first, then use the inherited pass over the values iterator.
 */
package app.view

internal class MapValuesView<V>(private val backingMap: ValueMap<*, V>) :
    AbstractMutableCollection<V>() {
    override val size: Int
        get() = backingMap.size

    /**
     * A value cannot be added without a key, so this always throws.
     */
    override fun add(element: V): Boolean {
        throw UnsupportedOperationException()
    }

    override fun addAll(elements: Collection<V>): Boolean {
        throw UnsupportedOperationException()
    }

    override fun clear() =
        backingMap.clear()

    override fun contains(element: V): Boolean =
        backingMap.containsValue(element)

    override fun isEmpty(): Boolean =
        backingMap.isEmpty()

    override fun iterator(): MutableIterator<V> {
        return backingMap.valuesIterator()
    }

    override fun remove(element: V): Boolean =
        backingMap.removeValue(element)

    override fun removeAll(elements: Collection<V>): Boolean {
        backingMap.checkIsMutable()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<V>): Boolean {
        backingMap.checkIsMutable()
        return super.retainAll(elements)
    }
}
