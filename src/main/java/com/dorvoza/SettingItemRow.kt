/*
 * Draws one settings row: icon, label and an optional description on the right. The row is
 * clickable only when its label is exactly "我的身份". `copyOwnId` is also called by `OwnIdCard`, so
 * both places copy the ID and show the same toast.
 */
package com.dorvoza

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Only the identity row ("我的身份") acts on a tap: it copies own full ID. */
@Composable
internal fun SettingItemRow(item: SettingItem, clipboardManager: ClipboardManager, repo: ChatRepository, context: Context) {
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = item.label == "我的身份") { copyOwnId(clipboardManager, repo, context) }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(item.icon, null, Modifier.size(22.dp), tint = item.tint)
        Spacer(Modifier.width(14.dp))
        Text(item.label, color = item.labelColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // An empty description adds no node at all, so the label's weight takes the whole width.
        if (item.desc.isNotEmpty()) Text(item.desc, color = TextMuted, fontSize = 13.sp)
    }
}

/**
 * Copies the full user ID, not a shortened form. `ScreensTest` checks that the clipboard holds
 * exactly `getUserId()`.
 */
internal fun copyOwnId(clipboardManager: ClipboardManager, repo: ChatRepository, context: Context) {
    clipboardManager.setText(AnnotatedString(repo.identity.getUserId()))
    Toast.makeText(context, "ID 已复制", Toast.LENGTH_SHORT).show()
}
