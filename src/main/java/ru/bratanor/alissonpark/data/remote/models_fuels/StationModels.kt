/*
 * Plain holders for the station API's column, product and price JSON, which Gson parses.
 * findFuelById gives the first price with the id, or null.
 */
package ru.bratanor.alissonpark.data.remote.models_fuels

class StationColumn(val columnId: Int, val columnNumber: Int, val columnLocked: Boolean, val postpay: Boolean, val products: List<ColumnProduct>)

class ColumnProduct(val productId: String, val productName: String, val productPrice: Double)

class FuelPrice(val id: String, val price: String?)

fun findFuelById(prices: Array<FuelPrice>, id: String) = prices.find { it.id == id }
