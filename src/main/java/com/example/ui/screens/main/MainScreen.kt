/*
 * Hosts the app's tabbed main screen: a top bar with notification and settings shortcuts, a bottom
 * bar that switches between tabs, an AI tutor button, and a content area that shows one tab's
 * screen at a time. The selected tab lives in one local state value. The bottom bar writes it, the
 * Home screen's callbacks write it, and both the content switch and the button's visibility read
 * it. The unread dot comes from the notifications view model's state flow. Screen changes outside
 * the tabs go back through the navigation lambdas the caller passes in.
 */
package com.example.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.NotificationItem
import com.example.ui.screens.certificates.CertificatesScreen
import com.example.ui.screens.home.HomeScreen
import com.example.ui.screens.profile.ProfileScreen
import com.example.ui.screens.quiz.QuizScreen
import com.example.ui.screens.tasks.TasksScreen
import com.example.ui.theme.BentoBackground
import com.example.ui.theme.BentoBlueLight
import com.example.ui.theme.BentoBluePrimary
import com.example.ui.theme.BentoSurface
import com.example.ui.theme.OnDarkTextMuted
import com.example.ui.theme.StatusError
import com.example.ui.viewmodel.AiTutorViewModel
import com.example.ui.viewmodel.CertificatesViewModel
import com.example.ui.viewmodel.HomeViewModel
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.NotificationsViewModel
import com.example.ui.viewmodel.ProfileViewModel
import com.example.ui.viewmodel.QuizViewModel
import com.example.ui.viewmodel.TasksViewModel
import com.example.ui.viewmodel.UiState

