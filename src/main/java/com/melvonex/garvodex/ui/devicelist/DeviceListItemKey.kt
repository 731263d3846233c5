/*
 * Turns a list index into a key by applying key to the device stored there.
 */
package com.melvonex.garvodex.ui.devicelist

import com.melvonex.garvodex.models.RxDevice

class DeviceListItemKey(
    private val key: (RxDevice) -> Any,
    private val items: List<RxDevice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
