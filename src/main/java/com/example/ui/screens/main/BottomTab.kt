/*
 * Lists the bottom navigation tabs, each with a display title, a filled icon held as activeIcon
 * and an outlined icon held as inactiveIcon. Kotlin keeps the entries in declaration order, so
 * values() and ordinals follow the order below.
 */
package com.example.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Quiz
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bottom Navigation Tabs
 */
enum class BottomTab(
    val title: String,
    val activeIcon: ImageVector,
    val inactiveIcon: ImageVector
) {
    /**
     * HOME is declared first, so it has ordinal 0 and comes first in values().
     */
    HOME("Home", Icons.Filled.Home, Icons.Outlined.Home),
    QUIZ("Quiz", Icons.Filled.Quiz, Icons.Outlined.Quiz),
    TASKS("Tasks", Icons.Filled.Assignment, Icons.Outlined.Assignment),
    CERTIFICATES("Certificates", Icons.Filled.Verified, Icons.Outlined.Verified),
    /**
     * PROFILE is the last of the five entries, with ordinal 4.
     */
    PROFILE("Profile", Icons.Filled.Person, Icons.Outlined.Person)
}
