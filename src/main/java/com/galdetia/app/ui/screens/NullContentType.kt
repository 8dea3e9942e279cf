package com.galdetia.app.ui.screens

// Content type that is always null, whatever the item
object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(it: Any?) = null
}
