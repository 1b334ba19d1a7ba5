/*
 * Hands the one listener given at construction to every OkHttp call.
 */
package app.net

import okhttp3.Call
import okhttp3.EventListener

class EventListenerFactory(
    val listener: EventListener
) : EventListener.Factory {
    override fun create(call: Call): EventListener = listener
}
