package com.custom.theme

/**
 * One other theme of the catalog: [packageName] opens its store page, [image] is the URL of its
 * picture and [time] its publication time in ms (newest first).
 */
data class Theme(val name: String, val packageName: String, val image: String, val time: Long)
