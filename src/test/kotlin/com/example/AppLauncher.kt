package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.ui.viewmodel.AuthState
import com.example.ui.viewmodel.MainViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * Starts the app: `mvn -B test-compile exec:exec@start-app` starts the backend stand-in on this
 * machine, launches MainActivity under Robolectric (the app's host here) and prints the text of
 * the screen it shows (its Compose semantics tree).
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartApp::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("Backend stand-in at ${Backend.server.baseUrl()}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var main: MainViewModel
            scenario.onActivity { main = ViewModelProvider(it)[MainViewModel::class.java] }
            compose.waitUntil(15_000) { main.authState.value != AuthState.Loading }
            compose.waitForIdle()
            println(compose.onRoot().printToString(Int.MAX_VALUE))
        }
    }
}
