/*
 * Draws the signed-out screens: sign-in, forced password change and failed start. All three share
 * AuthForm for layout, Field for inputs and FormError for messages. Sign-in resolves the server
 * locally from two fixed URLs or a normalized custom address before calling vm.login; the password
 * screen passes both fields to vm.setPassword as typed. Form text is kept in saveable state so it
 * survives recreation. vm.busy disables the submit buttons and shows a progress bar.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Api

// ── Sign in ──
@Composable
fun LoginScreen(vm: AppViewModel) {
    // Input stays local in saveable state and reaches the view model only when Sign in is pressed.
    var username by rememberSaveable(init = LoginUsernameState)
    var password by rememberSaveable(init = LoginPasswordState)
    // Holds only the address error, which takes precedence over vm.formError when both are set.
    var localError by rememberSaveable(init = LoginLocalErrorState)
    // The current server preselects its choice; any other address starts as Custom, filled in.
    val current = vm.api.server
    // For example, if the current server equals Api.BETA_URL, Beta is selected and the address
    // starts empty; any other value selects Custom.
    var pick by rememberSaveable {
        mutableStateOf(when (current) { Api.LIVE_URL -> "Live"; Api.BETA_URL -> "Beta"; else -> "Custom" })
    }
    // Computed only on first composition, so switching chips later keeps whatever address was
    // typed.
    var address by rememberSaveable { mutableStateOf(if (pick == "Custom") current else "") }
    AuthForm("G.A.B.P.") {
        Text("Server", color = C.text2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Live", "Beta", "Custom").forEach { o ->
                FilterChip(selected = o == pick, onClick = { pick = o }, label = { Text(o) })
            }
        }
        // Picking Live or Beta hides the field, but its text is kept for switching back.
        if (pick == "Custom") Field("Server address", address) { address = it }
        Field("User name", username) { username = it }
        Field("Password", password, secret = true) { password = it }
        // While a local address error is set, it hides the view model's error.
        FormError(localError ?: vm.formError)
        // Each press recomputes localError, so a stale address message clears as soon as a valid
        // address is sent.
        Button(onClick = {
            // An address that doesn't parse is reported here and nothing is sent.
            val server = when (pick) {
                "Live" -> Api.LIVE_URL
                "Beta" -> Api.BETA_URL
                else -> Api.normalizeServer(address)
            }
            localError = if (server == null) "Enter a valid server address." else null
            if (server != null) vm.login(server, username, password)
        }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
        // Shown with the disabled button, so a second login cannot start while one is running.
        if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

// ── Set password ──
@Composable
fun SetPasswordScreen(vm: AppViewModel) {
    // Nothing is compared here; both values go to vm.setPassword unchanged.
    var new by rememberSaveable(init = SetPasswordNewState)
    var confirm by rememberSaveable(init = SetPasswordConfirmState)
    AuthForm("Choose a new password") {
        Text("Your password must be changed before you go on.", color = C.text2)
        Field("New password", new, secret = true) { new = it }
        Field("Confirm password", confirm, secret = true) { confirm = it }
        // Only the view model's error appears, since this screen does no local checks.
        FormError(vm.formError)
        Button(onClick = { vm.setPassword(new, confirm) }, enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth()) { Text("Set password") }
        if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

// ── Failed start ──
@Composable
fun FailedScreen(message: String, retry: () -> Unit, logout: () -> Unit) {
    // Retry and Sign out run the caller's callbacks; this screen holds no state.
    AuthForm("Couldn't start") {
        Text(message, color = C.text2)
        Button(onClick = retry, modifier = Modifier.fillMaxWidth()) { Text("Retry") }
        OutlinedButton(onClick = logout, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}

@Composable
private fun AuthForm(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The outer column fills and scrolls, so fields stay reachable when the keyboard takes up
    // space.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Width is capped at 420 dp and centred by the outer column, so the form does not stretch
        // on wide screens.
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = C.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Content runs in the inner ColumnScope, so its children get the 12 dp spacing.
            content()
        }
    }
}

@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    // singleLine keeps Enter from adding line breaks. secret only masks the display, and onChange
    // still receives the plain text.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
private fun FormError(text: String?) {
    // A null text emits nothing, so no gap is left in the spaced column.
    if (text != null) Text(text, color = C.danger, fontSize = 14.sp)
}
