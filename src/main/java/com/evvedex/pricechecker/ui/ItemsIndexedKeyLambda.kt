/*
 * Adapts a two-argument key function into a lookup by index alone.
 */
package com.evvedex.pricechecker.ui

private class ItemsIndexedKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items.get(i))
}
