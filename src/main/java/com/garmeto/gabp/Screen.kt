/*
 * Lists each screen the app can navigate to; only Book, Collection and Failed carry data.
 */
package com.garmeto.gabp

/** Navigation state. */
sealed interface Screen {
    data object Loading : Screen
    data object SetPassword : Screen
    data object Login : Screen
    data object Home : Screen
    /**
     * asCollection is false unless a caller sets it.
     */
    data class Book(val id: String, val asCollection: Boolean = false) : Screen
    data class Collection(val cid: String) : Screen
    data object Player : Screen
    data object Settings : Screen
    data class Failed(val message: String) : Screen
}
