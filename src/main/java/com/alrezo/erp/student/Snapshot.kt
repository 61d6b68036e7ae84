/*
 * Wraps fetched JSON with a cached flag that defaults to false and a downloaded string that
 * defaults to empty.
 */
package com.alrezo.erp.student

import org.json.JSONObject

data class Snapshot(val data: JSONObject, val cached: Boolean = false, val downloaded: String = "")
