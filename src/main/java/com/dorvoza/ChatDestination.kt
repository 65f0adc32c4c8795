/*
 * Reads the contact key from the route arguments and shows that contact's chat screen with the
 * shared repository.
 */
package com.dorvoza

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ChatDestination(private val repo: ChatRepository, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument, or no arguments at all, becomes an empty key rather than null.
        val contactKey = backStackEntry.arguments?.getString("contactKey") ?: ""
        ChatScreen(contactKey = contactKey, repo = repo, onBack = { navController.popBackStack() })
    }
}
