/*
 * Shows the home list: a top bar holding the user's own avatar row and shortcuts to the profile
 * card, add-contact and settings, above one row per contact with its latest message preview.
 * Contacts and last messages are read from the repository once and kept in remembered state. After
 * that, only messageUpdates, handed to a ChatListRefresher together with both states, can change
 * them. Tapping a row passes the contact's publicKey to onNavigate.
 */
package com.dorvoza

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    repo: ChatRepository,
    onNavigate: (String) -> Unit,
    onAddContact: () -> Unit,
    onSettings: () -> Unit,
    onProfile: () -> Unit,
    onProfileCard: () -> Unit
) {
    // remember keeps the first query across recompositions, so the database is not re-read on
    // every redraw. Any refresh has to go through these state holders.
    val contacts = remember { mutableStateOf(repo.getAllContacts()) }
    val lastMessages = remember { mutableStateOf(repo.getDb().getLastMessages()) }
    // Collected as State, so the title row recomposes whenever the relay connects or drops.
    val connState = repo.connectionState.collectAsState()
    // Keyed on Unit, the collection starts once when the screen enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) { repo.messageUpdates.collect(ChatListRefresher(repo, contacts, lastMessages)) }
    val identity = repo.identity

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChatListRow(onProfile, AvatarColors[identity.getAvatarColorIndex()], identity, connState)() },
                actions = {
                    IconButton(onClick = onProfileCard) { Icon(Icons.Default.QrCode, "我的名片", tint = TextMain) }
                    IconButton(onClick = onAddContact) { Icon(Icons.Default.PersonAdd, "添加联系人", tint = TextMain) }
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "设置", tint = TextMain) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgColor)
            )
        },
        containerColor = BgColor
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Keys must be unique. Keying by publicKey keeps a row tied to its contact when
            // contacts are reordered or inserted.
            items(contacts.value, key = { it.publicKey }) { contact ->
                val last = lastMessages.value[contact.publicKey]
                // A contact with no stored message falls back to its signature. Voice messages
                // show a fixed label instead of their stored content, which is a local encoding of
                // the clip rather than readable text.
                val preview = when {
                    last == null -> contact.signature
                    last.type == MessageType.AUDIO -> "[语音]"
                    else -> last.content
                }
                Row(
                    Modifier.fillMaxWidth().clickable { onNavigate(contact.publicKey) }
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty nickname shows '#'. The color index is the character code modulo
                    // the palette size. With eight colors, for example, 'A' (65) gives 65 % 8 = 1
                    // and '#' (35) gives 3.
                    val letter = contact.nickname.firstOrNull() ?: '#'
                    Box(
                        Modifier.size(44.dp).clip(CircleShape).background(AvatarColors[letter.code % AvatarColors.size]),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(letter.toString(), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(contact.nickname, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(preview, color = TextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
