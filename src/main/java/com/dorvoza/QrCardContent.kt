/*
 * Draws a QR bitmap at a fixed 200 dp with 16 dp padding. The 600 px bitmap from the profile card
 * is scaled to fit.
 */
package com.dorvoza

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
internal fun QrCardContent(qrBitmap: Bitmap) {
    Image(qrBitmap.asImageBitmap(), "二维码", Modifier.padding(16.dp).size(200.dp))
}
