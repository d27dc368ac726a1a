package com.altatix.skills

/** One install destination. */
data class SkillLocation(
    val name: String,
    val client: String,
    val scope: String
)
