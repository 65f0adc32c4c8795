/*
 * Hosts the profile editor, linking its back action to popping the stack and its view-card action
 * to the profile card route.
 */
package com.dorvoza

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ProfileEditDestination(private val repo: ChatRepository, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The card is pushed above the editor, so closing the card returns here.
        ProfileEditScreen(
            repo = repo,
            onBack = { navController.popBackStack() },
            onViewCard = { navController.navigate(Routes.PROFILE_CARD) }
        )
    }
}
