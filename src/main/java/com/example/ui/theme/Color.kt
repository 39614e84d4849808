/*
 * Top-level Compose Color constants make up the app's palette. A few Brand base values come first,
 * and many Bento, gradient, dark-surface and status names alias them instead of holding their own
 * hex values, so changing a Brand value recolors each alias. The color schemes in Theme.kt draw on
 * the dark and light surface entries, RoyalBlue, DeepBlue, GradientBlueMiddle and StatusError.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette
val BrandPrimary = Color(0xFF1565FF)
val BrandDarkBackground = Color(0xFF05070D)
val BrandCard = Color(0xFF101827)
val BrandAccent = Color(0xFF1E88E5)
val BrandText = Color(0xFFFFFFFF)

// Bento styling
val BentoBackground = BrandDarkBackground
val BentoSurface = BrandCard
val BentoSurfaceVariant = Color(0xFF1B2436)
val BentoCardBg = BrandCard
/**
 * Compose reads the Long as 0xAARRGGBB, so alpha 0x20 (32 of 255, about 12.5%) makes this a faint
 * white edge over dark cards.
 */
val BentoBorder = Color(0x20FFFFFF)

val BentoBluePrimary = BrandPrimary
val BentoBlueStart = Color(0xFF1253D6)
val BentoBlueEnd = Color(0xFF0D3FA8)
val BentoBlueLight = BrandAccent

/**
 * Alpha 0x33 (51 of 255, 20%) lets the card show through the tint; BentoBlueBadgeBg repeats this
 * exact value.
 */
val BentoIndigoBg = Color(0x331565FF)
val BentoIndigoIcon = Color(0xFF649BFF)

val BentoEmeraldBg = Color(0x3310B981)
val BentoEmeraldIcon = Color(0xFF34D399)

val BentoAmberBg = Color(0x33F59E0B)
val BentoAmberIcon = Color(0xFFFBBF24)

val BentoBlueBadgeBg = Color(0x331565FF)
val BentoBlueBadgeIcon = BrandAccent

// Variations mapping to the brand palette
val RoyalBlue = BrandPrimary
val DeepBlue = Color(0xFF0F48B8)

val GradientBlueStart = BrandPrimary
val GradientBlueMiddle = BrandAccent
val GradientBlueEnd = Color(0xFF2196F3)

// Dark and light mode surfaces
val DarkBackground = BrandDarkBackground
val DarkSurface = BrandCard
val DarkSurfaceVariant = Color(0xFF1A2332)
/**
 * This border is a little stronger than BentoBorder: alpha 0x26 is 38 of 255, about 15%.
 */
val DarkBorder = Color(0x26FFFFFF)
val OnDarkText = Color(0xFFFFFFFF)
val OnDarkTextMuted = Color(0xFF94A3B8)

val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)
val LightBorder = Color(0xFFE2E8F0)
val OnLightText = Color(0xFF0F172A)
val OnLightTextMuted = Color(0xFF64748B)

// Status
val StatusSuccess = Color(0xFF10B981)
val StatusWarning = Color(0xFFF59E0B)
val StatusError = Color(0xFFEF4444)
val StatusInfo = BrandPrimary

// Certificate and flag colors
val GoldCertificate = Color(0xFFF59E0B)
val TirangaSaffron = Color(0xFFFF9933)
val TirangaWhite = Color(0xFFFFFFFF)
val TirangaGreen = Color(0xFF138808)
val TirangaNavy = Color(0xFF000080)
