/*
 * Robolectric UI tests of the app lock. They cover onboarding with a main password, the lock
 * screen on the next launch, wrong-password handling, the duress password, fingerprint unlock and
 * password validation. Each test launches `MainActivity` and drives it by visible Chinese text, so
 * changing those strings breaks the tests.
 */
package com.dorvoza

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @get:Rule val rule = appRule()

    /**
     * Clicks the first node that shows the text, because labels such as "下一步" can appear on more
     * than one node.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    private fun onboardToPasswordPage() {
        click("开始使用")
        rule.waitForText("下一步")
        click("下一步")
    }

    @Test
    fun onboardingOpensChatListAndNextLaunchShowsLockScreen() {
        // The relay is started first so that the onboarding flow can reach the "已连接" state at the
        // end.
        Relay.start()
        val first = ActivityScenario.launch(MainActivity::class.java)
        onboardToPasswordPage()
        rule.onNodeWithText("设置密码").performTextInput(PASSWORD)
        rule.onNodeWithText("确认密码").performTextInput(PASSWORD)
        // Clicks the only toggleable node on the password page. The final assertion expects
        // biometric unlock to still be off afterwards.
        rule.onNode(isToggleable()).performClick()
        click("下一步")
        rule.waitForText("跳过")
        click("跳过")
        rule.waitForText("我已抄写，进入应用")
        click("我已抄写，进入应用")
        rule.waitForText("已连接")
        first.close()

        // A second launch after closing the first must show the lock screen, which proves that
        // onboarding saved a password.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("输入密码解锁").assertExists()
        assertEquals(AppLockManager.PasswordResult.MAIN, AppLockManager(context).verifyPassword(PASSWORD))
        assertFalse(AppLockManager(context).isBiometricEnabled())
    }

    @Test
    fun mainPasswordOpensChatList() {
        register()
        rule.unlock()
        rule.onNodeWithText("输入密码解锁").assertDoesNotExist()
    }

    @Test
    fun wrongPasswordShowsErrorAndStays() {
        register()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("密码").performTextInput("wrong-password")
        click("解锁")
        rule.onNodeWithText("密码错误，请重试").assertExists()
        rule.onNodeWithText("输入密码解锁").assertExists()
    }

    @Test
    fun duressPasswordOpensBlankDecoyDatabase() {
        register(duress = true)
        // The contact is written into the real database before unlocking, so the duress unlock
        // must hide it while leaving it stored.
        EncryptedDatabase(context).upsertContactProfile("id_" + "1".repeat(32), "Alice", "")
        rule.unlock(DURESS)
        rule.onNodeWithText("Alice").assertDoesNotExist()
        // The real database still holds the contact, so the duress password opened a different
        // database instead of wiping this one.
        assertNotNull(EncryptedDatabase(context).getContact("id_" + "1".repeat(32)))
    }

    @Test
    fun fingerprintUnlocks() {
        register()
        AppLockManager(context).setBiometricEnabled(true)
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        ActivityScenario.launch(MainActivity::class.java)
        click("指纹解锁")
        // Waits for idle so the biometric prompt exists before the shadow completes its session.
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForText("已连接")
    }

    @Test
    fun onboardingRefusesBadPasswords() {
        ActivityScenario.launch(MainActivity::class.java)
        onboardToPasswordPage()
        rule.onNodeWithText("设置密码").performTextInput("12345")
        rule.onNodeWithText("确认密码").performTextInput("12345")
        click("下一步")
        rule.onNodeWithText("密码至少需要 6 位").assertExists()
        // `performTextInput` appends text, so the first field becomes "123456" while the confirm
        // field is still "12345". That passes the length rule but fails the match.
        rule.onNodeWithText("设置密码").performTextInput("6")
        click("下一步")
        rule.onNodeWithText("两次输入的密码不一致").assertExists()
        rule.onNodeWithText("确认密码").performTextInput("6")
        click("下一步")
        rule.waitForText("设置伪装密码（可选）")
        rule.onNodeWithText("设置伪装密码（可选）").performTextInput("123456")
        click("下一步")
        rule.onNodeWithText("伪装密码不能与主密码相同").assertExists()
        // Appending makes the duress password "1234567", which differs from the main password, but
        // its empty confirm field triggers "密码不一致".
        rule.onNodeWithText("设置伪装密码（可选）").performTextInput("7")
        click("下一步")
        rule.onNodeWithText("密码不一致").assertExists()
    }
}
