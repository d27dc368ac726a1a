/*
 * Bundles a source string with an optional skill, string entries and items.
 */
package com.altatix.skills

/**
 * Only source is required; the other fields default to null or empty.
 */
data class SkillLinkPreview(
    val source: String,
    val skill: SkillPackage? = null,
    val entries: Map<String, String> = emptyMap(),
    val items: List<SkillSourceItem> = emptyList()
)
