// Stand-in (stubs/): the map SDK's marker options, a chainable builder holding what a marker shows.
package com.wz.location.map.model

import android.graphics.Bitmap

class MarkerOptions {
    var title: String? = null; private set
    var snippet: String? = null; private set
    var position: LatLng? = null; private set
    var icon: Bitmap? = null; private set

    fun title(title: String) = apply { this.title = title }
    fun snippet(snippet: String) = apply { this.snippet = snippet }
    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: Bitmap?) = apply { this.icon = icon }
}
