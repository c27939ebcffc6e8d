/*
 * Fixed ARGB palette, each value written as 0xAARRGGBB with full alpha. Theme.kt maps part of it
 * into the dark and light Material color schemes, and the rest is read directly by name.
 */
package com.solroria.verifyapp.ui.theme

import androidx.compose.ui.graphics.Color

val VPPrimary = Color(0xFF6C63FF)
val VPPrimaryDark = Color(0xFF5A52D5)
val VPSecondary = Color(0xFF00D9A6)
val VPAccent = Color(0xFFFF6B6B)
val VPDarkBg = Color(0xFF0F0F1A)
val VPDarkSurface = Color(0xFF1A1A2E)
val VPDarkCard = Color(0xFF222240)
val VPLightBg = Color(0xFFF8F9FE)
val VPLightSurface = Color(0xFFFFFFFF)
val VPLightCard = Color(0xFFF0F0FF)
/**
 * Holds the same value as VPSecondary, but the two are separate constants, so editing one leaves
 * the other unchanged.
 */
val VPSuccess = Color(0xFF00D9A6)
val VPWarning = Color(0xFFFFB74D)
val VPError = Color(0xFFFF5252)
val VPPending = Color(0xFF64B5F6)
val BkashColor = Color(0xFFE2136E)
val NagadColor = Color(0xFFFF6A00)
val RocketColor = Color(0xFF8C3494)
val UpayColor = Color(0xFF00A651)
val VPTextPrimary = Color(0xFFFFFFFF)
val VPTextSecondary = Color(0xFFB0B0C8)
val VPTextMuted = Color(0xFF6B6B8A)
