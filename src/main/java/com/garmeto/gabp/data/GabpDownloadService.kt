/*
 * Runs Media3 downloads as a foreground service, taking the download manager and notification
 * helper from the app-wide Downloads object reached through the Application cast.
 */
package com.garmeto.gabp.data

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import com.garmeto.gabp.GabpApp
import com.garmeto.gabp.R

/**
 * Media3 [DownloadService] that drives [Downloads]' DownloadManager in the background
 * and shows a foreground progress notification while downloads are active.
 */
class GabpDownloadService :
    DownloadService(
        1001,
        DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
        Downloads.CHANNEL,
        R.string.downloads_channel,
        0,
    ) {

    /**
     * Computed on each access rather than stored, so the application is only read once the service
     * is running.
     */
    private val d: Downloads get() = (application as GabpApp).downloads

    override fun getDownloadManager(): DownloadManager = d.manager

    /**
     * With no Scheduler, nothing restarts this service when unmet requirements later become met
     * while it is stopped.
     */
    override fun getScheduler(): Scheduler? = null

    /**
     * Any nonzero bit in notMetRequirements shows the waiting text; zero shows no message.
     */
    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification = d.notifications.buildProgressNotification(
        this,
        android.R.drawable.stat_sys_download,
        null,
        if (notMetRequirements != 0) "Waiting for a connection" else null,
        downloads,
        notMetRequirements,
    )
}
