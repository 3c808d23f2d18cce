/*
 * Wraps a LinkedHashMap so reads go straight to it while each write override first calls
 * checkIsMutable, which throws once makeReadOnly has run. The flag is never cleared, so freezing
 * is one-way. Lookups not overridden here, such as get, fall back to AbstractMutableMap scanning
 * entries, and removal by value goes through valuesIterator, whose remove checks the same flag.
 */
package app.view

/**
 * A map kept in insertion order that makeReadOnly() freezes; values is a live view over it.
 */
internal class ValueMap<K, V> : AbstractMutableMap<K, V>() {
    private val backing = LinkedHashMap<K, V>()
    private var readOnly = false

    /**
     * Returns the same map so it can be frozen at the end of a call chain; nothing resets the
     * flag.
     */
    fun makeReadOnly(): ValueMap<K, V> = apply { readOnly = true }

    fun checkIsMutable() {
        if (readOnly) throw UnsupportedOperationException("ValueMap is read-only")
    }

    override val size: Int
        get() = backing.size

    /**
     * When frozen, the entries come from an unmodifiable wrapper, so removing through the entry
     * set or its iterator throws instead of going around checkIsMutable.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = if (readOnly) java.util.Collections.unmodifiableMap(backing).entries else backing.entries

    override val values: MutableCollection<V>
        get() = MapValuesView(this)

    override fun put(key: K, value: V): V? {
        checkIsMutable()
        return backing.put(key, value)
    }

    override fun remove(key: K): V? {
        checkIsMutable()
        return backing.remove(key)
    }

    override fun clear() {
        checkIsMutable()
        backing.clear()
    }

    override fun containsValue(value: V): Boolean = backing.containsValue(value)

    override fun isEmpty(): Boolean = backing.isEmpty()

    /**
     * Iterates the backing values in insertion order; only remove changes the map, and it is
     * refused on a frozen map while hasNext and next keep working.
     */
    fun valuesIterator(): MutableIterator<V> = object : MutableIterator<V> {
        private val iterator = backing.values.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
        override fun remove() {
            checkIsMutable()
            iterator.remove()
        }
    }

    /**
     * Removes the first entry holding element.
     */
    fun removeValue(element: V): Boolean {
        // Scans in insertion order and stops at the first match, so with duplicate values only the
        // earliest entry goes; on a frozen map the remove throws UnsupportedOperationException.
        val iterator = valuesIterator()
        while (iterator.hasNext()) {
            if (iterator.next() == element) {
                iterator.remove()
                return true
            }
        }
        return false
    }
}
