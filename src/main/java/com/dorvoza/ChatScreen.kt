/*
 * Renders the conversation with one contact in Jetpack Compose: a header with avatar, name and a
 * connection or signature line, an encryption banner, the message list, and an input bar with text
 * and voice entry. ChatScreen holds the contact and message list as Compose state loaded from
 * ChatRepository. It refreshes them from three sources: each messageUpdates emission, an 800 ms
 * polling loop, and a reload right after each text or voice send. Every message is drawn by
 * RealMessageBubble, which hands audio messages to VoiceMessageContent for local MediaPlayer
 * playback. One VoiceRecorder serves the whole screen; it starts only once the microphone
 * permission is confirmed and is released when the screen leaves composition.
 */
package com.dorvoza

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Fill colors for sent bubbles, received bubbles and the rounded background behind the text field.
 */
private val BubbleSent = Color(0xFFD9E4FC)
private val BubbleReceived = Color(0xFFF0F0F0)
private val InputBg = Color(0xFFE8ECF2)

/**
 * Avatar palette; ChatScreen picks an entry by the first character's code modulo the list size, so
 * a given name always gets the same color.
 */
private val avatarColors = listOf(
    Color(0xFFC8B6E2),
    Color(0xFFA8C5E2),
    Color(0xFFB6D4A8),
    Color(0xFFE2C6A8),
    Color(0xFFE2A8A8),
    Color(0xFFA8D4D4),
)

/**
 * contactKey keys the remembered contact and message state, so switching to another key reloads
 * both rather than keeping the old conversation; onBack is only wired to the top bar's back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    contactKey: String,
    repo: ChatRepository,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    var inputText by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var contact by remember(contactKey) { mutableStateOf(repo.getContact(contactKey)) }
    // Built from the application context rather than the composition's context; the same instance
    // is used by the permission callback below and by the mic button handler.
    val voiceRecorder = remember(context) { VoiceRecorder(context.applicationContext) }
    var isRecording by remember { mutableStateOf(false) }
    // Only launched when the mic is tapped without permission. On grant it starts recording at
    // once, so the user need not tap again; on denial or a failed start it shows a toast and
    // isRecording stays false.
    val recordPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            Toast.makeText(context, "未授予录音权限", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        val started = voiceRecorder.start()
        if (started) {
            isRecording = true
        } else {
            Toast.makeText(context, "录音启动失败", Toast.LENGTH_SHORT).show()
        }
    }
    // Keyed on Unit, so the recorder is released only when ChatScreen leaves the composition,
    // which also ends a recording still in progress.
    DisposableEffect(Unit) {
        onDispose {
            voiceRecorder.release()
        }
    }

    // A snapshot list from the repository; every refresh below replaces it wholesale rather than
    // mutating it.
    var messages by remember(contactKey) { mutableStateOf(repo.getMessages(contactKey)) }

    // The emitted value is ignored: each emission reloads contact and messages for this key and
    // jumps to the last item, whichever conversation triggered it.
    LaunchedEffect(contactKey) {
        repo.messageUpdates.collect {
            contact = repo.getContact(contactKey)
            messages = repo.getMessages(contactKey)
            if (messages.isNotEmpty()) {
                listState.scrollToItem(messages.lastIndex)
            }
        }
    }

    // Poll the repository and refresh when the message list has changed
    LaunchedEffect(contactKey) {
        // Only the count and the last message id are compared. Five messages ending in id 42
        // against six, or against five ending in id 43, both trigger a reload; other changes are
        // left to the messageUpdates collector.
        while (isActive) {
            delay(800)
            val latest = repo.getMessages(contactKey)
            if (latest.size != messages.size || latest.lastOrNull()?.id != messages.lastOrNull()?.id) {
                contact = repo.getContact(contactKey)
                messages = latest
            }
        }
    }

    // Re-keyed on the count, so any refresh that adds or removes messages scrolls to the bottom,
    // while one that keeps the count leaves the position alone.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.scrollToItem(messages.lastIndex)
        }
    }

    // Falls back from a trimmed non-blank nickname to the key's first 12 characters plus an
    // ellipsis, then to a fixed label. A key "abcdef0123456789" shows as "abcdef012345..."; the
    // ellipsis is added even to keys shorter than 12 characters.
    val name = contact?.nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: contactKey.takeIf { it.isNotBlank() }?.take(12)?.plus("...")
        ?: "未知联系人"
    val signature = contact?.signature?.trim().orEmpty()
    // Worked case: the name "Ann" gives 'A', code 65, and 65 % 6 = 5, which selects the last
    // palette entry.
    val avatarChar = name.firstOrNull() ?: '#'
    val avatarColor = avatarColors[avatarChar.code % avatarColors.size]

    // collectAsState recomposes the header whenever the repository's connection state changes.
    val connState by repo.connectionState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(avatarColor),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                avatarChar.toString(),
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 16.sp,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(name, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                            // Any state other than CONNECTED or CONNECTING shows the offline
                            // label. The status replaces the subtitle only when the contact has no
                            // signature.
                            val status = when (connState) {
                                DorvoZaWebSocket.ConnectionState.CONNECTED -> "已连接"
                                DorvoZaWebSocket.ConnectionState.CONNECTING -> "连接中..."
                                else -> "离线"
                            }
                            Text(
                                if (signature.isBlank()) status else signature,
                                color = TextMuted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = TextMain)
                    }
                },
                actions = {
                    IconButton(onClick = {}) {
                        Icon(Icons.Default.MoreVert, null, tint = TextMain)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BgColor,
                ),
            )
        },
        containerColor = BgColor,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // A fixed banner above the list; it does not depend on any message or connection
            // state.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(SurfaceColor)
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.Lock,
                        null,
                        modifier = Modifier.size(12.dp),
                        tint = TextMuted,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("消息端到端加密", color = TextMuted, fontSize = 11.sp)
                }
            }

            // The empty-state placeholder and the list both take weight(1f), so the input bar
            // stays pinned to the bottom in either case.
            if (messages.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.Chat,
                            null,
                            modifier = Modifier.size(48.dp),
                            tint = TextMuted,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("发送第一条消息开始聊天", color = TextMuted, fontSize = 14.sp)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 14.dp),
                    state = listState,
                ) {
                    // The leading spacer keeps the first bubble clear of the banner.
                    item {
                        Spacer(Modifier.height(8.dp))
                    }
                    items(messages) { message ->
                        RealMessageBubble(msg = message)
                    }
                }
            }

            InputBar(
                input = inputText,
                isRecording = isRecording,
                onInputChange = { inputText = it },
                onSend = {
                    if (inputText.isNotBlank()) {
                        // The text is copied and the field cleared before sending, so the field
                        // empties at once. Blank input does nothing, including taps on the FAB
                        // while it shows its add icon.
                        val text = inputText
                        inputText = ""
                        repo.sendMessage(contactKey, text)
                        // Reloads straight after the send, so the new message appears as soon as
                        // the repository lists it, without waiting for a messageUpdates emission
                        // or the next poll tick.
                        scope.launch {
                            messages = repo.getMessages(contactKey)
                            if (messages.isNotEmpty()) {
                                listState.scrollToItem(messages.lastIndex)
                            }
                        }
                    }
                },
                onToggleRecord = {
                    if (isRecording) {
                        // The flag is cleared before stop(), so the button returns to the mic icon
                        // even when stopping yields nothing.
                        isRecording = false
                        val recorded = voiceRecorder.stop()
                        // A null result or a clip under 300 ms, say 250 ms, is dropped with a
                        // toast and nothing is sent.
                        if (recorded == null || recorded.durationMs < 300) {
                            Toast.makeText(context, "录音太短或录音失败", Toast.LENGTH_SHORT).show()
                            return@InputBar
                        }
                        // Passes the recorded file path and duration, then reloads and scrolls
                        // exactly as the text send path does.
                        repo.sendVoiceMessage(contactKey, recorded.filePath, recorded.durationMs)
                        scope.launch {
                            messages = repo.getMessages(contactKey)
                            if (messages.isNotEmpty()) {
                                listState.scrollToItem(messages.lastIndex)
                            }
                        }
                    } else {
                        // Permission is checked on every start. When it is missing, the launcher's
                        // callback does the start, so this branch returns without touching
                        // isRecording.
                        val hasPermission = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (!hasPermission) {
                            recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            return@InputBar
                        }
                        val started = voiceRecorder.start()
                        if (started) {
                            isRecording = true
                        } else {
                            Toast.makeText(context, "录音启动失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
            )
        }
    }
}

/**
 * Sent messages align right with the sent color, and received ones align left; audio messages
 * delegate their body to VoiceMessageContent, and only sent messages get a delivery icon.
 */
