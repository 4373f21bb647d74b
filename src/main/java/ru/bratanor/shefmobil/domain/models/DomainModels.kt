/*
 * Station columns and their fuels after conversion for the screen; ids and numbers are strings,
 * and a fuel's price can be null and can be reassigned after the object is built.
 */
package ru.bratanor.shefmobil.domain.models

data class ColumnInfoDomain(
    val columnId: String,
    val columnNumber: String,
    val columnLocked: Boolean,
    val postpay: Boolean,
    val fuels: List<FuelInfoDomain>,
)

data class FuelInfoDomain(val id: String, val name: String, var price: String?)
