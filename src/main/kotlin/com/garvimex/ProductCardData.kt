package com.garvimex

import org.jetbrains.compose.resources.DrawableResource

/** Данные карточки продукта: заголовок, описание, характеристики, примечание и изображение. */
data class ProductCardData(
    val title: String,
    val description: String,
    val specs: List<ProductSpec>,
    val note: String,
    val imageRes: DrawableResource,
)
