/*
 * Shows the Compose UI and, between onStart and onStop, keeps a media controller connected to
 * PlaybackService. Each onStart builds a new controller asynchronously. Each onStop releases that
 * controller and then saves player progress.
 */
package com.garmeto.gabp

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.garmeto.gabp.player.PlaybackService
import com.garmeto.gabp.ui.GabpTheme
import com.google.common.util.concurrent.ListenableFuture

class MainActivity : ComponentActivity() {
    private var controller: ListenableFuture<MediaController>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GabpTheme { App() } }
    }
    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        controller = MediaController.Builder(this, token).buildAsync()
    }
    override fun onStop() {
        // releaseFuture works whether or not the connection has finished. Nulling the field stops
        // a second onStop without an onStart from releasing it again.
        controller?.let { MediaController.releaseFuture(it) }; controller = null
        (application as GabpApp).player.saveProgress()
        super.onStop()
    }
}
