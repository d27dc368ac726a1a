/*
 * Read-only record of a bundled flag, a hashes map and an optional source.
 */
package com.altatix.skills

data class SkillReceipt(
    val bundled: Boolean,
    val hashes: Map<String, String>,
    val source: String? = null,
)
