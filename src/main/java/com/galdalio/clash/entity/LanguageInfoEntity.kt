package com.galdalio.clash.entity

/**
 * A row of the language sheet; isChoose marks the language in use.
 */
data class LanguageInfoEntity(val id: Int, val language: String, var isChoose: Boolean)
