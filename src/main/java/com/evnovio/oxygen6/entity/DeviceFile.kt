/*
 * Describes one file or folder entry; the counts and child list are declared in the body, so
 * equals and hashCode ignore them.
 */
package com.evnovio.oxygen6.entity

import java.util.ArrayList

data class DeviceFile(var parentId: Short, var num: Short, val isFolder: Boolean, var id: Short = 0, var title: String = "") {
    var fileCount: Short = 0
    var folderCount: Short = 0
    val files: ArrayList<DeviceFile> = ArrayList()
}
