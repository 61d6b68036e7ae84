/*
 * Renders the student notifications screen and a full-width date picker button. Notifications
 * shows the unread count and one card per item, with a Read action that calls the model. DateField
 * opens the platform date dialog and reports the chosen date as an ISO string through onChange.
 */
package com.alrezo.erp.student

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import org.json.JSONObject

@Composable
fun Notifications(model: StudentModel) {
    // The content block receives the loaded data and a cached flag; optInt shows 0 when
    // unread_count is absent.
    Panel(model, Section.Notifications.route) { data, cached ->
        Text(
            "${data.optInt("unread_count")} unread",
            style = MaterialTheme.typography.titleMedium,
        )
        EmptyRows(data.optJSONArray("items"), "No notifications yet.") { row ->
            Card {
                Text(value(row, "title"), style = MaterialTheme.typography.titleMedium)
                Text(value(row, "body"))
                Text(
                    value(row, "created_at"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only unread notifications can be marked as read.
                if (row.isNull("read_at")) {
                    // Disabled while cached is true or model.busy is set, so a read is only sent
                    // from non-cached data and when the model is idle.
                    OutlinedButton(
                        onClick = { model.readNotification(row.getLong("id")) },
                        enabled = !cached && !model.busy,
                    ) { Text("Read") }
                }
            }
        }
    }
}

@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // Keyed on context, value and onChange, so the click lambda is rebuilt whenever any of them
    // changes and always opens on the current value.
    val open = remember(context, value, onChange) {
        {
            // Falls back to today when the current value is not a valid ISO date.
            val current = try {
                LocalDate.parse(value)
            } catch (e: Throwable) {
                LocalDate.now()
            }
            // The dialog counts months from zero, so it gets monthValue - 1, and the callback adds
            // 1 back: March arrives as month 2 and is stored as 3.
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    onChange(LocalDate.of(year, month + 1, day).toString())
                },
                current.year,
                current.monthValue - 1,
                current.dayOfMonth,
            ).show()
        }
    }
    OutlinedButton(open, modifier = Modifier.fillMaxWidth()) { Text("$label: $value") }
}
