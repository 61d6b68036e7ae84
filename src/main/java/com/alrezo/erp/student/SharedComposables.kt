/*
 * Holds the reusable composable lambdas of the student screens as fields of one object: button and
 * field labels, dialog text, record cards and whole-section renderers. Each section lambda has the
 * (JSONObject, Boolean) shape that Panel hands to its content, ignores the cached flag, and passes
 * one array from the panel data to EmptyRows with a card lambda, so a missing or empty array shows
 * that section's empty notice instead. Cards read text through value, which gives a dash for a
 * missing or JSON-null key, and amounts through money. Because this is an object, @JvmField makes
 * each lambda a static field on the JVM.
 */
package com.alrezo.erp.student

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Shared composable lambdas for the dialogs, buttons and record cards of the student screens. */
internal object SharedComposables {
    /**
     * Labels typed RowScope.() -> Unit fit the content slot of Material3 buttons, which place
     * their content in a Row; the plain () -> Unit ones fit slots such as dialog titles, dialog
     * text and text-field labels.
     */
    @JvmField
    val closeAppLabel: @Composable RowScope.() -> Unit = {
        Text("Close app")
    }

    @JvmField
    val stayLabel: @Composable RowScope.() -> Unit = {
        Text("Stay")
    }

    /**
     * Title and message for the close-app confirmation dialog, both fixed text.
     */
    @JvmField
    val closeDialogTitle: @Composable () -> Unit = {
        Text("Close Acme Student?")
    }

    @JvmField
    val closeDialogText: @Composable () -> Unit = {
        Text("Your cached reports remain encrypted on this device.")
    }

    @JvmField
    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    // Vertical three-dot menu icon.
    @JvmField
    val menuIcon: @Composable () -> Unit = {
        Canvas(Modifier.size(24.dp)) {
            // Dot centres at 22%, 50% and 78% of the height: on 24dp that is about 5.3, 12 and
            // 18.7dp. With a radius of 0.075 × width (1.8dp, 3.6dp across), the 6.7dp spacing
            // keeps the dots apart.
            listOf(0.22f, 0.50f, 0.78f).forEach { y ->
                drawCircle(
                    ink,
                    radius = 0.075f * size.width,
                    center = Offset(size.width / 2f, size.height * y),
                )
            }
        }
    }

    @JvmField
    val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    @JvmField
    val dismissLabel: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    /**
     * Label slots for the sign-in text fields; they take no RowScope, unlike the button labels.
     */
    @JvmField
    val organisationCodeLabel: @Composable () -> Unit = {
        Text("Organisation code")
    }

    @JvmField
    val usernameLabel: @Composable () -> Unit = {
        Text("Admission number / username")
    }

    @JvmField
    val passwordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    @JvmField
    val signInLabel: @Composable RowScope.() -> Unit = {
        Text("Sign in securely")
    }

    @JvmField
    val updatePasswordLabel: @Composable RowScope.() -> Unit = {
        Text("Update password")
    }

    @JvmField
    val openDiaryLabel: @Composable RowScope.() -> Unit = {
        Text("Open daily diary")
    }

    @JvmField
    val attendanceCard: @Composable (JSONObject) -> Unit = { row ->
        Card {
            // Date and status share one bold line, and each becomes a dash on its own when
            // missing, e.g. "— · present".
            Text(value(row, "date") + " · " + value(row, "status"), fontWeight = FontWeight.Bold)
            // has() is true even when the key holds JSON null, unlike the isNull() checks below,
            // so an explicit null subject_name still adds a line.
            if (row.has("subject_name")) Text(value(row, "subject_name"))
            // isNull() is true for an absent key as well as JSON null, so remarks show only when a
            // real value is present.
            if (!row.isNull("remarks")) Text(value(row, "remarks"))
        }
    }

