/*
 * Compose building blocks for the student screens: helpers that route and reset three password
 * fields, a panel that wraps a path's downloaded JSON with problem, offline and empty-state
 * notices, and a clickable metric card. Panel looks up the path in the model's problems, panels
 * and loading collections and passes the data and its cached flag to the caller's content.
 */
package com.alrezo.erp.student

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Routes a password field's new text to the field at the given index.
private fun passwordFormOnValueChange(current: MutableState<String>, next: MutableState<String>, confirm: MutableState<String>, index: Int, value: String) {
    // Index 0 is the current password and 1 the new one; any other index, even a negative one,
    // goes to the confirmation field.
    when (index) {
        0 -> current.value = value
        1 -> next.value = value
        else -> confirm.value = value
    }
}

// Submits the change and clears all three fields.
private fun passwordFormSubmit(model: StudentModel, current: MutableState<String>, next: MutableState<String>, confirm: MutableState<String>) {
    // The values are read before the fields are reset, so the call still gets what was typed.
    model.changePassword(current.value, next.value, confirm.value)
    current.value = ""
    next.value = ""
    confirm.value = ""
}

@Composable
fun Panel(
    model: StudentModel,
    path: String,
    content: @Composable (JSONObject, Boolean) -> Unit,
) {
    // A problem notice shows even when data exists, above the content.
    model.problems[path]?.let { Notice(it, true) }
    val panel = model.panels[path]
    when {
        panel != null -> {
            // Cached data gets an offline banner with its download stamp.
            if (panel.cached) Notice("OFFLINE \u00b7 Saved ${panel.downloaded}. This is not live data.")
            content(panel.data, panel.cached)
        }
        // The empty notice appears only when the path is neither loading nor failed; otherwise
        // nothing is drawn.
        path !in model.loading && model.problems[path] == null -> Notice("No downloaded data yet. Tap Refresh while online.")
    }
}

@Composable
fun Metric(label: String, value: String, color: Color, onClick: () -> Unit) {
    val shape = MaterialTheme.shapes.large
    // The whole card, padding included, takes the click.
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = shape, color = color) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
    }
}
