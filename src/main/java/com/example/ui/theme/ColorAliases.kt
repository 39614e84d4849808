package com.example.ui.theme

// Lower-case names used by the AI tutor and payment screens. Kept out of Color.kt, where
// bentoBlueLight and BentoBlueLight would get the same JVM getter.
val bentoBlueLight = BentoBlueLight
val bentoBluePrimary = BentoBluePrimary
val onDarkTextMuted = OnDarkTextMuted
val statusError = StatusError
val statusSuccess = StatusSuccess
