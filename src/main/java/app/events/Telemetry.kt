package app.events

import app.eventbus.ContextEventBus
import app.eventbus.QueueKey

/**
 * Publishes the auth-manager's sign-in results on the app's context event bus, under the
 * "auth_result" queue.
 */
object Telemetry {
    val authResult: QueueKey = QueueKey.builder(Any::class.java).setName("auth_result").build()

    fun publish(event: Any) {
        ContextEventBus.getInstance().publish(authResult, event)
    }
}
