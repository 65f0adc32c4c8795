/*
 * Emits one Tab per title in list order, so each title's list index is the value written to
 * activeTab. Tapping writes that index, and every Tab re-reads activeTab to decide whether it is
 * the selected one.
 */
package com.dorvoza

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** The add-contact tab row's two tabs, scan (0) and paste (1). */
internal class AddContactTabs(private val activeTab: MutableIntState) {
    @Composable
    operator fun invoke() {
        listOf("摄像头扫描", "粘贴识别码").forEachIndexed { idx, title ->
            Tab(
                selected = activeTab.intValue == idx,
                onClick = { activeTab.intValue = idx },
                text = { Text(title) },
                selectedContentColor = PrimaryColor,
                unselectedContentColor = TextSec
            )
        }
    }
}
