/*
 * Reports whether every nearby-networking permission listed in AppPermissions is currently
 * granted.
 */
package com.example.chessapp.network

import android.content.Context

object NetworkRequirements {
    data class Status(val permissionsGranted: Boolean)

    fun check(context: Context) = Status(AppPermissions.allGranted(context, AppPermissions.nearby))
}
