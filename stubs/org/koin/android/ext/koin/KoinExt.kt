// Stands in for koin-android 2.2.3 (AAR): KoinApplication.androidLogger and androidContext.
package org.koin.android.ext.koin

import android.app.Application
import android.content.Context
import android.util.Log
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.koin.dsl.module

/** Koin's messages at [level] and above go to android.util.Log under the tag "[Koin]". */
fun KoinApplication.androidLogger(level: Level = Level.INFO): KoinApplication {
    logger(object : Logger(level) {
        override fun log(level: Level, msg: String) {
            when (level) {
                Level.DEBUG -> Log.d("[Koin]", msg)
                Level.INFO -> Log.i("[Koin]", msg)
                Level.ERROR -> Log.e("[Koin]", msg)
                else -> Log.v("[Koin]", msg)
            }
        }
    })
    return this
}

/** Declares the Context (and the Application, when it is one) as singles of the root scope. */
fun KoinApplication.androidContext(androidContext: Context): KoinApplication {
    if (androidContext is Application) {
        koin.loadModules(listOf(module { single<Application> { androidContext } }))
    }
    koin.loadModules(listOf(module { single { androidContext } }))
    return this
}

