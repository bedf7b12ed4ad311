/*
 * Shared colours and gradient brushes for the app, defined once as object-level values.
 */
package com.up10.megatv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ── paleta de la app ──
object C {
    val Bg        = Color(0xFF080B14)   // fondo base
    val Panel     = Color(0xFF0C111D)   // paneles
    val Card      = Color(0xFF151C2C)   // tarjetas
    val Surface   = Color(0xFF111828)   // superficies
    /**
     * Line is translucent white, so dividers take their tone from whatever background lies
     * beneath.
     */
    val Line      = Color.White.copy(alpha = 0.08f)
    val Text      = Color(0xFFF1F4FA)
    val TextDim   = Color(0xFF98A2B8)
    val Ink       = Color(0xFF0B0F1A)
    val Accent    = Color(0xFF7FB2FF)
    val Accent2   = Color(0xFFB49BFF)
    val Live      = Color(0xFFE53935)
    val Gold      = Color(0xFFF2B01E)

    /**
     * Grad runs through three colour stops left to right, while AccentGrad blends just two.
     */
    val Grad  = Brush.horizontalGradient(
        listOf(Color(0xFF4FD1C5), Color(0xFF7FB2FF), Color(0xFFC084FC)))
    val AccentGrad = Brush.horizontalGradient(listOf(Color(0xFF6FA8FF), Color(0xFFA98BFF)))
}
