/*
 * Pushes content values built from job extras to every package that trustedAppsProvider returns,
 * through the injected ssoUtils client, as a scheduled job. onStartJob reads the token keys and
 * selection args from the extras and, following the subclass's getOperation, starts either
 * postInsert or postUpdate. Each subscribes on the IO scheduler to a Completable that builds the
 * values once and then inserts or updates them at getEndpoint for each package in turn. The
 * observer ends the job and asks for a reschedule only on error.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentValues
import app.jobs.KeyValueListener
import app.di3.KoinPropertyHost
import app.exception.CausedException
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import authmanager.provider.AccountValuesMapper
import authmanager.provider.TokenProviderClient
import authmanager.provider.CertHashUtils

abstract class TokenPostJobService : JobService(), KoinPropertyHost {

    companion object {
        private const val KEY_TOKEN = "token_key"
        private const val KEY_SELECTION_ARGS = "selection_args_key"
    }

    /**
     * onStartJob uses this to choose between insert and update; each subclass fixes the value
     * through getOperation.
     */
    enum class Operation {
        INSERT,
        UPDATE
    }

    protected val logger by inject<KeyValueListener>()
    protected val ssoUtils by inject<TokenProviderClient>()
    protected val trustedAppsProvider by inject<CertHashUtils>()
    private val scheduler by inject<Scheduler>(named("schedulerIO"))
    protected val postTokenUtils by inject<AccountValuesMapper>()

    /**
     * A null return makes either Completable fail, so the job finishes with a reschedule request.
     * tokenKeys is null when the extras lack the array.
     */
    abstract fun buildContentValues(tokenKeys: Array<String>?): ContentValues?
    abstract fun getLogTag(): String
    abstract fun getOperation(): Operation
    abstract fun getEndpoint(): String
    /**
     * Only the update path uses this where clause, paired with the selection_args_key extras.
     */
    abstract fun getSelection(): String


    private fun postInsert(params: JobParameters?, tokenKeys: Array<String>?) {
        createInsertCompletable(tokenKeys)
            .subscribeOn(scheduler).subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {
                    logger.onStarted(getLogTag(), "!@ posting token complete")
                    jobFinished(params, false)
                }

                override fun onError(e: Throwable) {
                    logger.onFailed(getLogTag(), "!@ error posting token $e")
                    // The second argument of jobFinished requests a reschedule, so only an error
                    // retries the job.
                    jobFinished(params, true)

                }
            })

    }

    fun postUpdate(
        params: JobParameters?,
        tokenKeys: Array<String>?,
        selectionArgs: Array<String>?
    ) {
        createUpdateCompletable(tokenKeys, selectionArgs)
            .subscribeOn(scheduler).subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {
                    logger.onStarted(getLogTag(), "!@ posting update complete")
                    jobFinished(params, false)
                }

                override fun onError(e: Throwable) {
                    logger.onFailed(getLogTag(), "!@ error posting update $e")
                    jobFinished(params, true)
                }
            })

    }


    fun createUpdateCompletable(
        tokenKeys: Array<String>?,
        selectionArgs: Array<String>?
    ): Completable {
        return Completable.create { emitter ->
            val values = buildContentValues(tokenKeys)
            if (values != null) {
                // A failure in getTrustedPackages or in any updateValues call stops the loop.
                // Completable.create routes the exception to onError, so packages after the
                // failing one receive nothing on this run.
                val trustedPackages = trustedAppsProvider.getTrustedPackages(this)
                for (trustedPackage in trustedPackages) {
                    logger.onStarted(getLogTag(), "!@ posting to app $trustedPackage")
                    ssoUtils.updateValues(
                        trustedPackage,
                        getEndpoint(),
                        values,
                        getSelection(),
                        selectionArgs
                    )
                }
                emitter.onComplete()
            } else {
                logger.onStarted(getLogTag(), "!@ fetched null content value from postutils ")
                emitter.onError(CausedException("Fetched null content value from posttokenutils", null))
            }
        }
    }

    fun createInsertCompletable(tokenKeys: Array<String>?): Completable {

        return Completable.create { emitter ->
            val values = buildContentValues(tokenKeys)
            if (values != null) {
                // The flow matches the update path, but insertValues takes no selection, so this
                // path ignores the selection args.
                val trustedPackages = trustedAppsProvider.getTrustedPackages(this)
                for (trustedPackage in trustedPackages) {
                    logger.onStarted(getLogTag(), "!@ posting to app $trustedPackage")
                    ssoUtils.insertValues(
                        trustedPackage,
                        getEndpoint(),
                        values
                    )
                }
                emitter.onComplete()
            } else {
                logger.onStarted(getLogTag(), "!@ fetched null content value from postutils ")
                emitter.onError(CausedException("Fetched null content value from posttokenutils", null))
            }
        }
    }


    /**
     * A missing extras bundle gives null tokenKeys and selectionArgs instead of skipping the job,
     * which leaves the decision to buildContentValues.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        val tokenKeys = params?.extras?.getStringArray(KEY_TOKEN)
        val selectionArgs = params?.extras?.getStringArray(KEY_SELECTION_ARGS)

        if (getOperation() == Operation.INSERT) {
            postInsert(params, tokenKeys)
        } else if (getOperation() == Operation.UPDATE) {
            postUpdate(params, tokenKeys, selectionArgs)
        }
        // Both paths finish asynchronously and call jobFinished from their observer.
        return true
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped before jobFinished.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
