/*
 * Draws a clickable header row: a round avatar showing the identity's letter, then the nickname
 * above a connection status line. The caller supplies the avatar colour, the click handler and a
 * State holding the socket's connection state. Because that State is read inside the composable,
 * the row recomposes when the state changes, which keeps the dot colour and the label current.
 */
package com.dorvoza

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Inputs are held as constructor fields, so the row can be built once and then invoked like a
 * composable function.
 */
internal class ChatListRow(
    private val onOpenProfile: () -> Unit,
    private val avatarColor: Color,
    private val identity: IdentityManager,
    private val connState: State<DorvoZaWebSocket.ConnectionState>
) {
    @Composable
    operator fun invoke() {
                // The whole row, avatar and text alike, is one click target that calls
                // onOpenProfile.
                Row(
                    modifier = Modifier.clickable { onOpenProfile() },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 38 dp circle is filled with avatarColor, and the identity's letter is
                    // centred in it in white.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(avatarColor),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = identity.getAvatarLetter(),
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    Spacer(modifier = Modifier.width(12.dp))

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The nickname is kept to a single line with an ellipsis, so a long name
                        // cannot wrap and push the status line down.
                        Text(
                            text = identity.nickname,
                            color = TextMain,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )

                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both when expressions list all three connection states with no else
                            // branch. Adding a state to the enum therefore stops them compiling
                            // until that state is handled here.
                            val dotColor = when (connState.value) {
                                DorvoZaWebSocket.ConnectionState.CONNECTED -> Color(0xFF4CAF50)
                                DorvoZaWebSocket.ConnectionState.CONNECTING -> Color(0xFFFFC107)
                                DorvoZaWebSocket.ConnectionState.DISCONNECTED -> Color(0xFFE53935)
                            }
                            // A 7 dp round dot is filled with the colour picked above, and a 5 dp
                            // spacer separates it from the label.
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(dotColor)
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            // The label uses the same three-way mapping as the dot, shown in small
                            // muted text.
                            val statusText = when (connState.value) {
                                DorvoZaWebSocket.ConnectionState.CONNECTED -> "已连接"
                                DorvoZaWebSocket.ConnectionState.CONNECTING -> "连接中..."
                                DorvoZaWebSocket.ConnectionState.DISCONNECTED -> "未连接"
                            }
                            Text(
                                text = statusText,
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
    }
}