@Composable
private fun RealMessageBubble(msg: ChatMessage) {
    val isMine = msg.direction == MessageDirection.SENT
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Card(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = if (isMine) {
                // The corner order is top-start, top-end, bottom-end, bottom-start, so the small 4
                // dp corner sits at the bottom on the sender's side.
                RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
            } else {
                RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)
            },
            colors = CardDefaults.cardColors(
                containerColor = if (isMine) BubbleSent else BubbleReceived,
            ),
        ) {
            Column(
                modifier = Modifier.padding(
                    horizontal = 14.dp,
                    vertical = 9.dp,
                ),
            ) {
                if (msg.type == MessageType.AUDIO) {
                    VoiceMessageContent(msg = msg)
                } else {
                    Text(
                        msg.content,
                        color = TextMain,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        formatTimestamp(msg.timestamp),
                        color = TextMuted,
                        fontSize = 11.sp,
                    )
                    if (isMine) {
                        Spacer(Modifier.width(4.dp))
                        // READ and DELIVERED share the double check and differ only by tint, SENT
                        // gets a single check, and any other status shows the clock.
                        val icon = when (msg.status) {
                            MessageStatus.READ -> Icons.Default.DoneAll
                            MessageStatus.DELIVERED -> Icons.Default.DoneAll
                            MessageStatus.SENT -> Icons.Default.Done
                            else -> Icons.Default.Schedule
                        }
                        val color = if (msg.status == MessageStatus.READ) PrimaryColor else TextMuted
                        Icon(
                            icon,
                            null,
                            modifier = Modifier.size(16.dp),
                            tint = color,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Plays the locally stored file behind a voice message, toggling between play and stop on one
 * button; each bubble owns at most one MediaPlayer, kept in state so the stop tap and the dispose
 * handler can release it.
 */
@Composable
private fun VoiceMessageContent(msg: ChatMessage) {
    val context = LocalContext.current
    // Decoded once per content string. A null result disables playback and falls back to the
    // generic voice label.
    val local = remember(msg.content) { VoiceMessageCodec.decodeLocal(msg.content) }
    // Playback state is keyed on msg.id, so a composition slot that comes to show a different
    // message starts out stopped with no player.
    var isPlaying by remember(msg.id) { mutableStateOf(false) }
    var player by remember(msg.id) { mutableStateOf<MediaPlayer?>(null) }
    // Re-evaluated on each recomposition. Taps are refused with a toast when there is no decoded
    // path or the file no longer exists.
    val localFile = local?.localPath?.let { File(it).exists() } ?: false

    // Stops and releases the player when the bubble leaves the composition or its id changes;
    // runCatching absorbs exceptions from a player already stopped or released.
    DisposableEffect(msg.id) {
        onDispose {
            runCatching { player?.stop() }
            runCatching { player?.release() }
            player = null
        }
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(
            onClick = {
                if (!localFile) {
                    Toast.makeText(context, "语音文件不可用", Toast.LENGTH_SHORT).show()
                    return@IconButton
                }
                if (isPlaying) {
                    runCatching { player?.stop() }
                    runCatching { player?.release() }
                    player = null
                    isPlaying = false
                    return@IconButton
                }
                val mp = MediaPlayer()
                val src = local?.localPath ?: return@IconButton
                val ok = runCatching {
                    mp.setDataSource(src)
                    // At natural end the player releases itself and resets state, so the next tap
                    // builds a fresh MediaPlayer.
                    mp.setOnCompletionListener {
                        runCatching { it.release() }
                        player = null
                        isPlaying = false
                    }
                    mp.prepare()
                    mp.start()
                }.isSuccess
                if (ok) {
                    // Releases any player still held before keeping the new one, so each bubble
                    // references at most one player.
                    runCatching { player?.release() }
                    player = mp
                    isPlaying = true
                } else {
                    runCatching { mp.release() }
                    player = null
                    isPlaying = false
                    Toast.makeText(context, "语音播放失败", Toast.LENGTH_SHORT).show()
                }
            },
        ) {
            Icon(
                imageVector = if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                contentDescription = null,
                tint = TextMain,
            )
        }
        // The duration comes from the decoded content, not from the audio file itself.
        Text(
            text = if (local != null) "语音 ${formatDurationMs(local.durationMs)}" else "语音消息",
            color = TextMain,
            fontSize = 14.sp,
        )
    }
}

/**
 * A stateless input row; text, the recording flag and every action come from ChatScreen. The mic
 * button calls onToggleRecord, and the round action button always calls onSend.
 */
@Composable
private fun InputBar(
    input: String,
    isRecording: Boolean,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onToggleRecord: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(InputBg)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = {}, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Add, null)
            }
            // A single-line field with transparent container and borders, so only the surrounding
            // rounded row's background shows.
            OutlinedTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp),
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(
                    fontSize = 15.sp,
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = PrimaryColor,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            IconButton(onClick = {}, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Add, null)
            }
            // 麦克风按钮
            IconButton(
                onClick = onToggleRecord,
                modifier = Modifier.size(36.dp),
            ) {
                // A red stop icon while recording and a muted mic icon otherwise, driven solely by
                // the isRecording flag passed in.
                Icon(
                    imageVector = if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                    contentDescription = "语音",
                    modifier = Modifier.size(22.dp),
                    tint = if (isRecording) Color(0xFFD32F2F) else TextMuted,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The icon switches between send and add with the input, but onClick is onSend in both
        // cases.
        FloatingActionButton(
            onClick = onSend,
            modifier = Modifier.size(44.dp),
            containerColor = PrimaryColor,
            shape = RoundedCornerShape(50),
            elevation = FloatingActionButtonDefaults.elevation(0.dp),
        ) {
            if (input.isNotBlank()) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    "发送",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            } else {
                Icon(
                    Icons.Default.Add,
                    "添加",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Treats timestamp as seconds since the epoch, so 90 becomes 90,000 ms before formatting. A new
 * formatter is built per call and shows hours and minutes in the device's default time zone.
 */
private fun formatTimestamp(timestamp: Long): String {
    val date = Date(timestamp * 1000)
    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    return fmt.format(date)
}

/**
 * Integer division drops leftover milliseconds and negatives clamp to zero: 65,900 ms gives 65 s,
 * shown as 01:05, and -500 gives 00:00. Minutes are not capped at 59, so 3,600,000 ms shows 60:00.
 */
private fun formatDurationMs(durationMs: Long): String {
    val totalSeconds = (durationMs / 1000).toInt().coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%02d:%02d".format(minutes, seconds)
}
