/*
 * Turns pinch and drag gestures into zoom and pan values held in caller-owned state. Each gesture
 * waits for a first touch, then applies every event's zoom and pan until no pointer is pressed.
 */
package com.galdetia.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectZoomAndPan(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    awaitEachGesture {
        awaitFirstDown()
        do {
            val event = awaitPointerEvent()
            val zoomChange = event.calculateZoom()
            val panChange = event.calculatePan()

            // Zoom multiplies the current scale and is clamped to 1–4, for example 3.5 × 1.5 =
            // 5.25 becomes 4.
            scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 4f)

            // Panning is only allowed while zoomed in
            if (scale.floatValue > 1f) {
                val newOffset = offset.value + panChange
                offset.value = newOffset
            } else {
                // At scale 1 the offset resets, so zooming fully out recenters the image.
                offset.value = Offset.Zero
            }
        } while (event.changes.any { it.pressed })
    }
}
