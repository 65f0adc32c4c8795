/*
 * Shows the profile card screen with the shared repository and pops the back stack when it asks to
 * go back.
 */
package com.dorvoza

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ProfileCardDestination(private val repo: ChatRepository, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // This route is opened from both the chat list and the profile editor, so going back
        // returns to whichever one opened it.
        ProfileCardScreen(repo = repo,onBack = { navController.popBackStack() })
    }
}
