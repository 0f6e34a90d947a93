package com.pelvaro.citrixvpn

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.NetworkRequest
import android.os.Build
import app.util.VpnUtils

class AoVpnRestartJobService : JobService() {
    companion object {
        private val logger = AppHolder.getLogger()
        fun scheduleRestart(appContext: Context) {
            logger.verbose("AoVpnRestartJob", "Scheduling Always On VPN restart job")
            val js = appContext.getSystemService(JobScheduler::class.java)!!
            // An existing job with this ID is left alone, because scheduling the same ID again
            // would replace the pending job and restart its delay.
            if (js.getPendingJob(20001) != null) {
                logger.debug("AoVpnRestartJob", "Always On VPN restart job already scheduled, not scheduling again")
                return
            }
            if (Build.VERSION.SDK_INT >= 28) {
                val am = appContext.getSystemService(ActivityManager::class.java)!!
                // Background restriction is only logged; the job is scheduled anyway.
                if (am.isBackgroundRestricted) {
                    logger.debug("AoVpnRestartJob", "App is background restricted, scheduling job may be delayed or not work")
                }
            }
            // ID 20001 must match the pending-job lookup above and the check in onStartJob.
            val builder = JobInfo.Builder(20001, ComponentName(appContext, AoVpnRestartJobService::class.java))
            // The job can run no sooner than 10 s after scheduling, and the 15 s deadline limits
            // how much longer it may wait.
            builder.setMinimumLatency(10000L)
            builder.setOverrideDeadline(15000L)
            builder.setRequiresDeviceIdle(false)
            if (Build.VERSION.SDK_INT >= 28) {
                // Validated, foreground internet connectivity that is not provided by a VPN
                val networkRequestBuilder = NetworkRequest.Builder()
                networkRequestBuilder.addCapability(12)
                networkRequestBuilder.addCapability(16)
                networkRequestBuilder.addCapability(19)
                networkRequestBuilder.removeCapability(13)
                networkRequestBuilder.removeTransportType(4)
                builder.setRequiredNetwork(networkRequestBuilder.build())
            } else {
                builder.setRequiredNetworkType(1)
            }
            js.schedule(builder.build())
        }
    }

    /**
     * Every path returns false: the only work is one broadcast, which is finished before
     * returning, so nothing is left running.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        if (params.jobId != 20001) {
            logger.debug("AoVpnRestartJob", "Received unexpected job ID: " + params.jobId)
            return false
        }
        logger.verbose("AoVpnRestartJob", "Always On Vpn restart job started, triggering restart")
        // The start broadcast is skipped while the VPN manager reports isConnecting.
        if (VpnManager.getInstance().isConnecting) {
            logger.verbose("AoVpnRestartJob", "VPN is already connected/connecting, no need to start it again")
            return false
        }
        VpnUtils.broadcastAlwaysOnVpnStart(AppHolder.Companion.appContext)
        return false
    }

    /**
     * False means a stopped job is not rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }
}
