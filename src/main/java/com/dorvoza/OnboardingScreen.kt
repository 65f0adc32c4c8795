/*
 * Runs a first-launch setup flow in which an integer step, held in OnboardingScreen, picks which
 * stage composable AnimatedContent shows. The stage composables hold no state of their own: they
 * receive current values and callbacks, and all text, visibility and switch state lives in
 * OnboardingScreen, so it is kept as the user moves between stages. Stage 1 advances by itself
 * after a timed delay, and the others move on only through their button callbacks. The password
 * and duress stages check their input before advancing, and only the last confirmation hands the
 * collected values to lockManager and then calls onComplete.
 */
package com.dorvoza

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// 颜色定义
private val PrimaryBlue = Color(0xFF3A76F0)
private val BgWhite = Color(0xFFFFFFFF)
private val SurfaceGray = Color(0xFFF6F6F6)

/**
 * Owns every piece of onboarding state, so the stage composables below can be swapped by
 * AnimatedContent without losing typed input.
 */
@Composable
fun OnboardingScreen(
    lockManager: AppLockManager,
    onComplete: () -> Unit
) {
    // Stage index: 0 welcome, 1 generating, 2 show id, 3 app password, 4 duress password, 5
    // mnemonic; it only ever moves forward.
    var step by remember { mutableIntStateOf(0) }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var duressPassword by remember { mutableStateOf("") }
    var duressConfirm by remember { mutableStateOf("") }
    var duressVisible by remember { mutableStateOf(false) }
    // Starts true, so the fingerprint switch in PasswordStep is on unless the user turns it off.
    var biometricEnabled by remember { mutableStateOf(true) }
    // Shared by stages 3 and 4; each onNext resets it to null before checking, so a message never
    // outlives the press that produced it.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // 模拟身份信息
    val fakeShieldID = "05a3f9b8e1d2...2c7e2"
    // Twelve words, which MnemonicStep lays out as four rows of three.
    val fakeMnemonic = listOf("vapor", "climb", "bridge", "quantum", "frost", "echo", "timber", "pulse", "drift", "anchor", "silk", "meadow")

    // 密钥生成模拟
    LaunchedEffect(step) {
        // The effect restarts on every change of step, but only step 1 acts on it: after 2000 ms
        // it sets step to 2. GeneratingStep has no button, so nothing else changes step while this
        // delay is running.
        if (step == 1) {
            delay(2000)
            step = 2
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgWhite)
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The lambda switches on s, the state it is rendering, not on step, so the outgoing stage
        // keeps drawing its own content while the transition animates.
        AnimatedContent(targetState = step, label = "") { s ->
            when (s) {
                0 -> WelcomeStep(onNext = { step = 1 })
                1 -> GeneratingStep()
                2 -> ShowIdStep(id = fakeShieldID, onNext = { step = 3 })
                // Checks run in order, and the first failure wins: "abc12" fails the six-character
                // minimum whatever the confirm field holds, while "abc123" against "abc124" passes
                // the length check and fails the match check. Only when both pass does step become
                // 4.
                3 -> PasswordStep(
                    pw = password, onPw = { password = it },
                    cpw = confirmPassword, onCpw = { confirmPassword = it },
                    show = passwordVisible, onToggleShow = { passwordVisible = !passwordVisible },
                    bio = biometricEnabled, onBiometricChange = { biometricEnabled = it },
                    err = errorMsg,
                    onNext = {
                        errorMsg = null
                        if (password.length < 6) errorMsg = "密码至少需要 6 位"
                        else if (password != confirmPassword) errorMsg = "两次输入的密码不一致"
                        else step = 4
                    }
                )
                // An empty duress password skips both checks and goes straight to step 5. When it
                // is not empty, equality with the main password is tested first, so a duress value
                // equal to the main password reports that error even if the confirm field differs.
                4 -> DuressStep(
                    pw = duressPassword, onPw = { duressPassword = it },
                    cpw = duressConfirm, onCpw = { duressConfirm = it },
                    show = duressVisible, onToggleShow = { duressVisible = !duressVisible },
                    err = errorMsg,
                    onNext = {
                        errorMsg = null
                        if (duressPassword.isNotEmpty() && duressPassword == password) errorMsg = "伪装密码不能与主密码相同"
                        else if (duressPassword.isNotEmpty() && duressPassword != duressConfirm) errorMsg = "密码不一致"
                        else step = 5
                    }
                )
                // The main password is passed to lockManager first, the duress password only if
                // one was entered, then the switch value. onComplete runs last, after all three
                // calls have returned.
                5 -> MnemonicStep(words = fakeMnemonic, onConfirm = {
                    lockManager.setupPassword(password)
                    if (duressPassword.isNotEmpty()) lockManager.setupDuressPassword(duressPassword)
                    lockManager.setBiometricEnabled(biometricEnabled)
                    onComplete()
                })
            }
        }
    }
}

/**
 * First stage; its only action is the button that sets step to 1.
 */
@Composable fun WelcomeStep(onNext: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(Icons.Default.Lock, null, Modifier.size(60.dp), tint = PrimaryBlue)
        Spacer(Modifier.height(24.dp))
        Text("DorvoZa", color = TextMain, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("端到端加密 · 匿名注册 · 无痕通讯", color = TextSec, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp), fontSize = 15.sp)
        Spacer(Modifier.height(44.dp))
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(25.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue)) { Text("开始使用") }
    }
}

