/*
 * Builds the app's navigation graph and several of its Compose screens, all sharing the colour
 * constants declared at the top. The nav host opens on the lock screen when a stored password hash
 * exists, and on onboarding otherwise. The lock screen unlocks through a password check on
 * AppLockManager or through a BiometricPrompt. Adding a contact takes a contact card from a QR
 * scan or from pasted text and passes it to addAfterVerify. That function checks the ID format,
 * rejects the user's own ID, confirms the user exists through the repository, then stores the
 * contact and sends the user's own profile. The settings screen renders a fixed list of grouped
 * items.
 */
package com.dorvoza

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/**
 * Shared palette read by the screens below and by any other file in this package that uses these
 * names.
 */
val PrimaryColor = Color(0xFF3A76F0)
val BgColor = Color(0xFFFFFFFF)
val SurfaceColor = Color(0xFFF6F6F6)
val SurfaceLight = Color(0xFFEDF1F7)
val TextMain = Color(0xFF1B1B1B)
val TextSec = Color(0xFF5E5E5E)
val TextMuted = Color(0xFF8A8A8A)
val BorderColor = Color(0xFFE5E5E5)
val RedColor = Color(0xFFEF5350)
@Composable
fun DorvoZaNavHost(lockManager: AppLockManager, repo: ChatRepository) {
    // The controller is remembered, so recompositions keep the same back stack; every destination
    // below navigates through it.
    val nav = rememberNavController()
    val context = LocalContext.current
    // Registration means the "lock_config" preferences contain a "password_hash" key. The value is
    // remembered without a key, so it is read only once while this host stays in composition, and
    // a password saved later does not change the start destination.
    val isRegistered = remember { context.getSharedPreferences("lock_config", android.content.Context.MODE_PRIVATE).contains("password_hash") }

    // The start destination is read only when the graph is first built, which is why the
    // registration check above only needs to run once.
    NavHost(navController = nav, startDestination = if (isRegistered) Routes.LOCK else Routes.ONBOARDING) {
        composable(Routes.ONBOARDING) { OnboardingRoute(lockManager, repo, nav) }
        composable(Routes.LOCK) { LockRoute(lockManager, repo, nav) }
        // Each ...Destination(repo, nav) call returns a value that is then invoked with this
        // route's composable scope (this) and its back-stack entry (it).
        composable(Routes.CHAT_LIST) { ChatListDestination(repo, nav)(this, it) }
        // contactKey is declared as a string argument, so the chat destination can read it from
        // the back-stack entry it receives.
        composable(Routes.CHAT, arguments = listOf(navArgument("contactKey") { type = NavType.StringType })) {
            ChatDestination(repo, nav)(this, it)
        }
        composable(Routes.ADD_CONTACT) { AddContactDestination(repo, nav)(this, it) }
        composable(Routes.SETTINGS) { SettingsDestination(repo, nav)(this, it) }
        composable(Routes.PROFILE_EDIT) { ProfileEditDestination(repo, nav)(this, it) }
        composable(Routes.PROFILE_CARD) { ProfileCardDestination(repo, nav)(this, it) }
    }
}

