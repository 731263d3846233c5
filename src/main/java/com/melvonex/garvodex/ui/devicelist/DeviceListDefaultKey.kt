/*
 * A key function that ignores its argument and always returns null.
 */
package com.melvonex.garvodex.ui.devicelist

object DeviceListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
