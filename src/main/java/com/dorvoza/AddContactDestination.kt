/*
 * Hosts the add-contact screen, mapping its callbacks onto the navigation controller.
 */
package com.dorvoza

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AddContactDestination(private val repo: ChatRepository, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A new contact's chat opens with entries above the chat list popped, so going back from
        // that chat skips this form.
        AddContactScreen(
            repo = repo, onBack = { navController.popBackStack() },
            onContactAdded = { key -> navController.navigate(Routes.chat(key)) { popUpTo(Routes.CHAT_LIST) } }
        )
    }
}
