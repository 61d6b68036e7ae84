package com.alrezo.erp.student

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

// Read-only view of the student's record, followed by the password change form.
@Composable
fun Profile(model: StudentModel, profile: JSONObject) {
    Card {
        Text("My student record", style = MaterialTheme.typography.titleLarge)
        // The pair order sets the display order, and each label stays tied to its JSON key.
        listOf(
            "full_name" to "Student",
            "admission_number" to "Admission number",
            "roll_number" to "Roll number",
            "class_name" to "Class",
            "program_name" to "Program",
            "section_name" to "Section",
            "campus" to "Campus",
            "father_name" to "Father",
            "parent_name" to "Guardian",
            "parent_phone" to "Parent contact",
            "whatsapp_phone" to "WhatsApp",
            "address" to "Address"
        ).forEach { (key, label) ->
            // Fields missing from the record are skipped entirely.
            if (!profile.isNull(key)) {
                // isNull is also true for keys holding an explicit JSON null, so those are hidden
                // rather than printed.
                Text(label, color = Color(0xFF6B7F88), style = MaterialTheme.typography.labelSmall)
                Text(value(profile, key))
            }
        }
        // This note always appears, even when every field is skipped.
        Text(
            "Contact the admission office for record corrections.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The form sits outside the card.
    PasswordForm(model)
}

// Renders each row, or a notice with the given text when there are none.
@Composable
fun EmptyRows(rows: JSONArray?, empty: String, render: @Composable (JSONObject) -> Unit) {
    val list = rows.rows()
    if (list.isEmpty()) {
        Notice(empty)
    } else {
        list.forEach { render(it) }
    }
}
