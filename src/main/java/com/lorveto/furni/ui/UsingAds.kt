/*
 * Compile-time switch: false hides every ad and makes the download button save directly.
 */
package com.lorveto.furni.ui

const val usingAds: Boolean = false
