/*
 * Holds one friend row and compares rows by user_id alone, so list lookups, sets and maps treat
 * two rows of the same user as equal whatever their other fields hold.
 */
package com.renlalio.location.bean

import com.renlalio.baselibrary.bean.UserInfo2

/**
 * One row of the friend list (friendList); the first row is the user's own position.
 * Two beans of the same user_id are the same user.
 */
class UserBean {
    var user_id: Int = 0
    var user_mobile: String = ""
    var remark: String? = null
    var place_str: String? = null
    var latitude: String = "0"
    var longitude: String = "0"
    var create_time: String? = null

    /** 好友能否看到我的位置 */
    var permission: Boolean = true

    /** 我能否查看好友的轨迹 */
    var see_permission: Boolean = false

    /** 最后位置 */
    val address: String? get() = place_str

    fun seePermission(): Boolean = see_permission

    fun friendHavePermission(): Boolean = permission

    /**
     * Turns the flag passed in into 1 or 0; it reads the argument, not the field of the same name.
     */
    fun permissionToInt(permission: Boolean): Int = if (permission) 1 else 0

    /**
     * equals and hashCode both use only user_id, which keeps them consistent for hash-based
     * collections.
     */
    override fun equals(other: Any?): Boolean = other is UserBean && other.user_id == user_id

    override fun hashCode(): Int = user_id

    companion object {
        /** 当前登录用户的id，未登录时为null */
        val userId: Int? get() = UserInfo2.getUserInfo()?.user_id
    }
}
