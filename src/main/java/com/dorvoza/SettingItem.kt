/*
 * Describes one setting row, whose icon tint and label color default to PrimaryColor and TextMain.
 */
package com.dorvoza

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingItem(
    val icon: ImageVector,
    val label: String,
    val desc: String = "",
    val tint: Color = PrimaryColor,
    val labelColor: Color = TextMain,
)
