/*
 * Gson targets for the structure and prices answers; a column lists the products it sells, and
 * prices are matched to products by id.
 */
package ru.bratanor.shefmobil.data.remote.models_fuels

data class ColumnInfoBenzuber(
    val columnId: Int,
    val columnNumber: Int,
    val columnLocked: Boolean,
    val postpay: Boolean,
    val products: List<ProductBenzuber>,
)

data class ProductBenzuber(val productId: String, val productName: String, val productPrice: Double)

data class FuelPriceFuelUp(val id: String, val price: String?)

/**
 * Linear search that returns the first price with the given id, or null when none matches.
 */
fun findFuelById(fuels: List<FuelPriceFuelUp>, id: String) = fuels.find { it.id == id }
