/*
 * Holds the navigation route strings, where the chat route has a contactKey placeholder.
 */
package com.dorvoza

object Routes {
    const val CHAT_LIST = "chat_list"
    const val CHAT = "chat/{contactKey}"
    const val ADD_CONTACT = "add_contact"
    const val PROFILE_CARD = "profile_card"
    const val PROFILE_EDIT = "profile_edit"
    const val SETTINGS = "settings"
    const val ONBOARDING = "onboarding"
    const val LOCK = "lock"

    /**
     * Builds a concrete chat route by putting the key in place of {contactKey}.
     */
    fun chat(contactKey: String) = "chat/$contactKey"
}
