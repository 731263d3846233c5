/*
 * Pairs an address string with a login code as one value-equal record.
 */
package com.melvonex.garvodex.viewmodels

data class QrLoginCode(val ip: String, val loginCode: String)
