/*
 * UI models of a column and its fuels. A fuel's price may be null and can be replaced in place.
 */
package ru.bratanor.alissonpark.domain.models

class ColumnInfoDomain(val columnId: String, val columnNumber: String, val columnLocked: Boolean, val postpay: Boolean, val fuels: List<FuelInfoDomain>)

class FuelInfoDomain(val id: String, val title: String, var price: String?)
