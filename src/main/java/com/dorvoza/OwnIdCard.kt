/*
 * Shows the user's own ID under a small "我的身份" caption, with an icon button that copies it.
 * Compose calls `invoke` from a column. The ID is read from `repo.identity` on every composition.
 * A tap goes through the shared `copyOwnId`, which writes the full ID to the clipboard and shows a
 * toast, so this card and the settings identity row behave the same way.
 */
package com.dorvoza

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Own ID, with a button that copies it. */
internal class OwnIdCard(
    private val repo: ChatRepository,
    private val clipboardManager: ClipboardManager,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("我的身份", Modifier.padding(start = 12.dp, top = 12.dp), color = TextMuted, fontSize = 12.sp)
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the ID all the row width the button leaves, so a long monospace ID
            // wraps or shrinks rather than pushing the copy button off the row.
            Text(repo.identity.getUserId(), Modifier.weight(1f), color = TextSec, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            IconButton(onClick = { copyOwnId(clipboardManager, repo, context) }) {
                Icon(Icons.Default.ContentCopy, "复制", tint = PrimaryColor)
            }
        }
    }
}
