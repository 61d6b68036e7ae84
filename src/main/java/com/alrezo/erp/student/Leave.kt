/*
 * Shows a leave application form whose dates, reason and leave type live in remembered local
 * state. Submitting only opens a confirmation dialog. Confirming passes the current values to
 * model.leave. A Panel for the leave route is drawn below the card.
 */
package com.alrezo.erp.student

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Leave(model: StudentModel) {
    // remember keeps these values across recompositions only while Leave stays in the composition.
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // Starts as "general"; the only other value the chips below can set is "sick".
    var type by remember { mutableStateOf("general") }
    // Set by the submit button and cleared by every dialog action; while true, the dialog is
    // shown.
    var confirm by remember { mutableStateOf(false) }
    Card(shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth().animateContentSize(spring()), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Text("Apply for leave", style = MaterialTheme.typography.titleLarge)
        Text("Applications require an online connection and institution approval.", style = MaterialTheme.typography.bodySmall)
        DateField("From", start) { start = it }
        DateField("To", end) { end = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The stored value stays lowercase; only the label capitalises its first letter, so
            // "sick" shows as "Sick".
            listOf("general", "sick").forEach { t ->
                FilterChip(selected = type == t, onClick = { type = t }, label = { Text(t.replaceFirstChar { c -> c.uppercase() }) })
            }
        }
        // Input longer than 2000 characters is ignored.
        OutlinedTextField(reason, { if (it.length <= 2000) reason = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Reason") }, minLines = 3)
        // Disabled while model.busy. Dates and reason are not checked here, so empty strings can
        // reach model.leave.
        Button(modifier = Modifier.fillMaxWidth(), enabled = !model.busy, onClick = { confirm = true }) { Text("Submit leave application") }
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { Button(onClick = { confirm = false; model.leave(start, end, reason, type) }) { Text("Submit") } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
        title = { Text("Submit leave application?") },
        text = { Text("Your institution reviews this request; a rejected decision cannot be submitted again.") })
    // Drawn outside the card, after the dialog.
    Panel(model, Section.Leave.route, SharedComposables.leaveSection)
}