@Composable
fun LockScreen(lockManager: AppLockManager, onUnlocked: () -> Unit) {
    // Both values live only in composition: leaving this screen drops the typed text and the error
    // flag.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // BiometricPrompt needs a FragmentActivity, but LocalContext may be a ContextWrapper. The
    // chain of base contexts is walked until one matches, and the result is null if none does.
    val activity = remember(context) {
        generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }
            .filterIsInstance<androidx.fragment.app.FragmentActivity>()
            .firstOrNull()
    }
    // Biometric unlock is offered only when there is an activity, the app setting is on, and the
    // device reports BIOMETRIC_WEAK authentication as available. isBiometricEnabled() is called on
    // every recomposition to produce the key, so a changed setting recomputes this value.
    val biometricReady = remember(lockManager.isBiometricEnabled(), activity) {
        activity != null &&
            lockManager.isBiometricEnabled() &&
            BiometricManager.from(activity).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) == BiometricManager.BIOMETRIC_SUCCESS
    }
    Column(
        modifier = Modifier.fillMaxSize().background(BgColor).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.Lock, null, Modifier.size(48.dp), tint = PrimaryColor)
        Spacer(Modifier.height(16.dp))
        Text("DorvoZa", color = TextMain, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("输入密码解锁", color = TextSec, fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))
        // Editing the field clears the error flag, so the red message disappears as soon as the
        // user starts retyping.
        OutlinedTextField(
            value = password, onValueChange = { password = it; error = false },
            modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp),
            placeholder = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                val result = lockManager.verifyPassword(password)
                if (result != AppLockManager.PasswordResult.WRONG) onUnlocked() else { error = true; password = "" }
            }),
            isError = error
        )
        // Shown only after a WRONG result; the field was cleared at the same time.
        if (error) { Spacer(Modifier.height(8.dp)); Text("密码错误，请重试", color = RedColor, fontSize = 13.sp) }
        Spacer(Modifier.height(16.dp))
        // Same logic as the keyboard Done action, so the two must be kept in step. Every
        // PasswordResult other than WRONG calls onUnlocked, while WRONG sets error and clears the
        // field.
        Button(
            onClick = {
                val result = lockManager.verifyPassword(password)
                if (result != AppLockManager.PasswordResult.WRONG) onUnlocked() else { error = true; password = "" }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryColor)
        ) {
            Text("解锁")
        }
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when biometricReady is true. Inside onClick, a null activity
        // ends the click without doing anything.
        TextButton(
            enabled = biometricReady,
            onClick = {
                val currentActivity = activity ?: return@TextButton
                if (!biometricReady) {
                    Toast.makeText(context, "当前设备不可用指纹解锁", Toast.LENGTH_SHORT).show()
                    return@TextButton
                }
                val prompt = BiometricPrompt(
                    currentActivity,
                    ContextCompat.getMainExecutor(currentActivity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            onUnlocked()
                        }
                    }
                )
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("指纹解锁")
                    .setSubtitle("验证身份后进入应用")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .setNegativeButtonText("取消")
                    .build()
                prompt.authenticate(info)
            }
        ) {
            Text("指纹解锁")
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddContactScreen(repo: ChatRepository, onBack: () -> Unit, onContactAdded: (String) -> Unit) {
    // The index matches the tab row order below. Starting at 1 means the paste tab is shown first.
    var activeTab by remember { mutableIntStateOf(1) } // 0=摄像头扫描, 1=粘贴识别
    var pasteId by remember { mutableStateOf("") }
    // The pasted text is decoded again each time it changes. A null result means the text is not a
    // card, and the add button then falls back to using the raw text as the ID.
    val decodedCard = remember(pasteId) { ContactCardCodec.decode(pasteId) }
    var nickname by remember { mutableStateOf("") }
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val uiScope = rememberCoroutineScope()
    // addAfterVerify toggles this through setChecking. While it is true the add button is disabled
    // and its label changes.
    var adding by remember { mutableStateOf(false) }

    // A cancelled scan gives null contents, and blank contents end the callback silently. A
    // decoded card must carry a non-blank userId. An empty manual nickname is passed, so the
    // card's own nickname or the ID fallback is used.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val rawContents = result.contents?.trim().orEmpty()
        if (rawContents.isBlank()) return@rememberLauncherForActivityResult
        val payload = ContactCardCodec.decode(rawContents)
        if (payload != null && payload.userId.isNotBlank()) {
            addAfterVerify(context, repo, uiScope, onContactAdded, { adding = it }, payload, "")
        } else {
            Toast.makeText(context, "二维码内容无效", Toast.LENGTH_SHORT).show()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("添加联系人", color = TextMain, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = TextMain) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgColor))
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
            // Tab 切换：摄像头 / 粘贴识别码
            Row(Modifier.fillMaxWidth().background(SurfaceColor, RoundedCornerShape(12.dp)).padding(4.dp)) {
                // The index of each title is what gets written to activeTab, so the order of this
                // list fixes the meaning of 0 and 1.
                listOf("摄像头扫描", "粘贴识别码").forEachIndexed { idx, title ->
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (activeTab == idx) Color(0xFFECE8FA) else Color.Transparent)
                        .clickable { activeTab = idx }.padding(10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(title, color = if (activeTab == idx) PrimaryColor else TextSec,
                            fontWeight = if (activeTab == idx) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            if (activeTab == 0) {
                // ── 摄像头扫码 ──
                Box(Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(16.dp))
                    .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Person, null, Modifier.size(48.dp), tint = Color.White.copy(alpha = 0.8f))
                        Spacer(Modifier.height(8.dp))
                        Text("点击开始扫码", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The scan is limited to QR codes, uses camera 0, has no beep and does not lock
                // orientation. Its result returns through scanLauncher's callback above.
                Button(
                    onClick = {
                        val options = ScanOptions().apply {
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt("将对方的二维码放入取景框内")
                            setCameraId(0)
                            setBeepEnabled(false)
                            setOrientationLocked(false)
                        }
                        scanLauncher.launch(options)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryColor)
                ) { Text("开始扫码连接") }
                Spacer(Modifier.height(12.dp))
                Text("扫描后会拉起系统相机，点击“粘贴识别码”也可直接输入 ID。", color = TextMuted, fontSize = 12.sp, lineHeight = 16.sp)
            } else {
                // ── 粘贴识别码 ──
                Text("输入对方 ID (id_xxxxxxxxxxxx)", color = TextSec, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // The text is stored untrimmed. The trailing button replaces it with the clipboard
                // text, or with an empty string when the clipboard has no text.
                OutlinedTextField(pasteId, { pasteId = it }, placeholder = { Text("id_" + "0".repeat(12)) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp),
                    trailingIcon = {
                        IconButton(onClick = { pasteId = clipboardManager.getText()?.text ?: "" }) {
                            Icon(Icons.Default.Share, "粘贴", tint = PrimaryColor)
                        }
                    })
                Spacer(Modifier.height(12.dp))
                // Shown only when the pasted text decoded as a card. A card without a signature
                // shows the fallback label instead.
                if (decodedCard != null) {
                    Text(
                        "已识别：${decodedCard.signature ?: "无签名"}",
                        color = TextMuted,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text("可选昵称", color = TextSec, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    placeholder = { Text("给这个联系人起个名字") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(Modifier.height(20.dp))
                // Enabled only for non-blank input while no check is running. A decoded card is
                // used as is. Otherwise a card is built from the trimmed input and nickname, with
                // no signature. The typed nickname is also passed separately so it overrides the
                // card's nickname.
                Button(
                    enabled = pasteId.isNotBlank() && !adding,
                    onClick = {
                        addAfterVerify(
                            context = context,
                            repo = repo,
                            uiScope = uiScope,
                            onContactAdded = onContactAdded,
                            setChecking = { adding = it },
                            card = decodedCard ?: ContactCardPayload(
                                userId = pasteId.trim(),
                                nickname = nickname.trim(),
                                signature = null
                            ),
                            manualNickname = nickname
                        )
                    },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (adding) Color.Gray else PrimaryColor)
                ) { Text(if (adding) "校验中..." else "添加联系人") }
            }
        }
    }
}

/**
 * Accepts "id_" followed by exactly 32 hex digits in either case, after trimming. For example,
 * "id_" plus 32 hex digits matches, while the same prefix with 31 or 33 digits does not.
 */
private fun isValidUserId(userId: String): Boolean {
    return Regex("^id_[a-fA-F0-9]{32}$").matches(userId.trim())
}

/**
 * The format check and the self check run at once on the calling thread. Only the existence check
 * runs in a coroutine on uiScope, so it is cancelled if the calling screen leaves composition.
 */
internal fun addAfterVerify(
    context: android.content.Context,
    repo: ChatRepository,
    uiScope: kotlinx.coroutines.CoroutineScope,
    onContactAdded: (String) -> Unit,
    setChecking: (Boolean) -> Unit,
    card: ContactCardPayload,
    manualNickname: String
) {
    if (!isValidUserId(card.userId)) {
        Toast.makeText(context, "ID 格式不正确", Toast.LENGTH_SHORT).show()
        return
    }
    // The ID is compared with the local identity as an exact string match.
    if (card.userId == repo.identity.getUserId()) {
        Toast.makeText(context, "不能添加自己", Toast.LENGTH_SHORT).show()
        return
    }
    // setChecking wraps only the remote existence check, so the button is disabled and reads as
    // checking only for that call.
    uiScope.launch {
        setChecking(true)
        val exists = repo.verifyContactExists(card.userId)
        setChecking(false)
        if (!exists) {
            Toast.makeText(context, "该用户不存在或当前不可达", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // The nickname comes from the trimmed manual entry first, then the card's nickname, then
        // the first 12 characters of the ID plus "...". For example, "id_0123456789abcdef..."
        // becomes "id_012345678...".
        val nick = when {
            manualNickname.trim().isNotBlank() -> manualNickname.trim()
            !card.nickname.isNullOrBlank() -> card.nickname
            else -> card.userId.take(12) + "..."
        }
        // The contact is stored before the own profile is sent to it, and the caller is told the
        // new contact's ID only after both calls return.
        repo.addContact(card.userId, nick, card.signature)
        repo.sendMyProfile(card.userId)
        onContactAdded(card.userId)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(repo: ChatRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // Built once per composition, so getShortId() is read only when the screen first appears. The
    // subtitles other than the identity are literal strings in this list and are not read from
    // storage.
    val groups = remember {
        listOf(
            SettingGroup(items = listOf(SettingItem(Icons.Default.Person, "我的身份", repo.identity.getShortId()))),
            SettingGroup("隐私与安全", listOf(
                SettingItem(Icons.Default.Schedule, "默认阅后即焚", "5 分钟"),
                SettingItem(Icons.Default.Lock, "应用锁", "指纹 + 密码"),
                SettingItem(Icons.Default.VisibilityOff, "伪装密码", "已开启"),
                SettingItem(Icons.Default.Delete, "紧急销毁", "摇晃手机触发", RedColor, RedColor)
            )),
            SettingGroup("通用", listOf(
                SettingItem(Icons.Default.Notifications, "通知设置", "仅显示「新消息」"),
                SettingItem(Icons.Default.Settings, "外观", "浅色模式"),
                SettingItem(Icons.Default.Folder, "数据与存储"),
            )),
            SettingGroup("关于", listOf(
                SettingItem(Icons.Default.Info, "安全信息", "加密协议详情"),
            ))
        )
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text("设置", color = TextMain, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = TextMain) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = BgColor)) }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Each group adds an optional header item followed by one item per entry. The first
            // group has no title, so it shows no header.
            groups.forEach { group ->
                group.title?.let { title ->
                    item { Text(title, color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                }
                // Each row receives the clipboard, repository and context, so any action a row
                // takes happens inside SettingItemRow.
                items(group.items.size) { idx -> SettingItemRow(group.items[idx], clipboardManager, repo, context) }
            }
        }
    }
}
