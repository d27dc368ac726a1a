package com.altatix.skills

/** Result of one change applied to a skill. */
data class SkillChange(
    val action: String,
    val name: String,
    val clients: List<String>,
    val scope: String,
    val root: String,
    val version: String? = null,
    val text: String? = null,
    val file: String = "SKILL.md",
    val source: String? = null
)
