/*
 * Holds a serializable user record whose optional fields take defaults, and derives a first name
 * from the name or username.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class User(
    val id: String,
    val username: String,
    val name: String = "",
    val role: String = "user",
    val canDownload: Boolean = false,
    val mustChange: Boolean = false,
    val settings: JsonObject = JsonObject(emptyMap()),
) {
    /**
     * Uses the username when the name is blank, then keeps the first space-separated word, so "
     * Ann Lee" gives "Ann".
     */
    val firstName: String
        get() = (name.ifBlank { username }).trim().split(' ').first()
}
