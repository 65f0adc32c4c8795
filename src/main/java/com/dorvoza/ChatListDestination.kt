/*
 * Hosts the chat list screen and turns each of its five navigation callbacks into a plain navigate
 * call that pops nothing from the back stack.
 */
package com.dorvoza

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ChatListDestination(private val repo: ChatRepository, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Selecting a conversation pushes that contact's chat route, so going back from the chat
        // returns here.
        ChatListScreen(
            repo = repo, onNavigate = { key -> navController.navigate(Routes.chat(key)) },
            onAddContact = { navController.navigate(Routes.ADD_CONTACT) },
            onSettings   = { navController.navigate(Routes.SETTINGS) },
            onProfile    = { navController.navigate(Routes.PROFILE_EDIT) },
            onProfileCard = { navController.navigate(Routes.PROFILE_CARD) }

        )
    }
}
