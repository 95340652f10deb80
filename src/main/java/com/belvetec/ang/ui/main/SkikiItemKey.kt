/*
 * Maps a list index to the key of the element there.
 */
package com.belvetec.ang.ui.main

internal class SkikiItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = key(items[index])
}
