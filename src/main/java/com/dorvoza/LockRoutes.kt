/*
 * Connects the onboarding and lock screens to the rest of the app. When either screen completes,
 * it opens the repository and replaces itself with the chat list, popping its own route
 * inclusively so that back does not return to it.
 */
package com.dorvoza

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun OnboardingRoute(lockManager: AppLockManager, repo: ChatRepository, nav: NavHostController) {
    OnboardingScreen(lockManager) {
        repo.open(decoy = false)
        nav.navigate(Routes.CHAT_LIST) { popUpTo(Routes.ONBOARDING) { inclusive = true } }
    }
}

@Composable
fun LockRoute(lockManager: AppLockManager, repo: ChatRepository, nav: NavHostController) {
    // Only the duress password opens the decoy database; the main password or a fingerprint opens
    // the real one.
    LockScreen(lockManager) {
        repo.open(decoy = lockManager.duressUnlocked)
        nav.navigate(Routes.CHAT_LIST) { popUpTo(Routes.LOCK) { inclusive = true } }
    }
}
