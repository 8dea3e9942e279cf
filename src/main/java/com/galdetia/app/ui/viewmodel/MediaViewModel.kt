/*
 * Exposes the gallery's screen state as StateFlows built from the repository's media flows and the
 * stored preferences, and forwards user actions back to both. Visible media is sorted by effective
 * date once, and that sorted list feeds the timeline grouping, the search results and the
 * selection helpers. Selection is a set of media ids held here; trash, restore and deletion clear
 * it only after the repository work finishes. Permanent deletion may need a system confirmation,
 * so callers launch the returned IntentSender and then call onSystemDeletionConfirmed.
 */
package com.galdetia.app.ui.viewmodel

import android.app.Application
import android.content.IntentSender
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galdetia.app.GalleryApplication
import com.galdetia.app.data.local.PreferencesManager
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.model.SortOrder
import com.galdetia.app.data.model.TimelineGroup
import com.galdetia.app.data.model.TimelineViewMode
import com.galdetia.app.data.repository.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MediaViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the app's Application class is not GalleryApplication.
     */
    private val app = application as GalleryApplication
    val preferencesManager: PreferencesManager = app.preferencesManager
    val repository: MediaRepository = app.mediaRepository

    val isLoading: StateFlow<Boolean> = repository.isLoading

    // ── Preferences ──────────────────────────────────────────────────────────
    val sortOrder = preferencesManager.sortOrder
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SortOrder.NEWEST_FIRST)

    /**
     * WhileSubscribed(5000) keeps the preference collection running for five seconds after the
     * last collector leaves; until the stored value arrives, the grid shows 3 columns.
     */
    val gridColumns = preferencesManager.gridColumns
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 3)

    val showVideoDuration = preferencesManager.showVideoDuration
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * Starts at ALL_PHOTOS, is overwritten by the stored default in init, and is changed by
     * setTimelineMode; each new preference emission replaces a mode the user picked.
     */
    private val _timelineMode = MutableStateFlow(TimelineViewMode.ALL_PHOTOS)
    val timelineMode = _timelineMode.asStateFlow()

    // ── Selection ─────────────────────────────────────────────────────────────
    private val _selectedMediaIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedMediaIds = _selectedMediaIds.asStateFlow()

    /**
     * combine over one flow hands the lambda an array, so sets[0] is the current id set; selection
     * mode is on while at least one id is selected.
     */
    val isSelectionMode: StateFlow<Boolean> = combine(_selectedMediaIds) { sets ->
        sets[0].isNotEmpty()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // ── Processed media flows ─────────────────────────────────────────────────
    /** Visible media, sorted by effective date. */
    val sortedMedia: StateFlow<List<MediaItem>> = combine(
        repository.allMediaFlow,
        sortOrder
    ) { media, order ->
        if (order == SortOrder.OLDEST_FIRST) media.sortedBy { it.effectiveDateMs }
        else media.sortedByDescending { it.effectiveDateMs }
    }.flowOn(Dispatchers.Default)
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Emitted in the order the repository supplies, with no sorting here.
     */
    val trashedMedia: StateFlow<List<MediaItem>> = repository.trashedMediaFlow
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val favoriteIds: StateFlow<Set<Long>> = repository.favoriteIdsFlow
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /** Timeline groups based on current view mode. */
    val timelineGroups: StateFlow<List<TimelineGroup>> = combine(
        sortedMedia, timelineMode
    ) { media, mode ->
        when (mode) {
            // With no media, no group is produced, so no empty "All Photos" header appears.
            TimelineViewMode.ALL_PHOTOS -> {
                if (media.isEmpty()) emptyList()
                else listOf(TimelineGroup("all", "All Photos", null, media))
            }
            // groupBy keeps keys in first-seen order, so groups follow the sorted list: with
            // NEWEST_FIRST, the day of the newest item comes first, and items inside a group keep
            // their sorted order.
            TimelineViewMode.DAYS -> {
                media.groupBy { it.dayKey }.map { (key, items) ->
                    TimelineGroup(key, key, "${items.size} items", items)
                }
            }
            TimelineViewMode.MONTHS -> {
                media.groupBy { it.monthKey }.map { (key, items) ->
                    TimelineGroup(key, key, "${items.size} items", items)
                }
            }
            TimelineViewMode.YEARS -> {
                media.groupBy { it.yearKey }.map { (key, items) ->
                    TimelineGroup(key, key, "${items.size} items", items)
                }
            }
        }
    }.flowOn(Dispatchers.Default)
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Search ────────────────────────────────────────────────────────────────
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    private val _searchFilter = MutableStateFlow(SearchFilter.ALL)
    val searchFilter = _searchFilter.asStateFlow()

    /**
     * The category filter runs first, then the text query narrows that result, so both always
     * apply together.
     */
    val searchResults: StateFlow<List<MediaItem>> = combine(
        sortedMedia, _searchQuery, _searchFilter
    ) { media, query, filter ->
        val lowerQuery = query.trim().lowercase()
        
        val filtered = when (filter) {
            SearchFilter.ALL -> media
            SearchFilter.PHOTOS -> media.filter { !it.isVideo }
            SearchFilter.VIDEOS -> media.filter { it.isVideo }
            SearchFilter.FAVORITES -> media.filter { it.isFavorite }
            // An item counts as a screenshot when its display name or its bucket name contains
            // "screenshot" in any letter case.
            SearchFilter.SCREENSHOTS -> media.filter { 
                it.displayName.contains("screenshot", ignoreCase = true) ||
                it.bucketName?.contains("screenshot", ignoreCase = true) == true
            }
        }

        // A query that is empty or only whitespace becomes empty after trim, so the category
        // result is returned unchanged; otherwise "IMG" matches "img_001.jpg" after lowercasing.
        if (lowerQuery.isNotEmpty()) {
            filtered.filter { item ->
                item.displayName.lowercase().contains(lowerQuery) ||
                item.dayKey.lowercase().contains(lowerQuery) ||
                item.monthKey.lowercase().contains(lowerQuery) ||
                item.yearKey.contains(lowerQuery) ||
                (item.bucketName?.lowercase()?.contains(lowerQuery) == true)
            }
        } else {
            filtered
        }
    }.flowOn(Dispatchers.Default)
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The collector runs for the lifetime of viewModelScope, so every change to the stored default
     * view mode resets the current mode.
     */
    init {
        // Follow the default view mode stored in preferences
        viewModelScope.launch {
            preferencesManager.defaultViewMode.collect { mode ->
                _timelineMode.value = mode
            }
        }
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    fun setTimelineMode(mode: TimelineViewMode) { _timelineMode.value = mode }

    fun setSearchQuery(query: String) { _searchQuery.value = query }

    fun setSearchFilter(filter: SearchFilter) { _searchFilter.value = filter }

    /**
     * A new set is built and assigned so the StateFlow emits; changing the current set in place
     * would not notify collectors.
     */
    fun toggleSelection(mediaItem: MediaItem) {
        val current = _selectedMediaIds.value.toMutableSet()
        if (current.contains(mediaItem.id)) current.remove(mediaItem.id)
        else current.add(mediaItem.id)
        _selectedMediaIds.value = current
    }

    fun selectAll() {
        // Only the visible sorted media is selected; trashed items are never included.
        _selectedMediaIds.value = sortedMedia.value.map { it.id }.toSet()
    }

    fun clearSelection() {
        _selectedMediaIds.value = emptySet()
    }

    /**
     * Results follow sortedMedia order, and ids no longer in the visible list, for example after
     * trashing, are dropped.
     */
    fun getSelectedItems(): List<MediaItem> {
        val ids = _selectedMediaIds.value
        return sortedMedia.value.filter { it.id in ids }
    }

    fun toggleFavorite(mediaItem: MediaItem) {
        viewModelScope.launch {
            repository.toggleFavorite(mediaItem)
        }
    }

    /**
     * If every selected item is already a favorite, all are unfavorited; if even one is not, all
     * become favorites. Three favorites plus one non-favorite gives setFavorites(items, true).
     */
    fun toggleFavoriteSelected() {
        val items = getSelectedItems()
        if (items.isEmpty()) return
        val allFavorite = items.all { it.isFavorite }
        viewModelScope.launch {
            repository.setFavorites(items, !allFavorite)
        }
    }

    /**
     * Selection is cleared only after the repository call returns, so the UI keeps its selection
     * while the move is in progress.
     */
    fun moveToTrash(items: List<MediaItem>) {
        viewModelScope.launch {
            repository.moveToTrash(items)
            clearSelection()
        }
    }

    fun restoreFromTrash(items: List<MediaItem>) {
        viewModelScope.launch {
            repository.restoreFromTrash(items)
            clearSelection()
        }
    }

    /**
     * Behaves exactly like permanentlyDelete.
     */
    fun deleteMediaFromDevice(
        items: List<MediaItem>,
        onLaunchIntentSender: (IntentSender) -> Unit
    ) {
        permanentlyDelete(items, onLaunchIntentSender)
    }

    /**
     * When the repository returns an IntentSender, the system must confirm the deletion: the
     * caller launches it and, on success, calls onSystemDeletionConfirmed, and the selection stays
     * until then. With no IntentSender, items are deleted directly and the selection is cleared.
     */
    fun permanentlyDelete(
        items: List<MediaItem>,
        onLaunchIntentSender: (IntentSender) -> Unit
    ) {
        viewModelScope.launch {
            val intentSender = repository.preparePermanentDeletion(items)
            if (intentSender != null) {
                onLaunchIntentSender(intentSender)
            } else {
                repository.deleteMediaDirectly(items)
                clearSelection()
            }
        }
    }

    /**
     * Finishes a deletion that was started by permanentlyDelete and confirmed through the system
     * prompt.
     */
    fun onSystemDeletionConfirmed() {
        viewModelScope.launch {
            repository.onPermanentDeletionConfirmed()
            clearSelection()
        }
    }

    /**
     * Takes the current trashedMedia snapshot and does nothing when it is empty.
     */
    fun emptyTrash(onLaunchIntentSender: (IntentSender) -> Unit) {
        val items = trashedMedia.value
        if (items.isEmpty()) return
        permanentlyDelete(items, onLaunchIntentSender)
    }

    /**
     * Called directly, without launching a coroutine here.
     */
    fun refresh() {
        repository.refresh()
    }

    /**
     * The grid does not change here; gridColumns updates once the preference store emits the saved
     * value.
     */
    fun setGridColumns(cols: Int) {
        viewModelScope.launch { preferencesManager.setGridColumns(cols) }
    }
}
