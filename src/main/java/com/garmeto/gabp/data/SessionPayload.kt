/*
 * Serializable record; absent keys decode to a null user, empty strings or false setup.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionPayload(
    val user: User? = null,
    val csrf: String = "",
    val setup: Boolean = false,
    val appName: String = ""
)
