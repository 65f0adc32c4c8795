/*
 * Robolectric tests of the main screens. They cover the chat list and its refresh, the profile
 * editor, the QR profile card, the settings identity row and adding a contact from a scanned card.
 * Each test seeds state through `IdentityManager` or `EncryptedDatabase`, registers and unlocks,
 * and then checks both the visible text and the stored data.
 */
package com.dorvoza

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dorvoza.crypto.CryptoCore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = appRule()

    /**
     * A getter, so every read builds a new `IdentityManager` and sees values saved by the app
     * during the test.
     */
    private val identity get() = IdentityManager(context)

    @Test
    fun chatListShowsOwnRowAndContactsAndRefreshes() {
        val peer = Peer()
        identity.nickname = "Zoe"
        EncryptedDatabase(context).use {
            it.upsertContactProfile(peer.id, "Bob", "")
            it.insertMessage(ChatMessage("m1", peer.id, MessageDirection.SENT, MessageType.TEXT, "第一条", 100, MessageStatus.SENT))
        }
        register()
        rule.unlock()
        rule.onNodeWithText("Zoe").assertExists()
        rule.onNodeWithText("Bob").assertExists()
        rule.onNodeWithText("第一条").assertExists()
        peer.send("""{"type":"TEXT","to":"${identity.getUserId()}","content":"${CryptoCore.encryptMessage("第二条", "")}"}""")
        rule.waitForText("第二条")
        // The chat row shows only its latest message, so the second message must replace the first
        // one's preview.
        rule.onNodeWithText("第一条").assertDoesNotExist()
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun profileEditorSavesAndRefusesBlankNickname() {
        register()
        rule.unlock()
        rule.onNodeWithText("未设置昵称").performClick()
        rule.onNodeWithText(identity.getUserId()).assertExists()
        // The editor shows the device locale's country name.
        rule.onNodeWithText(java.util.Locale.getDefault().displayCountry).assertExists()
        val nickname = rule.onAllNodes(hasSetTextAction())[0]
        nickname.performTextInput("x")
        nickname.performTextClearance()
        rule.onNodeWithText("保存").performClick()
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        nickname.performTextInput("Zoe")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("在路上")
        // Colour swatches are clickable but have no text, no content description and no text
        // input. This is how they are told apart from the other controls.
        val swatch = SemanticsMatcher("colour swatch") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config && SemanticsActions.SetText !in it.config
        }
        // The third swatch is index 2, matching the saved `getAvatarColorIndex` checked below.
        rule.onAllNodes(swatch)[2].performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("Zoe")
        assertEquals(Triple("Zoe", "在路上", 2), Triple(identity.nickname, identity.signature, identity.getAvatarColorIndex()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun profileCardShowsQrOfOwnCard() {
        identity.updateProfile("Zoe", "hi", 1)
        register()
        rule.unlock()
        rule.onNodeWithContentDescription("我的名片").performClick()
        rule.onNodeWithText(identity.getUserId()).assertExists()
        val image = rule.onNodeWithContentDescription("二维码").captureToImage().asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // Decodes the image as it appears on screen, which proves that the shown code carries the
        // nickname and signature.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
        assertEquals(ContactCardPayload(userId = identity.getUserId(), nickname = "Zoe", signature = "hi"), ContactCardCodec.decode(text))
    }

    @Test
    fun settingsIdentityRowCopiesOwnId() {
        register()
        rule.unlock()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("隐私与安全").assertExists()
        rule.onNodeWithText("我的身份").performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // The clipboard must hold the full user ID exactly.
        assertEquals(identity.getUserId(), clipboard!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun scannedCardAddsContact() {
        val peer = Peer()
        register()
        val scenario = rule.unlock()
        rule.onNodeWithContentDescription("添加联系人").performClick()
        rule.onNodeWithText("摄像头扫描").performClick()
        rule.onNodeWithText("开始扫码连接").performClick()
        scenario.onActivity { activity ->
            val scan = shadowOf(activity).nextStartedActivityForResult
            val card = """{"type":"dorvoza_contact","userId":"${peer.id}","nickname":"Dan"}"""
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, card))
        }
        rule.waitForText("发送第一条消息开始聊天")
        rule.onNodeWithText("Dan").assertExists()
        // The scanned nickname is stored and the chat opens without the nickname being typed.
        assertEquals("Dan", EncryptedDatabase(context).use { it.getContact(peer.id)!!.nickname })
        peer.close()
    }
}
