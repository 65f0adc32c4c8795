/*
 * Shows the nickname and signature read from a scanned contact card, so the user can check them
 * before adding the contact.
 */
package com.dorvoza

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Preview of the recognised contact card. */
internal class RecognizedCardPreview(private val cardNickname: String, private val cardSignature: String) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("已识别：$cardNickname", Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp), color = TextMain, fontWeight = FontWeight.SemiBold)
        // An empty signature shows the placeholder "无签名" instead of a blank line. A signature of
        // only spaces is not empty, so it is shown as it is.
        Text(cardSignature.ifEmpty { "无签名" }, Modifier.padding(12.dp), color = TextMuted, fontSize = 12.sp)
    }
}
