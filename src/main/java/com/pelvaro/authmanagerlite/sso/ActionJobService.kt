/*
 * Runs a string action, read from the job's extras under the key "Data", as a scheduled job on an
 * injected IO scheduler. runAction calls the subclass hooks in a fixed order: onActionStart on the
 * calling thread, then shouldRun, performAction and finishAction inside a Completable on the
 * scheduler. The companion shares a Koin-injected Context and logger across instances.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.pm.PackageManager
import app.jobs.KeyValueListener
import app.di3.KoinPropertyHost
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.component.inject
import org.koin.core.qualifier.named

abstract class ActionJobService: JobService(), KoinPropertyHost {

    companion object : KoinPropertyHost {
        private const val TAG = "CallSelfAndTrustedAppsService"
        private const val KEY_DATA = "Data"

        internal val context by inject<Context>()
        internal val logger by inject<KeyValueListener>()
    }

    private val scheduler by inject<Scheduler>(named("schedulerIO"))

    private fun runAction(params: JobParameters?, action : String) {

        onActionStart(action)
        Completable.create { emitter->
            if (shouldRun(action)) {
                performAction(action)
                finishAction(action)
            }
            // This completes even when shouldRun is false, so a skipped action still ends the job
            // without rescheduling. An exception from performAction or finishAction goes through
            // Completable.create to onError instead.
            emitter.onComplete()
        }.subscribeOn(scheduler).subscribe( object: DisposableCompletableObserver() {
            override fun onComplete() {
                logger.onStarted(TAG, "!@ action complete...")
                jobFinished(params, false)
            }

            override fun onError(e: Throwable) {
                logger.onFailed(TAG, "!@ action failed... $e")
                jobFinished(params, true)
            }


        })
    }

    abstract fun onActionStart(action: String)

    abstract fun shouldRun(action: String): Boolean

    abstract fun performAction(action: String)

    @Throws(PackageManager.NameNotFoundException::class)
    abstract fun finishAction(action: String)

    override fun onStartJob(params: JobParameters?): Boolean {
        val action = params?.extras?.getString(KEY_DATA)

        if (action.isNullOrEmpty()) {
            logger.onFailed(TAG, "!@ data empty...")
            return false
        }

        runAction(params, action)
        // Returning true tells the system that the work continues asynchronously, so the observer
        // must call jobFinished.
        return true
    }
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
