/*
 * Hosts the settings screen with the shared repository and maps its back callback to a single
 * popBackStack call on the navigation controller.
 */
package com.dorvoza

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SettingsDestination(private val repo: ChatRepository, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(repo = repo, onBack = { navController.popBackStack() })
    }
}
