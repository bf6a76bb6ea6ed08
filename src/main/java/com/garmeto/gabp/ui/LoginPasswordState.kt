/*
 * Factory that creates a new observable String state on each call, starting empty.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LoginPasswordState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
