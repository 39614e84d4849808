/*
 * Three ways to pick the theme: forced dark, forced light, or following the system.
 */
package com.example.ui.theme

enum class ThemeMode {
    DARK, LIGHT, SYSTEM
}
