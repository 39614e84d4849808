package com.example.util

// Receiver forms of the Normalization.kt helpers (a separate file, as the same JVM signature in
// NormalizationKt would clash).
fun Any?.parseLevel(): Int? = parseLevel(this)

fun String.repairMojibake(): String = repairMojibake(this)
