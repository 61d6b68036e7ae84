/*
 * Suspends until the given drawer has finished closing; visible only within this file.
 */
package com.alrezo.erp.student

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawer: DrawerState) = drawer.close()
