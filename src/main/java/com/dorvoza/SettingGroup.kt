/*
 * Puts a list of setting items under an optional title.
 */
package com.dorvoza

internal data class SettingGroup(
    val title: String? = null,
    val items: List<SettingItem>,
)
