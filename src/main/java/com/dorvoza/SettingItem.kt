package com.dorvoza

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Colors are packed ARGB; the 0xFF prefix makes both defaults fully opaque.
 */
internal data class SettingItem(
    val icon: ImageVector,
    val label: String,
    val desc: String = "",
    val tint: Color = Color(0xFF3A76F0),
    val labelColor: Color = Color(0xFF1B1B1B),
)
