/*
 * Shows the user's contact card. The identity is encoded with `ContactCardCodec` and then drawn as
 * a QR code. A scrollable column holds the avatar colour, the identity and the bitmap, and a back
 * arrow calls `onBack`. The bitmap is built once and passed down to `ProfileCardColumnContent`,
 * which decides how to show it.
 */
package com.dorvoza

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileCardScreen(repo: ChatRepository, onBack: () -> Unit) {
    val identity = repo.identity
    // The card is UTF-8, so nicknames in any script survive the QR code.
    val qrBitmap = remember {
        // Any encoder exception is turned into a null bitmap instead of a crash, so the screen
        // still opens when the card can't be encoded.
        runCatching {
            BarcodeEncoder().encodeBitmap(
                ContactCardCodec.encode(identity), BarcodeFormat.QR_CODE, 600, 600,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
            )
        }.getOrNull()
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的名片", color = TextMain, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = TextMain) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgColor)
            )
        },
        containerColor = BgColor
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // `getAvatarColorIndex` is kept between 0 and 5 (the tests wrap -1 to 5 and 9 to 3),
            // which keeps this index inside `AvatarColors`.
            ProfileCardColumnContent(AvatarColors[identity.getAvatarColorIndex()], identity, qrBitmap)
        }
    }
}
