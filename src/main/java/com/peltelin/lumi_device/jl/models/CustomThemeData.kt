/*
 * Holds an image path plus integer date, content and colour settings.
 */
package com.peltelin.lumi_device.jl.models

data class CustomThemeData (val imagePath: String, val datePosition: Int, val contentTop: Int, val contentBottom: Int, val color: Int)
