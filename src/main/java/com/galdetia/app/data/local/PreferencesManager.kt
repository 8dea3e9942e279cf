/*
 * Each setting pairs a typed key with a read flow and a suspending setter. A read maps the store's
 * whole preferences snapshot to one value and drops repeats, so a write to one key does not make
 * the other flows emit. A setter writes a single key through an edit.
 */
package com.galdetia.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.galdetia.app.data.model.SortOrder
import com.galdetia.app.data.model.TimelineViewMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * User settings, kept in the "settings" preferences file. Enums are stored by name, and a missing
 * or unknown name reads as the default. The store lives as long as [scope]; only one store may be
 * active on the file at a time, so cancel the scope before opening another one.
 */
class PreferencesManager(
    context: Context,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {
    /**
     * The lambda only names the file; with the default scope, the store's work runs on the IO
     * dispatcher.
     */
    private val dataStore = PreferenceDataStoreFactory.create(scope = scope) {
        context.preferencesDataStoreFile("settings")
    }

    /**
     * These key names are what is stored on disk; renaming one makes its stored value read as the
     * default.
     */
    private val themeModeKey = stringPreferencesKey("theme_mode")
    private val dynamicColorKey = booleanPreferencesKey("dynamic_color")
    private val defaultViewModeKey = stringPreferencesKey("default_view_mode")
    private val gridColumnsKey = intPreferencesKey("grid_columns")
    private val sortOrderKey = stringPreferencesKey("sort_order")
    private val showVideoDurationKey = booleanPreferencesKey("show_video_duration")
    private val slideshowIntervalKey = intPreferencesKey("slideshow_interval_seconds")

    /**
     * When a key is absent the defaults apply: system theme, dynamic colour on, the all-photos
     * view, 3 columns, newest first, durations shown and 4 seconds per slide.
     */
    val themeMode: Flow<ThemeMode> = enumFlow(themeModeKey, ThemeMode.entries, ThemeMode.SYSTEM)
    val dynamicColor: Flow<Boolean> = pref(dynamicColorKey, true)
    val defaultViewMode: Flow<TimelineViewMode> =
        enumFlow(defaultViewModeKey, TimelineViewMode.entries, TimelineViewMode.ALL_PHOTOS)
    val gridColumns: Flow<Int> = pref(gridColumnsKey, 3)
    val sortOrder: Flow<SortOrder> = enumFlow(sortOrderKey, SortOrder.entries, SortOrder.NEWEST_FIRST)
    val showVideoDuration: Flow<Boolean> = pref(showVideoDurationKey, true)
    val slideshowIntervalSeconds: Flow<Int> = pref(slideshowIntervalKey, 4)

    suspend fun setThemeMode(mode: ThemeMode) = set(themeModeKey, mode.name)
    suspend fun setDynamicColor(enabled: Boolean) = set(dynamicColorKey, enabled)
    suspend fun setDefaultViewMode(mode: TimelineViewMode) = set(defaultViewModeKey, mode.name)
    suspend fun setGridColumns(columns: Int) = set(gridColumnsKey, columns)
    suspend fun setSortOrder(order: SortOrder) = set(sortOrderKey, order.name)
    suspend fun setShowVideoDuration(show: Boolean) = set(showVideoDurationKey, show)
    suspend fun setSlideshowInterval(seconds: Int) = set(slideshowIntervalKey, seconds)

    /**
     * Example: with no grid_columns entry the flow emits 3; after setGridColumns(4) it emits 4,
     * and a later edit of a different key emits nothing because the value did not change.
     */
    private fun <T> pref(key: Preferences.Key<T>, default: T): Flow<T> =
        dataStore.data.map { it[key] ?: default }.distinctUntilChanged()

    /**
     * The stored string is compared by exact, case-sensitive name with each entry in turn, so a
     * stored "dark" would not match DARK and would read as the default.
     */
    private fun <E : Enum<E>> enumFlow(key: Preferences.Key<String>, entries: List<E>, default: E): Flow<E> =
        dataStore.data.map { prefs -> entries.firstOrNull { it.name == prefs[key] } ?: default }.distinctUntilChanged()

    /**
     * edit applies the change atomically and suspends until it has been written to disk.
     */
    private suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }
}
