/*
 * Owns the app-wide AI tool manager, which is built on first access, and schedules a daily
 * inactivity check through WorkManager using a default configuration. The unique work name with
 * KEEP means a later process start leaves an already queued check and its timing alone. A first
 * enqueue waits one day before it first runs.
 */
package com.belnolor.comicmaker

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.belnolor.comicmaker.aitools.AiToolManager
import com.belnolor.comicmaker.services.InactivityWorker
import java.util.concurrent.TimeUnit

class KomikusApplication : Application(), Configuration.Provider {
    val aiToolManager: AiToolManager by lazy { AiToolManager(this) }

    // WorkManager is initialised on demand from this configuration, not by a startup provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        val workRequest = PeriodicWorkRequestBuilder<InactivityWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(1, TimeUnit.DAYS)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "inactivity_check",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }
}
