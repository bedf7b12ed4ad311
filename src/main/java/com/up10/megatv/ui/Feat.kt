/*
 * Bundles an icon, tint colour and label as one private record.
 */
package com.up10.megatv.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class Feat(val icon: ImageVector, val color: Color, val name: String)
