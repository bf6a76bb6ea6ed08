/*
 * Factory that creates a new observable nullable String state on each call, starting at null.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LoginLocalErrorState : Function0<MutableState<String?>> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
