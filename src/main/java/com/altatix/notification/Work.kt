package com.altatix.notification

/** A kind of background work, with the title shown while it runs. */
data class Work(
    val id: String,
    val title: String
)
