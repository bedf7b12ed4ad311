/*
 * Holds one VOD screen's state in Compose snapshot fields, so assigning any property recomposes
 * the composables that read it.
 */
package com.up10.megatv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.up10.megatv.data.Section

class VodState(val kind: String) {
    var sections by mutableStateOf<List<Section<VodItem>>>(emptyList())
    /**
     * Starts true, so the screen shows as loading before any sections are assigned.
     */
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var grid by mutableStateOf<Section<VodItem>?>(null)
    var detail by mutableStateOf<VodItem?>(null)
    var askPin by mutableStateOf<Section<VodItem>?>(null)
}