/**
 * Has no controls; OnboardingScreen's LaunchedEffect moves past it on a timer.
 */
@Composable fun GeneratingStep() {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        CircularProgressIndicator(color = PrimaryBlue)
        Text("正在生成密钥...", modifier = Modifier.padding(top = 20.dp), color = TextMain, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows the given id in a monospaced card; the button passes control back through onNext.
 */
@Composable fun ShowIdStep(id: String, onNext: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(Icons.Default.Info, null, Modifier.size(50.dp), tint = PrimaryBlue)
        Text("你的身份已生成", modifier = Modifier.padding(top = 16.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Card(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), colors = CardDefaults.cardColors(containerColor = SurfaceGray)) {
            Text(id, modifier = Modifier.padding(16.dp), fontFamily = FontFamily.Monospace, fontSize = 13.sp, color = PrimaryBlue)
        }
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().padding(top = 24.dp).height(50.dp), shape = RoundedCornerShape(25.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue)) { Text("下一步") }
    }
}

/**
 * Stateless form: each field echoes pw or cpw and reports edits through onPw or onCpw, and the
 * caller decides in onNext whether to advance.
 */
@Composable fun PasswordStep(pw: String, onPw: (String) -> Unit, cpw: String, onCpw: (String) -> Unit, show: Boolean, onToggleShow: () -> Unit, bio: Boolean, onBiometricChange: (Boolean) -> Unit, err: String?, onNext: () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("设置应用密码", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Text("每次打开应用时需要输入此密码", color = TextSec, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))
        // The one show flag drives both fields, so the eye icon on the first field also reveals or
        // hides the confirm field.
        OutlinedTextField(value = pw, onValueChange = onPw, label = { Text("设置密码") }, modifier = Modifier.fillMaxWidth(), visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = { VisibilityToggle(show, onToggleShow) })
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = cpw, onValueChange = onCpw, label = { Text("确认密码") }, modifier = Modifier.fillMaxWidth(), visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation())
        // Any error from the step's onNext shows under the confirm field until the next press
        // clears it.
        if (err != null) Text(err, color = Color.Red, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        // weight(1f) gives the label all the width the Switch does not take, which pushes the
        // Switch to the right edge.
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("启用指纹解锁", color = TextMain, modifier = Modifier.weight(1f))
            Switch(checked = bio, onCheckedChange = onBiometricChange)
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(25.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue)) { Text("下一步") }
    }
}

/**
 * While the text is visible it shows the "visibility off" icon, so the icon and its description
 * name the action a press will take.
 */
@Composable private fun VisibilityToggle(show: Boolean, onToggleShow: () -> Unit) {
    IconButton(onClick = onToggleShow) { Icon(if (show) Icons.Default.VisibilityOff else Icons.Default.Visibility, if (show) "隐藏密码" else "显示密码") }
}

/**
 * Same layout and callback contract as PasswordStep, without the biometric switch; the warning
 * card explains what the duress password opens.
 */
@Composable fun DuressStep(pw: String, onPw: (String) -> Unit, cpw: String, onCpw: (String) -> Unit, show: Boolean, onToggleShow: () -> Unit, err: String?, onNext: () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("设置伪装密码", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBEB))) { Text("输入此密码后将打开空白的伪装数据库。", modifier = Modifier.padding(12.dp), fontSize = 12.sp, color = Color(0xFF92400E)) }
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(value = pw, onValueChange = onPw, label = { Text("设置伪装密码（可选）") }, modifier = Modifier.fillMaxWidth(), visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = { VisibilityToggle(show, onToggleShow) })
        // 确认输入，供下一步校验两次输入是否一致
        Spacer(Modifier.height(12.dp))
        // Shares the show flag with the field above, so one toggle hides or reveals both.
        OutlinedTextField(value = cpw, onValueChange = onCpw, label = { Text("确认伪装密码") }, modifier = Modifier.fillMaxWidth(), visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation())
        if (err != null) Text(err, color = Color.Red, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        // The label switches to skip while the field is empty, matching onNext, which accepts an
        // empty duress password.
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().padding(top = 24.dp).height(50.dp), shape = RoundedCornerShape(25.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue)) { Text(if (pw.isEmpty()) "跳过" else "下一步") }
    }
}

/**
 * Shows the words and a warning; onConfirm is the only way out of this stage.
 */
@Composable fun MnemonicStep(words: List<String>, onConfirm: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text("备份助记词", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("助记词丢失后无法找回，请务必抄写。", color = Color.Red, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(20.dp))
        // chunked(3) makes rows of at most three words, so twelve words give four rows.
        words.chunked(3).forEach { row ->
            Row {
                // Each card takes an equal weighted share of its row, so a short last row spreads
                // wider: with eleven words, the two cards in the final row would each take half
                // the width.
                row.forEach { w -> Card(modifier = Modifier.weight(1f).padding(4.dp)) { Text(w, modifier = Modifier.padding(8.dp), fontSize = 12.sp, textAlign = TextAlign.Center) } }
            }
        }
        Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth().padding(top = 30.dp).height(50.dp), shape = RoundedCornerShape(25.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue)) { Text("我已抄写，进入应用") }
    }
}