    @JvmField
    val reportCard: @Composable (JSONObject) -> Unit = { report ->
        Card {
            Text(
                value(report, "name"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // This line is fixed text and appears on every report card, whatever the report holds.
            Text("Published report")
            // The summary line is skipped when "summary" is missing or not an object.
            report.optJSONObject("summary")?.let { summary ->
                Text(
                    value(summary, "percentage") + "% · Grade " +
                        value(summary, "grade") + " · " + value(summary, "status"),
                    color = green,
                )
            }
            // rows gives an empty list for a missing "subjects" array and skips non-object
            // entries, so such a report shows only its header and summary. Every subject starts
            // with a divider, including the first.
            rows(report.optJSONArray("subjects")).forEach { subject ->
                HorizontalDivider()
                Text(value(subject, "subject"), fontWeight = FontWeight.SemiBold)
                // optBoolean is false when "is_absent" is missing, so marks_obtained is shown
                // then. When it is true, "Absent" replaces the mark but the maximum still follows,
                // e.g. "Absent / 100".
                Text(
                    (
                        if (subject.optBoolean("is_absent")) {
                            "Absent"
                        } else {
                            value(subject, "marks_obtained")
                        }
                        ) + " / " + value(subject, "max_marks"),
                )
            }
        }
    }

    /**
     * Rendered by Panel for the results route; the cached flag is ignored, so cached and live data
     * look the same here.
     */
    @JvmField
    val reportsSection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        EmptyRows(
            data.optJSONArray("reports"),
            "No published result card yet.",
            reportCard,
        )
    }

    @JvmField
    val provisionalMarkCard: @Composable (JSONObject) -> Unit = {
        Card {
            Text(
                value(it, "exam_session_name") + " · " + value(it, "subject"),
                fontWeight = FontWeight.SemiBold,
            )
            // Same absent-or-marks rule as the report subject rows.
            Text(
                (
                    if (it.optBoolean("is_absent")) {
                        "Absent"
                    } else {
                        value(it, "marks_obtained")
                    }
                    ) +
                    " / " + value(it, "max_marks"),
            )
            // Fixed warning line, shown on every provisional mark.
            Text("Provisional · not a final published result", color = Color(0xFF99641E))
        }
    }

    @JvmField
    val provisionalMarksSection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        EmptyRows(
            data.optJSONArray("items"),
            "No provisional marks available.",
            provisionalMarkCard,
        )
    }

    @JvmField
    val examFineCard: @Composable (JSONObject) -> Unit = {
        Card {
            // Fallbacks chain: subject, then session name, then "Exam fine". With no subject and
            // exam_session_name "Midterm" the title is "Midterm"; with neither key it is "Exam
            // fine".
            val label = value(it, "exam_session_name", "Exam fine")
            // The session label, or "Exam fine" failing that, is passed as the fallback for
            // "subject".
            val title = value(it, "subject", label)
            Text(title)
            // optDouble returns NaN when "amount" is missing or not a number, and NaN is what
            // money receives.
            Text(money(it.optDouble("amount")) + " · " + value(it, "status"))
        }
    }

