package marketplace

import com.altatix.notification.Work
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps each activity begun with its state and message, so its caller can show them. */
class ActivityTracker {
    private val started = CopyOnWriteArrayList<Activity>()

    /** Every activity begun, oldest first. */
    val activities: List<Activity> get() = started.toList()

    fun begin(work: Work): Activity = Activity(work).also(started::add)

    class Activity(val work: Work) {
        @Volatile var state = "running"
            private set
        @Volatile var message: String? = null
            private set

        fun complete(message: String) = finish("completed", message)

        fun cancel() = finish("cancelled", null)

        fun fail(message: String) = finish("failed", message)

        private fun finish(state: String, message: String?) {
            this.message = message
            this.state = state
        }
    }
}
