/*
 * Holds the add-contact screen's constant composable slots, which AddContactContent passes
 * straight into Button, Card and text-field parameters. Each lambda's receiver matches its slot:
 * RowScope for button content and ColumnScope for card content.
 */
package com.dorvoza

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Fixed contents of the add-contact screen's scan button, hint card and fields. */
internal object AddContactLabels {
    val scanButtonText: @Composable RowScope.() -> Unit = { Text("开始扫码连接") }
    val scanHint: @Composable ColumnScope.() -> Unit = {
        Text("扫描后会拉起系统相机，点击“粘贴识别码”也可直接输入 ID。", Modifier.padding(12.dp), color = TextMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
    /**
     * The placeholder is "id_" followed by twelve zeros, 15 characters in all.
     */
    val idPlaceholder: @Composable () -> Unit = { Text("id_" + "0".repeat(12)) }
    val nicknameLabel: @Composable () -> Unit = { Text("可选昵称") }
    val nicknamePlaceholder: @Composable () -> Unit = { Text("给这个联系人起个名字") }
}
