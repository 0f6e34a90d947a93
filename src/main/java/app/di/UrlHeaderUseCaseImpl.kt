package app.di

import app.di2.SchedulerProvider

/** A WH use case; its schedulers come from SchedulerProvider. */
class UrlHeaderUseCaseImpl : SchedulerProvider()
