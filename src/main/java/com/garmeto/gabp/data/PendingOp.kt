/*
 * Serializable pairing of a kind label with an arbitrary JSON object body.
 */
package com.garmeto.gabp.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PendingOp(val kind: String, val body: JsonObject)
