/*
 * Shows the footer of the profile card: a "Shield ID" caption over the user's full ID in
 * monospace. The ID is read from the given `IdentityManager` each time this recomposes.
 */
package com.dorvoza

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ProfileCardFooter(identity: IdentityManager) {
    Column(Modifier.padding(16.dp)) {
        Text("Shield ID", color = TextMuted, fontSize = 12.sp)
        Text(identity.getUserId(), color = TextSec, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}
