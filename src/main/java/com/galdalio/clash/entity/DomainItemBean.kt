package com.galdalio.clash.entity

/**
 * One selectable API host, e.g. "http://127.0.0.1:8080".
 */
data class DomainItemBean(val address: String)
