package com.alrezo.erp.student

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
private fun Leave(model: StudentModel) {
    val start = remember { mutableStateOf(LocalDate.now().toString()) }
    val end = remember { mutableStateOf(LocalDate.now().toString()) }
    val reason = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("general") }
    val confirm = remember { mutableStateOf(false) }
    Card {
        Text("Personal leave request", fontWeight = FontWeight.SemiBold)
        Text(
            "Move step by step. Each tap changes one number and immediately shows how many days you picked, so you stay in full control."
        )
        TwoFields("From", { start.value = it }, "To", { end.value = it })
        // The type is stored in lowercase and title-cased only for display, so the selected chip
        // still matches.
        Chips(listOf("Sick", "Family", "Travel", "General"), type.value.replaceFirstChar(Char::titlecase)) {
            type.value = it.lowercase()
        }
        Field("Reason", reason, true)
        Text("This sends a request, not an automatic leave approval.")
        Button({ confirm.value = true }, enabled = !model.busy) { Text("Request leave") }
    }
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                TextButton({
                    val s = runCatching { LocalDate.parse(start.value.trim()) }
                    // A blank end date falls back to the start date, so the request covers one
                    // day.
                    val e = runCatching { LocalDate.parse((end.value.ifBlank { start.value }).trim()) }
                    // Short-circuiting means both dates parsed before getOrThrow runs; an end date
                    // earlier than the start is rejected.
                    if (s.isFailure || e.isFailure || e.getOrDefault(s.getOrThrow()) < s.getOrThrow()) {
                        confirm.value = false
                        model.handleError("Invalid leave dates")
                    } else {
                        // Both ends count, so the same date twice gives 1 day and Monday to
                        // Wednesday gives 3.
                        val days = ChronoUnit.DAYS.between(s.getOrThrow(), e.getOrThrow()) + 1
                        model.act(showSuccess = "Leave request sent") {
                            api.leave {
                                // A one-day request sends only leave_date; a longer one sends
                                // from_date here and to_date in the next post.
                                post(
                                    "one" to once(model.envelope),
                                    "leave_type" to type.value,
                                    "reason" to reason.value,
                                    if (days == 1L) "leave_date" to s.getOrThrow().toString()
                                    else "from_date" to s.getOrThrow().toString()
                                )
                                if (days > 1) post("to_date" to e.getOrThrow().toString())
                            }
                            // The dialog closes only after the posts are made inside act; the
                            // invalid-date branch closes it without sending.
                            confirm.value = false
                        }
                    }
                }, enabled = !model.busy) { Text("I confirm") }
            },
            dismissButton = {
                TextButton({ confirm.value = false }) { Text("Check again") }
            },
            title = { Text("Send this leave request to GAZZA?") },
            text = { Text("${start.value} to ${end.value}\n\n${reason.value}\n\nThis sends a request, not an automatic leave approval.") }
        )
    }
    Panel(model, Section.Leave.route) { data, ready ->
        if (ready) {
            Section("Pending requests", "Gold means waiting for a staff reply.")
            // A missing or non-object statuses value is treated as no requests.
            val statuses = get(data, "statuses") as? JSONObject ?: JSONObject()
            statuses.keys().asSequence().forEach { id ->
                val item = statuses.opt(id) as? JSONObject ?: JSONObject()
                ListRow(
                    name = "Leave " + text(item, "leave_date"), detail = text(item, "reason"),
                    status =
                        if (num(item, "cancelled") != '0') "Cancelled"
                        else if (num(
                                item,
                                "is_approved"
                            ) == '1'
                        ) "Approved" else if (num(
                                item,
                                "is_declined"
                            ) != '0'
                        ) "Declined" else "Pending",
                    declined =
                        num(item, "is_declined") != '0'
                )
            }
            if (statuses.length() == 0) Empty("No requests stored. Your sent leave requests will appear here for the matching device.")
        }
    }
}
