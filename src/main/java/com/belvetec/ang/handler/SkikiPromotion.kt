/*
 * Immutable promotion record whose items list and rotationSeconds describe a rotating set of
 * banners.
 */
package com.belvetec.ang.handler

data class SkikiPromotion(
    val title: String,
    val body: String,
    val url: String,
    val enabled: Boolean = true,
    val imageUrl: String? = null,
    val items: List<SkikiPromotion> = emptyList(),
    val rotationSeconds: Int = 8
)
