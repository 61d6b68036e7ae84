/*
 * Closes the drawer and starts the logout only after that suspending close call returns.
 */
package com.alrezo.erp.student

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAndLogout(drawer: DrawerState, model: StudentModel) {
    drawer.close(); model.logout()
}
