/*
 * Puts whatever text is on the clipboard into a shared `MutableState` that backs the ID input
 * field. Writing to `pasteId` recomposes every reader of that state.
 */
package com.dorvoza

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

/** Pastes the clipboard's text into the ID field. */
internal class PasteIdButton(
    private val clipboardManager: ClipboardManager,
    private val pasteId: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // An empty or non-text clipboard yields null, so the field is overwritten with an empty
        // string rather than keeping its old value.
        IconButton(onClick = { pasteId.value = clipboardManager.getText()?.text ?: "" }) {
            Icon(Icons.Default.Share, "粘贴", tint = PrimaryColor)
        }
    }
}
