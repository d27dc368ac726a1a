package com.altatix.skills

/** An installable skill directory. */
data class SkillPackage(
    val name: String,
    val title: String,
    val category: String,
    val description: String,
    val files: Map<String, String>
)
