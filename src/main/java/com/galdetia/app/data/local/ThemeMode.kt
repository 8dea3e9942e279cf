/*
 * Theme choices, stored by name; SYSTEM applies when nothing is set.
 */
package com.galdetia.app.data.local

enum class ThemeMode { SYSTEM, LIGHT, DARK }
