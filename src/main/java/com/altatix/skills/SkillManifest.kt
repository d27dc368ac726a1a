package com.altatix.skills

/** Directory-level manifest of a skill. */
data class SkillManifest(
    val name: String,
    val title: String,
    val category: String,
    val files: Map<String, String>
)
