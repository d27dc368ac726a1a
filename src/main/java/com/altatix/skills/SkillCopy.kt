package com.altatix.skills

/** One provider-specific copy of a skill. */
data class SkillCopy(
    val location: SkillLocation,
    val path: String,
    val managed: Boolean
)
