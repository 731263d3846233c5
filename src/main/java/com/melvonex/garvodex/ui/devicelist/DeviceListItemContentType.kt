/*
 * Maps a list index to the content type contentType gives for the device at that index.
 */
package com.melvonex.garvodex.ui.devicelist

import com.melvonex.garvodex.models.RxDevice

class DeviceListItemContentType(
    private val contentType: (RxDevice) -> Any?,
    private val items: List<RxDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
