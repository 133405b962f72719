/*
 * Pairs a name and id with a normal and a selected drawable resource.
 */
package com.evnovio.oxygen6.entity

import android.support.annotation.DrawableRes

data class Profile(@DrawableRes val imgRes: Int, @DrawableRes val imgResSelected: Int, val name: String, val id: Int)
