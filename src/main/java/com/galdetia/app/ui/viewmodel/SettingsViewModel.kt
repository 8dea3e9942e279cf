/*
 * Exposes the settings screen's preferences as StateFlows, writes changes back, and reports and
 * clears the thumbnail cache. Each PreferencesManager flow becomes a StateFlow that stays active
 * for five seconds after its last subscriber leaves and shows a fixed default until the first
 * stored value arrives. Setters only launch a write in viewModelScope; the new value reaches the
 * UI by flowing back through the matching preference flow. The cache size is read at creation and
 * again after each clear.
 */
package com.galdetia.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galdetia.app.GalleryApplication
import com.galdetia.app.data.local.PreferencesManager
import com.galdetia.app.data.local.ThemeMode
import com.galdetia.app.data.model.SortOrder
import com.galdetia.app.data.model.TimelineViewMode
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the Settings screen.
 * Reads and writes user preferences via PreferencesManager.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the application object is not a GalleryApplication.
     */
    private val app = application as GalleryApplication
    private val preferencesManager: PreferencesManager = app.preferencesManager
    private val repository = app.mediaRepository

    val themeMode: StateFlow<ThemeMode> = preferencesManager.themeMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ThemeMode.SYSTEM)

    val dynamicColor: StateFlow<Boolean> = preferencesManager.dynamicColor
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val defaultViewMode: StateFlow<TimelineViewMode> = preferencesManager.defaultViewMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TimelineViewMode.ALL_PHOTOS)

    val gridColumns: StateFlow<Int> = preferencesManager.gridColumns
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 3)

    val sortOrder: StateFlow<SortOrder> = preferencesManager.sortOrder
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SortOrder.NEWEST_FIRST)

    val showVideoDuration: StateFlow<Boolean> = preferencesManager.showVideoDuration
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val slideshowInterval: StateFlow<Int> = preferencesManager.slideshowIntervalSeconds
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 4)

    // Cache size
    private val _cacheSizeFormatted = MutableStateFlow("Calculating...")
    val cacheSizeFormatted: StateFlow<String> = _cacheSizeFormatted.asStateFlow()

    init {
        updateCacheSize()
    }

    /**
     * Reads the size synchronously on whichever thread calls it, including during construction
     * through init.
     */
    fun updateCacheSize() {
        val bytes = repository.getCacheSizeBytes()
        _cacheSizeFormatted.value = formatBytes(bytes)
    }

    /**
     * The cache size is refreshed before onCleared runs, so the flow is current when the callback
     * fires. If the ViewModel is cleared first, the coroutine is cancelled and onCleared is never
     * called.
     */
    fun clearCache(onCleared: (String) -> Unit = {}) {
        viewModelScope.launch {
            val freedBytes = repository.clearThumbnailCache()
            updateCacheSize()
            onCleared(formatBytes(freedBytes))
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { preferencesManager.setThemeMode(mode) }
    }

    fun setDynamicColor(enabled: Boolean) {
        viewModelScope.launch { preferencesManager.setDynamicColor(enabled) }
    }

    fun setDefaultViewMode(mode: TimelineViewMode) {
        viewModelScope.launch { preferencesManager.setDefaultViewMode(mode) }
    }

    fun setGridColumns(cols: Int) {
        viewModelScope.launch { preferencesManager.setGridColumns(cols) }
    }

    fun setSortOrder(order: SortOrder) {
        viewModelScope.launch { preferencesManager.setSortOrder(order) }
    }

    fun setShowVideoDuration(show: Boolean) {
        viewModelScope.launch { preferencesManager.setShowVideoDuration(show) }
    }

    fun setSlideshowInterval(seconds: Int) {
        viewModelScope.launch { preferencesManager.setSlideshowInterval(seconds) }
    }

    fun refreshLibrary() {
        repository.refresh()
    }

    /**
     * Zero or negative input returns "0 KB". For example, 1536 bytes gives log10(1536)/log10(1024)
     * ≈ 1.06, which truncates to 1, and 1536/1024 = 1.5, so the result is "1.5 KB".
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 KB"
        val units = arrayOf("B", "KB", "MB", "GB")
        // Truncation picks the largest unit not above the value. The cap keeps huge sizes in GB,
        // so 2 TiB prints as "2048.0 GB".
        val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
            .coerceAtMost(units.size - 1)
        val value = bytes / 1024.0.pow(digitGroups)
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US, "%.1f %s", value, units[digitGroups])
    }
}
