/*
 * Hosts the whole student app in one activity by wrapping StudentApp in a light Material theme
 * with custom colors.
 */
package com.alrezo.erp.student

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same StudentModel outlives configuration changes such as
     * rotation while the activity is recreated.
     */
    private val model: StudentModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Only five color roles are overridden here; every other role keeps its
            // lightColorScheme default.
            MaterialTheme(colorScheme = lightColorScheme(
                primary = green,
                primaryContainer = Color(0xffe3f4ee),
                background = Color(0xfff4f7f9),
                surface = Color.White,
                onSurface = ink
            )) { StudentApp(model) }
        }
    }
}
