/*
 * File-private helper that finishes closing the drawer before navigating to the chosen section.
 */
package com.alrezo.erp.student

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerAndNavigate(drawer: DrawerState, model: StudentModel, item: Section) {
    drawer.close(); model.navigate(item)
}
