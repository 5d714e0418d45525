/*
 * Turns each received broadcast into one new one-time WorkManager request that runs UpdateWorker.
 */
package com.miriro.weather.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.miriro.weather.worker.UpdateWorker

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val oneTimeWorkRequest =
            OneTimeWorkRequestBuilder<UpdateWorker>().build()

        if (context != null) {
            // With a null context nothing is enqueued, and the built request is dropped.
            WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)
        }
    }
}
