/*
 * Turns an index into its item's content type using the supplied function.
 */
package com.galdetia.app.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
