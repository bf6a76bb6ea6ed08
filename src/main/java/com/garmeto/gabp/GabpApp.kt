package com.garmeto.gabp

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import com.garmeto.gabp.data.Api
import com.garmeto.gabp.data.Downloads
import com.garmeto.gabp.data.Offline
import com.garmeto.gabp.player.PlayerEngine

class GabpApp : Application(), ImageLoaderFactory {
    /**
     * Assigned in onCreate; player, offline and downloads all read it, so they must not be touched
     * earlier.
     */
    lateinit var api: Api private set
    val player: PlayerEngine by lazy { PlayerEngine(this, api, offline, downloads) }
    val offline: Offline by lazy { Offline(this, api) }
    val downloads: Downloads by lazy { Downloads(this, api) }
    /**
     * api is set after super.onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() { super.onCreate(); api = Api(this) }

    // Coil loads covers over the app's OkHttp client, with a 100 MB disk cache
    // under cacheDir/covers that ignores the server's cache headers.
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient(api.http)
        .diskCache { DiskCache.Builder().directory(cacheDir.resolve("covers")).maxSizeBytes(100L * 1024 * 1024).build() }
        .respectCacheHeaders(false)
        .crossfade(true)
        .build()
}
