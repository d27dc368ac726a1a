package com.altatix.skills

/** The current catalog, installed copies, and resolved target roots. */
data class SkillInventory(
    val catalog: List<SkillPackage>,
    val copies: List<SkillCopy>,
    val roots: Map<String, String>
)
