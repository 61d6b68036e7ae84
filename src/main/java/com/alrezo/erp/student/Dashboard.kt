/*
 * Builds the student home overview from a profile JSON object and the panels and problems already
 * held in StudentModel, without loading anything itself. A banner shows identity fields. Four
 * metric cards read the "summary" objects from panel data looked up by section route, and each
 * card calls model.navigate for its section when tapped. Notices flag cached panels or refresh
 * problems, followed by short lists of diary entries and announcements, each showing a placeholder
 * notice when its panel has no rows.
 */
package com.alrezo.erp.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Dashboard composable: profile banner, summary cards, the latest updates and the campus announcements.
@Composable
fun Dashboard(model: StudentModel, profile: JSONObject) {
    Surface(shape = MaterialTheme.shapes.large, color = Color(0xFF143C33)) {
        Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("MY CAMPUS", color = Color(0xFFA7DECA), style = MaterialTheme.typography.labelMedium)
            Text(profile.value("full_name"), color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // The nested value calls pick the class name, then the program name, then the fixed
            // placeholder text.
            Text(profile.value("class_name", profile.value("program_name", "Awaiting allocation")) + " · Roll " + profile.value("roll_number"), color = Color(0xFFC9E6DC))
            Text(profile.optJSONObject("organisation")?.value("academic_session").orEmpty(), color = Color(0xFFC9E6DC), style = MaterialTheme.typography.bodySmall)
        }
    }
    // The attendance panel is looked up under model.attendanceRoute() rather than
    // Section.Attendance.route, although tapping the card navigates to Section.Attendance.
    val attendance = model.panels[model.attendanceRoute()]?.data?.optJSONObject("summary")
    val fees = model.panels[Section.Fees.route]?.data?.optJSONObject("summary")
    // Only the report at index 0 is used; optJSONObject(0) yields null for an empty or missing
    // array, so the card shows a dash.
    val latestResult = model.panels[Section.Results.route]?.data?.optJSONArray("reports")?.optJSONObject(0)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // A dash replaces the percentage when the summary is absent or its total is 0, so no
        // percentage is shown before any attendance is counted.
        Box(Modifier.weight(1f)) { Metric("Attendance", if (attendance == null || attendance.optInt("total") == 0) "—" else "${attendance.value("percentage")}%", Color(0xFFE0F2EB)) { model.navigate(Section.Attendance) } }
        Box(Modifier.weight(1f)) { Metric("Latest result", latestResult?.optJSONObject("summary")?.value("percentage")?.let { "$it%" } ?: "—", Color(0xFFECE8FA)) { model.navigate(Section.Results) } }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) { Metric("Fee paid", if (fees == null) "—" else money(fees.optDouble("paid")), Color(0xFFE4EFFD)) { model.navigate(Section.Fees) } }
        // overall_pending takes precedence, and pending is the fallback only when overall_pending
        // is absent.
        Box(Modifier.weight(1f)) { Metric("Balance due", if (fees == null) "—" else money(fees.optDouble("overall_pending", fees.optDouble("pending"))), Color(0xFFFFF1DD)) { model.navigate(Section.Fees) } }
    }
    if (model.panels.values.any { it.cached }) Notice("Some overview figures are cached. Open a section to see its download timestamp.")
    // Only the first recorded problem is shown, even when several sections failed.
    model.problems.values.firstOrNull()?.let { Notice("Some sections could not refresh: $it", true) }

    Text("Latest learning updates", style = MaterialTheme.typography.titleMedium)
    // rows() is called on a possibly null array, and take(3) keeps at most the first three
    // records.
    val diary = model.panels[Section.Diary.route]?.data?.optJSONArray("records").rows().take(3)
    if (diary.isEmpty()) Notice("No downloaded diary entries yet.")
    else diary.forEach { Card { Text(it.value("subject"), fontWeight = FontWeight.SemiBold); Text(it.value("topic")); Text(it.value("date"), style = MaterialTheme.typography.bodySmall) } }
    OutlinedButton(onClick = { model.navigate(Section.Diary) }, modifier = Modifier.fillMaxWidth()) { Text("View full diary") }

    Text("Campus announcements", style = MaterialTheme.typography.titleMedium)
    // At most the first two announcement records are shown.
    val notices = model.panels[Section.Announcements.route]?.data?.optJSONArray("records").rows().take(2)
    if (notices.isEmpty()) Notice("No downloaded announcements yet.")
    else notices.forEach { Card { Text(it.value("title"), fontWeight = FontWeight.SemiBold); Text(it.value("message")) } }
}
