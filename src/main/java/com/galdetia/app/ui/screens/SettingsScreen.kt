/*
 * Renders the settings page from SettingsViewModel flows, one collected value per preference, and
 * sends each change back through the matching setter. The rows redraw when the flow emits the
 * stored value. Chips and SwitchRow are the two generic editors: Chips marks the option equal to
 * the current value, and SwitchRow makes the whole row the toggle target. The cache section reads
 * its size each time the screen opens and shows a one-line report after a clear. The last row asks
 * the view model to refresh the library.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galdetia.app.data.local.ThemeMode
import com.galdetia.app.data.model.SortOrder
import com.galdetia.app.data.model.TimelineViewMode
import com.galdetia.app.ui.viewmodel.SettingsViewModel

/**
 * Every stored preference as a labelled row, plus the thumbnail cache and a library refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    val themeMode by settingsViewModel.themeMode.collectAsState()
    val dynamicColor by settingsViewModel.dynamicColor.collectAsState()
    val defaultViewMode by settingsViewModel.defaultViewMode.collectAsState()
    val gridColumns by settingsViewModel.gridColumns.collectAsState()
    val sortOrder by settingsViewModel.sortOrder.collectAsState()
    val showVideoDuration by settingsViewModel.showVideoDuration.collectAsState()
    val slideshowInterval by settingsViewModel.slideshowInterval.collectAsState()
    val cacheSize by settingsViewModel.cacheSizeFormatted.collectAsState()
    // Holds the report of the last cache clear, and null hides the line. It lives in remember, so
    // it is gone once the screen leaves composition.
    var cacheMessage by remember { mutableStateOf<String?>(null) }

    // The cache grows while browsing, so its size is read again each time the screen opens.
    LaunchedEffect(Unit) { settingsViewModel.updateCacheSize() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingTitle("Theme")
            // Theme labels come from the enum names: each name is lowercased and its first letter
            // capitalised, so a name written FOO_BAR would show as Foo_bar.
            Chips(ThemeMode.entries, themeMode, { it.name.lowercase().replaceFirstChar(Char::uppercase) }) {
                settingsViewModel.setThemeMode(it)
            }
            SwitchRow("Dynamic color", dynamicColor) { settingsViewModel.setDynamicColor(it) }
            SettingTitle("Default view")
            Chips(TimelineViewMode.entries, defaultViewMode, { it.label }) { settingsViewModel.setDefaultViewMode(it) }
            SettingTitle("Grid columns")
            // The options are 2 to 5. A stored count outside that range leaves no chip selected,
            // because Chips compares values with ==.
            Chips((2..5).toList(), gridColumns, { "$it" }) { settingsViewModel.setGridColumns(it) }
            SettingTitle("Sort order")
            Chips(SortOrder.entries, sortOrder, { it.label }) { settingsViewModel.setSortOrder(it) }
            SwitchRow("Show video duration", showVideoDuration) { settingsViewModel.setShowVideoDuration(it) }
            SettingTitle("Slideshow interval")
            // Values are in seconds, and SlideshowScreen multiplies the stored value by 1000 for
            // its delay. As with the grid columns, any other stored value selects no chip.
            Chips(listOf(2, 4, 6, 10), slideshowInterval, { "$it s" }) { settingsViewModel.setSlideshowInterval(it) }
            SettingTitle("Thumbnail cache")
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(cacheSize)
                    cacheMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                // clearCache calls back with what was freed, and that value is shown after
                // "Freed". The message stays until the screen is left.
                TextButton(onClick = { settingsViewModel.clearCache { freed -> cacheMessage = "Freed $freed" } }) {
                    Text("Clear cache")
                }
            }
            // clickable comes before padding, so the 16 dp of padding is part of the touch area.
            Text(
                "Refresh library",
                modifier = Modifier.fillMaxWidth().clickable { settingsViewModel.refreshLibrary() }.padding(16.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
private fun SettingTitle(title: String) {
    // Section header in the theme's primary colour, with extra space above to set each group
    // apart.
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall
    )
}

// One chip per option; the chip of the current value is selected.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Chips(options: List<T>, current: T, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each option is compared with current using ==, so equal duplicates in options would both
        // show as selected. FlowRow wraps the chips onto further lines on narrow screens.
        options.forEach { option ->
            FilterChip(selected = option == current, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

// The whole row toggles, so the label can be clicked as well as the switch.
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take the free width and pushes the switch to the end of the
        // row.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // A null onCheckedChange leaves the Switch display-only, so one tap changes the value
        // once, through the row's toggleable.
        Switch(checked = checked, onCheckedChange = null)
    }
}
