/*
 * Pairs a frequency label with an adjustable value that starts at zero.
 */
package com.evnovio.oxygen6.entity

data class Eq(val frequency: String, var value: Int = 0)
