/*
 * Builds a centered profile card from an IdentityManager, an avatar color and an optional QR
 * bitmap, stacking its parts top to bottom inside one inner Column. The identity is read for the
 * avatar letter, nickname and signature, then passed whole to ProfileCardFooter.
 */
package com.dorvoza

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 资料卡片内容：头像、昵称、签名、二维码以及底部信息卡。 */
@Composable
internal fun ColumnScope.ProfileCardColumnContent(
    avatarColor: Color,
    identity: IdentityManager,
    qrBitmap: Bitmap?,
) {
    // The 28dp padding applies on every side, inside the full available width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping comes before background, so the color fills only the 80dp circle. Reversing the
        // two would paint a square behind it.
        Box(
            Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(avatarColor),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = identity.getAvatarLetter(),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = identity.nickname,
            color = TextMain,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        // With an empty signature, both its text and its 4dp spacer are skipped, leaving no stray
        // gap under the nickname.
        if (identity.signature.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = identity.signature,
                color = TextSec,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))
        // A null bitmap drops the whole white card, but the scan hint below still shows. The 24dp
        // and 16dp spacers then sit together, making a 40dp gap.
        if (qrBitmap != null) {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(0.dp),
            ) {
                QrCardContent(qrBitmap = qrBitmap)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "扫描二维码添加我为联系人",
            color = TextMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(20.dp))
        // This card fills the width, while the QR card above only wraps its content.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = SurfaceColor),
            shape = RoundedCornerShape(10.dp),
        ) {
            ProfileCardFooter(identity)
        }
    }
}