    @JvmField
    val examFinesSection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        EmptyRows(data.optJSONArray("records"), "No exam fine records.", examFineCard)
    }

    @JvmField
    val installmentCard: @Composable (JSONObject) -> Unit = { row ->
        Card {
            Text(value(row, "due_date"), fontWeight = FontWeight.Bold)
            // A missing or non-numeric amount or pending reaches money as NaN, which Java
            // formatting prints as "Rs NaN".
            Text(
                "Amount " + money(row.optDouble("amount")) +
                    " · Pending " + money(row.optDouble("pending")),
            )
        }
    }

    @JvmField
    val ledgerCard: @Composable (JSONObject) -> Unit = { row ->
        Card {
            Text(value(row, "description"), fontWeight = FontWeight.SemiBold)
            Text(value(row, "entry_date") + " · " + value(row, "reference_number"))
            // Debit and credit are formatted separately, each rounded to whole rupees by money.
            Text(
                "Debit " + money(row.optDouble("debit")) +
                    " · Credit " + money(row.optDouble("credit")),
            )
            // Balance is printed as sent, in green; nothing here computes it from debit and
            // credit.
            Text("Balance " + money(row.optDouble("balance")), color = green)
        }
    }

    /**
     * summary falls back to an empty object, so every optDouble below has a receiver and yields
     * NaN rather than throwing when the server sends no summary.
     */
    @JvmField
    val feesSection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        val summary = data.optJSONObject("summary") ?: JSONObject()
        Card {
            Text("Fee overview", style = MaterialTheme.typography.titleLarge)
            Text("Paid: " + money(summary.optDouble("paid")), color = green)
            // overall_pending wins when it is a number; otherwise the pending value is the
            // fallback. {"pending": 500} shows "Pending: Rs 500", and with neither key the
            // fallback is NaN.
            Text(
                "Pending: " + money(summary.optDouble("overall_pending", summary.optDouble("pending"))),
                fontWeight = FontWeight.Bold,
            )
            // next_due_date is read from the top-level data, not from summary.
            Text("Next due: " + value(data, "next_due_date"))
        }
        Text("Installments", style = MaterialTheme.typography.titleMedium)
        EmptyRows(
            data.optJSONArray("installments"),
            "No installment schedule issued.",
            installmentCard,
        )
        Text("Account ledger", style = MaterialTheme.typography.titleMedium)
        EmptyRows(data.optJSONArray("ledger"), "No ledger entries.", ledgerCard)
    }

    @JvmField
    val diaryCard: @Composable (JSONObject) -> Unit = { row ->
        Card {
            Text(value(row, "subject"), style = MaterialTheme.typography.titleMedium)
            Text(
                value(row, "date") + " · " + value(row, "teacher"),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(value(row, "topic"), fontWeight = FontWeight.Bold)
            // details are shown only when the key exists and is not JSON null.
            if (!row.isNull("details")) Text(value(row, "details"))
            // The "%" is appended after value, so a missing completion_percentage shows as "—%".
            Text("Course coverage: " + value(row, "completion_percentage") + "%")
        }
    }

    @JvmField
    val diarySection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        EmptyRows(data.optJSONArray("records"), "No daily diary entries yet.", diaryCard)
    }

    @JvmField
    val timetableCard: @Composable (JSONObject) -> Unit = { row ->
        Card {
            Text(value(row, "subject_name"), style = MaterialTheme.typography.titleMedium)
            // Date and both times share one line; a missing end_time gives, for example,
            // "09:00–—".
            Text(
                value(row, "lecture_date") + " · " +
                    value(row, "start_time") + "–" + value(row, "end_time"),
            )
            Text(value(row, "teacher_name") + " · Room " + value(row, "room"))
            Text(value(row, "status"), color = green)
        }
    }

    @JvmField
    val timetableSection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        EmptyRows(
            data.optJSONArray("records"), "No published lecture timetable.",
            timetableCard,
        )
    }

    @JvmField
    val announcementCard: @Composable (JSONObject) -> Unit = { row ->
        Card {
            Text(value(row, "title"), style = MaterialTheme.typography.titleMedium)
            Text(value(row, "message"))
            // The created_at text is computed first and passed as the default, so published_at is
            // used when present, then created_at, then a dash when both are missing or null.
            Text(
                value(row, "published_at", value(row, "created_at")),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    @JvmField
    val announcementsSection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        EmptyRows(data.optJSONArray("records"), "No announcements issued yet.", announcementCard)
    }

    @JvmField
    val markAsReadLabel: @Composable RowScope.() -> Unit = {
        Text("Mark as read")
    }

    @JvmField
    val reasonLabel: @Composable () -> Unit = {
        Text("Reason")
    }

    @JvmField
    val reviewApplicationLabel: @Composable RowScope.() -> Unit = {
        Text("Review application")
    }

    @JvmField
    val submitLabel: @Composable RowScope.() -> Unit = {
        Text("Submit")
    }

    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    @JvmField
    val submitLeaveTitle: @Composable () -> Unit = {
        Text("Submit leave application?")
    }

    @JvmField
    val leaveCard: @Composable (JSONObject) -> Unit = { row ->
        Card {
            // Start and end dates are shown as sent, joined by "to"; no range check is made.
            Text(
                value(row, "start_date") + " to " + value(row, "end_date"),
                fontWeight = FontWeight.Bold,
            )
            Text(value(row, "reason"))
            // Status is green for every value, whether approved or not.
            Text(value(row, "status"), color = green)
            // Review notes are shown only when present and not JSON null.
            if (!row.isNull("review_notes")) {
                Text("Review: " + value(row, "review_notes"))
            }
        }
    }

    /**
     * Same EmptyRows pattern as the other sections, reading the "records" array of the leave
     * panel.
     */
    @JvmField
    val leaveSection: @Composable (JSONObject, Boolean) -> Unit = { data, _ ->
        EmptyRows(data.optJSONArray("records"), "No leave applications yet.", leaveCard)
    }
}
