package com.galdetia.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class YouTubeViewModel(application: Application) : AndroidViewModel(application) {
    fun setSearchQuery(query: String) {}
}
