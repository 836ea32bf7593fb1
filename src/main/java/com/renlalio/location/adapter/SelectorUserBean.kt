package com.renlalio.location.adapter

import com.renlalio.location.bean.UserBean

/**
 * A friend in CareLinkManAdapter with its selection state.
 */
class SelectorUserBean(val userBean: UserBean, var isSelector: Boolean = false)
