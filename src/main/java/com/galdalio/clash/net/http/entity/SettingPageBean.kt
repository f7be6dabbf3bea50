/*
 * Holds a type code, name, hint text and Int image reference, all required.
 */
package com.galdalio.clash.net.http.entity

data class SettingPageBean(
    var type:Int,
    var name:String,
    var nameTips:String,
    var imgSrc:Int)
