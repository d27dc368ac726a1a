/*
 * Carries a skill's location, file map, version, state and bundled flag.
 */
package com.altatix.skills

data class SkillPreview(
    val location: SkillLocation,
    val files: Map<String, String>,
    val version: String,
    val state: String,
    val bundled: Boolean,
    val source: String? = null,
)
