/*
 * Draws the add-contact screen: a tab row over either the QR-scan panel (tab 0) or the
 * manual-entry form. The owner's hoisted states come in through the constructor. The tabs write
 * activeTab, the two fields write pasteId and nickname, and onAddClick hands isChecking's setter
 * to addAfterVerify. Scan results arrive through scanLauncher's callback rather than through this
 * class. parsedCard only feeds the preview card. The card that is actually added is always decoded
 * from the text in pasteId.
 */
package com.dorvoza

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope

/**
 * Holds state hoisted from the enclosing screen. Every MutableState passed in is read or written
 * here, so changes show up in the owner's state too.
 */
internal class AddContactContent(
    private val activeTab: MutableIntState,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val parsedCard: ContactCardPayload?,
    private val context: Context,
    private val repo: ChatRepository,
    private val uiScope: CoroutineScope,
    private val onContactAdded: (String) -> Unit,
    private val pasteId: MutableState<String>,
    private val clipboardManager: ClipboardManager,
    private val nickname: MutableState<String>,
    private val isChecking: MutableState<Boolean>
) {
    /**
     * Reading activeTab, pasteId, nickname and isChecking inside this composable subscribes it to
     * them. A change from the tabs, the fields or the verification callback therefore redraws the
     * parts that depend on it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer column only stacks the tab row over the body. Applying the padding here keeps
        // both of them clear of the space the caller reserves.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading activeTab.intValue here and at the branch below means a tab change
            // recomposes both the indicator and the body.
            TabRow(
                selectedTabIndex = activeTab.intValue,
                containerColor = BgColor,
                contentColor = PrimaryColor,
                tabs = { AddContactTabs(activeTab)() }
            )
            // A 32 dp inset plus centring on both axes places the short scan panel in the middle
            // of the screen.
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Tab 0 shows the QR scanner. Any other index falls through to manual entry, so
                // only index 0 is special.
                if (activeTab.intValue == 0) {
                    // A decorative 200 dp frame that takes no clicks, so scanning starts only from
                    // the button below.
                    Box(
                        modifier = Modifier
                            .size(200.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(SurfaceColor)
                            .border(2.dp, BorderColor, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A null contentDescription keeps accessibility services from announcing
                        // this purely decorative icon.
                        Icon(
                            Icons.Default.CropFree,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = TextMuted
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    Text(
                        "\u626b\u63cf\u5bf9\u65b9\u7684\u4e8c\u7ef4\u7801\u4ee5\u6dfb\u52a0\u8054\u7cfb\u4eba",
                        color = TextSec,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    // The button below builds a fresh ScanOptions on every tap, so no setting
                    // carries over from an earlier scan.
                    Spacer(Modifier.height(24.dp))
                    // Only QR codes are accepted, and rotation stays unlocked. The scan result
                    // goes to scanLauncher's callback, not to this button.
                    Button(
                        onClick = {
                            val options = ScanOptions()
                            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            options.setPrompt("\u5c06\u4e8c\u7ef4\u7801\u5bf9\u51c6\u6846\u5185")
                            options.setBeepEnabled(true)
                            options.setOrientationLocked(false)
                            scanLauncher.launch(options)
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryColor),
                        content = AddContactLabels.scanButtonText
                    )
                    Spacer(Modifier.height(16.dp))
                    // A static hint card whose wording comes from AddContactLabels.scanHint.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = SurfaceColor),
                        content = AddContactLabels.scanHint
                    )
                } else {
                    // The form stacks, top to bottom, the ID field, the optional nickname, the
                    // card preview, the add button and the user's own ID card.
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "\u8f93\u5165\u5bf9\u65b9\u7684 DorvoZa ID",
                            color = TextSec,
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        // Trimming in onValueChange keeps leading and trailing spaces out of
                        // pasteId, so onAddClick decodes exactly what is shown. For example, a
                        // pasted " {…} " is kept as "{…}".
                        OutlinedTextField(
                            value = pasteId.value,
                            onValueChange = { pasteId.value = it.trim() },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = AddContactLabels.idPlaceholder,
                            trailingIcon = { PasteIdButton(clipboardManager, pasteId)() },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                        Spacer(Modifier.height(12.dp))
                        // An empty value is allowed, since this field is labelled as optional.
                        OutlinedTextField(
                            value = nickname.value,
                            onValueChange = { nickname.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = AddContactLabels.nicknameLabel,
                            placeholder = AddContactLabels.nicknamePlaceholder,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                        Spacer(Modifier.height(16.dp))
                        // When there is no parsed card, or a field is null, the value falls back
                        // to an empty string. This lets the emptiness checks below treat missing
                        // and blank the same way.
                        val cardNickname = parsedCard?.nickname?.trim() ?: ""
                        val cardSignature = parsedCard?.signature?.trim() ?: ""
                        // Preview of the scanned card, shown only when it carries a nickname or signature
                        if (parsedCard != null && (cardNickname.isNotEmpty() || cardSignature.isNotEmpty())) {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(containerColor = SurfaceColor)
                            ) {
                                // The Card's ColumnScope receiver is handed to the preview so its
                                // content is laid out inside the card's column.
                                RecognizedCardPreview(cardNickname, cardSignature)(this)
                            }
                            // This spacer sits inside the if, so without a preview the add button
                            // follows the nickname field after only the 16 dp gap above.
                            Spacer(Modifier.height(12.dp))
                        }
                        // Disabled while isChecking is true, so repeated taps cannot start a
                        // second verification while one is still pending.
                        Button(
                            onClick = { onAddClick() },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            enabled = !isChecking.value,
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryColor)
                        ) {
                            // The button content gets isChecking so it can change with the pending
                            // state.
                            AddButtonLabel(isChecking)(this)
                        }
                        Spacer(Modifier.height(24.dp))
                        // The own-ID card appears only on the manual tab.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = SurfaceColor)
                        ) {
                            // OwnIdCard receives the repo, clipboard and context it works with,
                            // and is drawn inside the card's column.
                            OwnIdCard(repo, clipboardManager, context)(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the manual-entry field on each click and decodes it with ContactCardCodec, so the card
     * added here comes from the typed or pasted text, not from parsedCard. A null result or a
     * blank userId is rejected with a toast and nothing is verified. The nickname is passed as
     * typed, without trimming.
     */
    private fun onAddClick() {
        // decode trims the text and returns null both for text that is not JSON and for JSON whose
        // type is not the contact card's, so both cases take the toast branch.
        val card = ContactCardCodec.decode(pasteId.value)
        if (card != null && !card.userId.isBlank()) {
            // isChecking is passed as a setter lambda. Whatever Boolean addAfterVerify passes
            // becomes the button's enabled state and its label.
            addAfterVerify(context, repo, uiScope, onContactAdded, { isChecking.value = it }, card, nickname.value)
        } else {
            // The fields are left unchanged, so the user can correct the text in place and tap
            // again.
            Toast.makeText(context, "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u8054\u7cfb\u4eba\u4fe1\u606f", Toast.LENGTH_SHORT).show()
        }
    }
}
