/*
 * Renders the add button's text from the shared isChecking flag, so the label changes as soon as
 * the owner or a verification callback flips that flag.
 */
package com.dorvoza

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The add button's label, another while the user is being checked. */
internal class AddButtonLabel(private val isChecking: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (isChecking.value) "校验中..." else "添加联系人")
    }
}
