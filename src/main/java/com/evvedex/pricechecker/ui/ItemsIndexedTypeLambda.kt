/*
 * Maps each index to a content type, which is always null.
 */
package com.evvedex.pricechecker.ui

private class ItemsIndexedTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items.get(i)?.let { null }
}
