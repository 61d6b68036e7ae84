/*
 * Fills the student navigation drawer with a header, one entry per visible section and a refresh
 * button. Each action launches in the caller's scope, closes the drawer first, then calls the
 * model, so the model changes only after the drawer has closed.
 */
package com.alrezo.erp.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.StudentDrawerSheet(model: StudentModel, profile: JSONObject, scope: CoroutineScope, drawerState: DrawerState) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("ALREZO STUDENT", color = green, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // Shows "Student portal" when the profile has no "organisation" object, or when the name
        // lookup gives null.
        Text(profile.optJSONObject("organisation")?.value("name") ?: "Student portal", style = MaterialTheme.typography.bodySmall)
        Text(profile.value("full_name"), style = MaterialTheme.typography.titleMedium)
        HorizontalDivider(Modifier.padding(vertical = 12.dp))
        // The timetable section is only offered on the university track
        val sections = Section.entries.filter { it != Section.Timetable || profile.optString("academic_track") == "university" }
        sections.forEach { section ->
            NavigationDrawerItem(label = { Text(section.title) }, selected = model.section == section, onClick = {
                scope.launch {
                    // close() suspends until the drawer has shut, so navigate runs only after
                    // that.
                    drawerState.close()
                    model.navigate(section)
                }
            })
        }
        // Disabled while model.busy, so a second refresh cannot start during a running one.
        TextButton(onClick = { scope.launch { drawerState.close(); model.refresh() } }, enabled = !model.busy) { Text("Refresh") }
    }
}
