package com.galdetia.app.ui.screens

import com.galdetia.app.data.model.MediaItem

// The item is looked up for its index, but every item gets the null content type
fun TrashItemContentTypeLambda(items: List<MediaItem>): (Int) -> Any? = { index -> items[index]; null }
