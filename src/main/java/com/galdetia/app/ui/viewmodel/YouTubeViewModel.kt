/*
 * Holds the YouTube search state as StateFlows that the screens read: the query, the results, a
 * loading flag and an error message. setSearchQuery starts a coroutine in viewModelScope that runs
 * the HTTP search on the IO dispatcher and writes the outcome back. Only the latest search job is
 * kept. nextVideo walks the current results, and the search reads its base address and API key
 * from the "youtube_api" preferences.
 */
package com.galdetia.app.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galdetia.app.data.youtube.YouTubeVideoItem
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Searches YouTube videos through the YouTube Data API; its address and key are settings.
 */
class YouTubeViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("youtube_api", Context.MODE_PRIVATE)

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _videos = MutableStateFlow<List<YouTubeVideoItem>>(emptyList())
    val videos: StateFlow<List<YouTubeVideoItem>> = _videos.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Only the newest search's job is kept, so setSearchQuery can cancel it.
     */
    private var searchJob: Job? = null

    /**
     * Stores the query and runs the search; a newer query cancels the one still running.
     * A blank query clears the list without a call.
     */
    fun setSearchQuery(query: String) {
        // The query is stored first, so screens show it even when it is blank and no search runs.
        _searchQuery.value = query
        searchJob?.cancel()
        // A new query always clears the previous error, including when the query is blank.
        _errorMessage.value = null
        if (query.isBlank()) {
            _videos.value = emptyList()
            _isLoading.value = false
            return
        }
        searchJob = viewModelScope.launch {
            _isLoading.value = true
            // runCatching also catches a cancelled job's CancellationException, which is why
            // ensureActive is checked next; without it, an outdated search could overwrite the
            // newer one's state.
            val result = runCatching { withContext(Dispatchers.IO) { search(query.trim()) } }
            // A cancelled search leaves the state to the newer one.
            ensureActive()
            // On failure the list becomes empty and the error is set; on success the error is
            // null.
            _videos.value = result.getOrDefault(emptyList())
            // A non-2xx answer gives, for example, "Could not load videos: HTTP 403".
            _errorMessage.value = result.exceptionOrNull()?.let { "Could not load videos: ${it.message}" }
            _isLoading.value = false
        }
    }

    /**
     * The video after [current] in the list, or null when it is the last one (or not listed).
     */
    fun nextVideo(current: YouTubeVideoItem): YouTubeVideoItem? {
        val list = _videos.value
        val index = list.indexOfFirst { it.videoId == current.videoId }
        // With results [a, b, c], b gives c; c gives index 2, and getOrNull(3) is null.
        return if (index >= 0) list.getOrNull(index + 1) else null
    }

    // The API's search call; throws on a failed connection or a non-2xx answer.
    private fun search(query: String): List<YouTubeVideoItem> {
        // A missing base_url falls back to the public v3 address; the stored value must end with a
        // slash, since "search" is appended directly.
        val base = prefs.getString("base_url", null) ?: "https://www.googleapis.com/youtube/v3/"
        // With no stored key, no key parameter is added to the address.
        val key = prefs.getString("api_key", null).orEmpty()
        // URLEncoder uses form encoding, so "cats & dogs" becomes q=cats+%26+dogs. A single call
        // asks for at most 25 results.
        val url = base + "search?part=snippet&type=video&maxResults=25&q=" + URLEncoder.encode(query, "UTF-8") +
            (if (key.isNotEmpty()) "&key=" + URLEncoder.encode(key, "UTF-8") else "")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // This limits only the time to connect, to 10 seconds.
            connection.connectTimeout = 10_000
            // Reading responseCode sends the request and waits for the status.
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            // An answer with no items array gives an empty list instead of an error.
            val items = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                .optJSONArray("items") ?: return emptyList()
            return (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                // A missing snippet, id or videoId throws and fails the whole search, while
                // missing text fields become empty strings.
                val snippet = item.getJSONObject("snippet")
                val thumbnails = snippet.optJSONObject("thumbnails")
                // The medium thumbnail is preferred over the default one; when neither exists, the
                // url is empty.
                val thumbnail = thumbnails?.optJSONObject("medium") ?: thumbnails?.optJSONObject("default")
                YouTubeVideoItem(
                    item.getJSONObject("id").getString("videoId"), snippet.optString("title"),
                    snippet.optString("channelTitle"), thumbnail?.optString("url").orEmpty(),
                    snippet.optString("description")
                )
            }
        } finally {
            // Runs on every path, including the early return and the exceptions.
            connection.disconnect()
        }
    }
}
