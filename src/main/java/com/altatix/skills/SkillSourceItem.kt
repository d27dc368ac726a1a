/*
 * A listed skill source with its link, title, repository and optional rank, installs and weekly
 * counts.
 */
package com.altatix.skills

data class SkillSourceItem(
    val url: String,
    val title: String,
    val repository: String,
    val rank: Int? = null,
    val installs: String? = null,
    val weekly: List<Long> = emptyList(),
)
