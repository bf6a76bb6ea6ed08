package com.garmeto.gabp.ui

/** Maps a list index to the key of the item at that index. */
private class ItemKeyProvider(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws. The key is computed on every call, not cached.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
