/*
 * Holds one point-of-interest search hit as Gson-mapped data classes, with address parts and
 * categories nested inside. Every property is nullable, so any JSON key that is absent stays null.
 */
package com.renlalio.location.wzpoi

import com.google.gson.annotations.SerializedName

data class SearchPoiResult(
    var address: Address?,
    var categories: List<Category>?,
    var code: String?,
    var distance: Int?,
    var geoPoint: String?,
    var id: String?,
    var name: String?,
    var relevance: Double?,
    var type: String?
) {

    data class Address(
        @SerializedName(value = "context") var content: List<Content>?,
        var name: String?
    ) {
        data class Content(
            var code: String?,
            var name: String?,
            var type: String?
        )
    }

    data class Category(
        var id: String?,
        var name: String?
    )
}
