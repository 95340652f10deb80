/*
 * Maps a list index to the content type of the element there.
 */
package com.belvetec.ang.ui.main

internal class SkikiItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