/**
 * Opt-in is needed because TopAppBar and its color defaults are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    homeViewModel: HomeViewModel,
    quizViewModel: QuizViewModel,
    tasksViewModel: TasksViewModel,
    certificatesViewModel: CertificatesViewModel,
    profileViewModel: ProfileViewModel,
    notificationsViewModel: NotificationsViewModel,
    aiTutorViewModel: AiTutorViewModel,
    onNavigateToNotifications: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onOpenAiTutor: () -> Unit
) {
    // Held with remember, so it lasts across recompositions but starts again at HOME whenever
    // MainScreen leaves and re-enters composition.
    var selectedTab by remember { mutableStateOf(BottomTab.HOME) }

    // Global unread notification counter
    val notificationsState by notificationsViewModel.notificationsState.collectAsState()
    // Keyed on the collected state, so the count is worked out again only when a different state
    // value arrives, not on every recomposition. For example, five notifications of which two have
    // isRead false give 2.
    val unreadCount = remember(notificationsState) {
        // Any state other than Success, such as loading or error, counts as 0, which hides the
        // unread dot. The cast to a list of NotificationItem is not checked at runtime for the
        // element type.
        if (notificationsState is UiState.Success) {
            (notificationsState as UiState.Success<List<NotificationItem>>).data.count { !it.isRead }
        } else 0
    }

    // Scaffold works out innerPadding from the top bar, bottom bar and button. The tab content
    // applies it so nothing is drawn under those bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsMainScreen.logoRow,
                actions = {
                    // Quick buttons for notifications and settings
                    IconButton(onClick = onNavigateToNotifications) {
                        // The 40dp circular surface sits inside the IconButton. Its center
                        // alignment places the icon, and TopEnd alignment can still pin the badge
                        // to the corner.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(BentoSurface),
                            contentAlignment = Alignment.Center
                        ) {
                            // Drawn before the badge, so the badge is layered on top of the icon.
                            Icon(
                                imageVector = Icons.Default.Notifications,
                                contentDescription = "Notifications",
                                modifier = Modifier.size(20.dp),
                                tint = OnDarkTextMuted
                            )
                            // Only the presence of unread items is shown, not their number. A
                            // count of 2 and a count of 40 give the same dot.
                            if (unreadCount > 0) {
                                // The dot carries its own semantics description, so accessibility
                                // services can announce unread items that are otherwise shown by
                                // color alone.
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .align(Alignment.TopEnd)
                                        .clip(CircleShape)
                                        .background(StatusError)
                                        .semantics { contentDescription = "Unread notifications" }
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.width(4.dp))

                    IconButton(onClick = onNavigateToSettings) {
                        // Same circular surface as the notifications button, but with no badge.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(BentoSurface),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Settings,
                                contentDescription = "Settings",
                                modifier = Modifier.size(20.dp),
                                tint = OnDarkTextMuted
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BentoBackground
                )
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = BentoSurface,
                tonalElevation = 0.dp
            ) {
                // values() returns the enum constants in declaration order, so that order sets the
                // left-to-right order of the bar items.
                BottomTab.values().forEach { tab ->
                    val selected = selectedTab == tab
                    // Tapping an item only writes selectedTab. The content switch below reads that
                    // value and swaps the screen on the next recomposition.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { selectedTab = tab },
                        icon = {
                            Icon(
                                imageVector = if (selected) tab.activeIcon else tab.inactiveIcon,
                                contentDescription = tab.title,
                                tint = if (selected) Color.White else OnDarkTextMuted
                            )
                        },
                        label = {
                            Text(
                                text = tab.title,
                                fontSize = 10.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                color = if (selected) BentoBlueLight else OnDarkTextMuted
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.White,
                            selectedTextColor = BentoBlueLight,
                            indicatorColor = BentoBluePrimary,
                            unselectedIconColor = OnDarkTextMuted,
                            unselectedTextColor = OnDarkTextMuted
                        )
                    )
                }
            }
        },
        floatingActionButton = {
            // No AI tutor button on the quiz tab
            if (selectedTab != BottomTab.QUIZ) {
                // The quiz tab is left out because QuizScreen receives onOpenAiTutor and its own
                // AI callbacks directly.
                ExtendedFloatingActionButton(
                    text = ComposableSingletonsMainScreen.mentorText,
                    icon = ComposableSingletonsMainScreen.mentorIcon,
                    onClick = onOpenAiTutor,
                    shape = RoundedCornerShape(24.dp),
                    containerColor = BentoBluePrimary,
                    contentColor = Color.White
                )
            }
        },
        floatingActionButtonPosition = FabPosition.End
    ) { innerPadding ->
        // Display inner tabs
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the branch for the current tab is composed. Switching tabs drops the old
            // screen's composition-local state, while the view models passed in keep their data.
            when (selectedTab) {
                BottomTab.HOME -> {
                    // These callbacks change tabs by writing the same state the bottom bar uses,
                    // so the bar's highlight follows without further steps.
                    HomeScreen(
                        viewModel = homeViewModel,
                        onNavigateToQuiz = { selectedTab = BottomTab.QUIZ },
                        onNavigateToTasks = { selectedTab = BottomTab.TASKS },
                        onNavigateToCertificates = { selectedTab = BottomTab.CERTIFICATES },
                        onNavigateToProfile = { selectedTab = BottomTab.PROFILE }
                    )
                }
                BottomTab.QUIZ -> {
                    // Each AI callback first hands its content to aiTutorViewModel and only then
                    // calls onOpenAiTutor. The tutor's request has already started by the time its
                    // screen opens.
                    QuizScreen(
                        viewModel = quizViewModel,
                        onOpenAiTutor = onOpenAiTutor,
                        onExplainVideoWithAi = { title, desc, transcript ->
                            aiTutorViewModel.summarizeVideo(title, desc, transcript)
                            onOpenAiTutor()
                        },
                        onExplainMistakesWithAi = { score, wrong, stats ->
                            aiTutorViewModel.explainQuizMistakes(score, wrong, stats)
                            onOpenAiTutor()
                        }
                    )
                }
                // Gets only its view model and has no way to change tabs or navigate out.
                BottomTab.TASKS -> {
                    TasksScreen(viewModel = tasksViewModel)
                }
                // Like Tasks, it is driven only by its view model.
                BottomTab.CERTIFICATES -> {
                    CertificatesScreen(viewModel = certificatesViewModel)
                }
                // The profile tab also takes only its view model. The settings shortcut lives in
                // the top bar, not here.
                BottomTab.PROFILE -> {
                    ProfileScreen(viewModel = profileViewModel)
                }
            }
        }
    }
}
