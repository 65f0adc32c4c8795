/*
 * Reloads contacts and the map of last messages from the repository into Compose state whenever
 * the flow emits.
 */
package com.dorvoza

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// ── 刷新联系人和最后消息列表 ──

internal class ChatListRefresher(
    private val repo: ChatRepository,
    private val contactsState: MutableState<List<Contact>>,
    private val lastMessagesState: MutableState<Map<String, ChatMessage>>
) : FlowCollector<String> {
    /**
     * The emitted string is ignored, so any emission triggers both reloads, contacts first.
     */
    override suspend fun emit(value: String) {
        contactsState.value = repo.getAllContacts()
        lastMessagesState.value = repo.getDb().getLastMessages()
    }
}
