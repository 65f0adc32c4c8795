/*
 * Builds a profile-editing screen that copies the repository identity's nickname, signature and
 * avatar colour index into local Compose state, lets the user change them, and writes all three
 * back in one updateProfile call when Save is pressed. Edits stay in memory until then, and the
 * back arrow calls onBack without saving anything. A circular preview shows the chosen colour and
 * a letter taken from the nickname or the user ID. A card at the bottom shows the identity's did
 * and region as read-only values, and onViewCard is called from a text button under the preview.
 */
package com.dorvoza

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette for the avatar, and the colour index passed to updateProfile points into this list.
 * Reordering or removing entries therefore changes which colour a stored index shows.
 */
val AvatarColors = listOf(
    Color(0xFFC8B6E2), Color(0xFFA8C5E2), Color(0xFFB6D4A8),
    Color(0xFFE2C6A8), Color(0xFFE2A8A8), Color(0xFFA8D4D4)
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(repo: ChatRepository, onBack: () -> Unit, onViewCard: () -> Unit) {
    val ctx = LocalContext.current
    // The remembered state below has no keys, so it is seeded from identity only on first
    // composition and is not refreshed if identity fields change while the screen is shown.
    val identity = repo.identity
    var nickname by remember { mutableStateOf(identity.nickname) }
    var signature by remember { mutableStateOf(identity.signature) }
    // Clamps the stored index into the palette range, so indexing AvatarColors cannot go out of
    // bounds: a stored 9 becomes 5 and -1 becomes 0.
    var selectedColorIdx by remember { mutableIntStateOf(identity.getAvatarColorIndex().coerceIn(0, AvatarColors.lastIndex)) }
    var hasChanges by remember { mutableStateOf(false) }

    // The literal 未设置昵称 is treated as having no nickname. The field then shows empty so its
    // placeholder appears, while nickname itself keeps the literal until the user types.
    val displayNickname = if (nickname == "未设置昵称") "" else nickname
    // Picks the preview letter. For nickname "Lena" it is "L". For a blank nickname or the 未设置昵称
    // literal it falls back to the first character of the user ID, uppercased, so "k9x" gives "K".
    // An empty user ID yields an empty preview.
    val previewLetter = if (nickname.isNotBlank() && nickname != "未设置昵称") nickname.first().toString() else
        identity.getUserId().take(1).uppercase()

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("个人资料", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回", tint = TextMain) }
            },
            actions = {
                TextButton(onClick = {
                    if (nickname.isBlank()) {
                        // isBlank rejects empty and whitespace-only names. The 未设置昵称 literal is
                        // not blank, so an untouched default nickname passes this check and is
                        // saved unchanged.
                        Toast.makeText(ctx, "昵称不能为空", Toast.LENGTH_SHORT).show()
                        // Returns only from the click lambda, so nothing is saved and the screen
                        // stays open. On the valid path the identity is updated first and onBack
                        // runs last, so the screen closes only after updateProfile returns.
                        return@TextButton
                    }
                    identity.updateProfile(nickname, signature, selectedColorIdx)
                    hasChanges = false
                    Toast.makeText(ctx, "保存成功", Toast.LENGTH_SHORT).show()
                    onBack()
                }) {
                    Text("保存", color = PrimaryColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = BgColor)
        ) },
        containerColor = BgColor
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 头像预览
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(if (selectedColorIdx in 0..AvatarColors.lastIndex) AvatarColors[selectedColorIdx] else AvatarColors.first()),
                contentAlignment = Alignment.Center
            ) {
                // The circle behind this letter takes its colour from selectedColorIdx and falls
                // back to the first palette colour for any index outside the list.
                Text(previewLetter, color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            // Calls onViewCard without saving the pending edits first.
            TextButton(onClick = onViewCard) {
                Text("查看个人名片", color = PrimaryColor, fontSize = 14.sp)
            }

            Spacer(Modifier.height(24.dp))
            // 昵称
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                Text("昵称", color = TextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                // The field shows displayNickname rather than nickname, so the sentinel is hidden
                // only on screen. Any keystroke replaces nickname with the typed text, which is
                // later stored untrimmed.
                OutlinedTextField(
                    value = displayNickname, onValueChange = { nickname = it; hasChanges = true },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("输入昵称") },
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryColor, unfocusedBorderColor = Color(0xFFE0E0E0))
                )
            }

            Spacer(Modifier.height(20.dp))
            // 个性签名
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                Text("个性签名", color = TextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                // Allows up to three visible lines. No length limit or blank check applies, so an
                // empty signature is saved as is.
                OutlinedTextField(
                    value = signature, onValueChange = { signature = it; hasChanges = true },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("写一句个性签名") },
                    singleLine = false, maxLines = 3, shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryColor, unfocusedBorderColor = Color(0xFFE0E0E0))
                )
            }

            Spacer(Modifier.height(24.dp))
            // 颜色选择
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                Text("头像颜色", color = TextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // The swatch's own index i is what a click stores, so a selection made here
                    // always stays within the palette range.
                    AvatarColors.forEachIndexed { i, c ->
                        val sel = i == selectedColorIdx
                        // clip comes before background and clickable, so both the fill and the
                        // touch ripple are circular. The selected swatch gets a 3 dp primary ring
                        // and the others a 1 dp grey one.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(c)
                                .then(if (sel) Modifier.border(3.dp, PrimaryColor, CircleShape) else Modifier.border(1.dp, Color(0xFFE0E0E0), CircleShape))
                                .clickable { selectedColorIdx = i; hasChanges = true },
                            contentAlignment = Alignment.Center
                        ) {
                            // The check mark has no content description, so only the ring and the
                            // tick mark the selection visually.
                            if (sel) Icon(Icons.Default.Check, null, Modifier.size(22.dp), Color.White)
                        }
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            // 只读字段
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceColor)
            ) {
                // Holds values that are displayed only: neither the did nor the region is editable
                // or passed to updateProfile.
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Shield ID", color = TextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        // The weighted spacer takes the free width, pushing each value to the
                        // right edge of its row.
                        Spacer(Modifier.weight(1f))
                        // Limited to one line, so a long did is cut with an ellipsis instead of
                        // wrapping.
                        Text(identity.did, color = TextMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("所属地区", color = TextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.weight(1f))
                        Text(identity.region, color = TextMain, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
