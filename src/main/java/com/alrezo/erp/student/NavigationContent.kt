/*
 * Draws the student screen from the model's state and the loaded profile JSON. The profile picks
 * the mode: null shows the login form, a true must_change_password flag shows only the password
 * form, and otherwise model.section picks which module fills the scrolling body. The header only
 * calls into the model for a refresh, or opens the drawer through the caller's coroutine scope.
 * Errors and messages show above whichever body is chosen.
 */
package com.alrezo.erp.student

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The student app screen: the header row with the menu button and title, the refresh
// action, the progress bar, and the section content or login and password forms chosen
// by the current state.
@Composable fun navigationContent(model: StudentModel, profile: JSONObject?, scope: CoroutineScope, drawer: DrawerState) {
  // The background is set before safeDrawingPadding, so its color also fills the system-bar and
  // cutout insets that the padding keeps the content out of.
  Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding(), Arrangement.Top, Alignment.Start) {
    Row(Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 12.dp), Arrangement.Start, Alignment.CenterVertically) {
      // The menu button only appears once a profile exists and no password change is pending.
      // DrawerState.open suspends, so it runs in the passed scope.
      if (profile != null && !profile.optBoolean("must_change_password")) IconButton(onClick = { scope.launch { drawer.open() } }, Modifier.semantics { contentDescription = "Open student menu" }) { Text("☰") }
      // optBoolean returns false when the key is absent, so a profile without must_change_password
      // gets the section title.
      Text(if (profile == null) "Alrezo Student" else if (profile.optBoolean("must_change_password")) "Secure your account" else model.section.title, Modifier.weight(1f).padding(start = 8.dp, end = 8.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
      // Refresh is disabled while model.busy is true, so it can't start again from here until the
      // model clears that flag.
      if (profile != null) TextButton(onClick = { model.refresh() }, enabled = !model.busy) { Text("Refresh") }
    }
    // The bar shows while model.loading is non-empty or model.busy is true.
    if (model.loading.isNotEmpty() || model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), Arrangement.spacedBy(12.dp), Alignment.Start) {
      // An error and a message can both show at once, and dismissing either one calls
      // clearMessage.
      if (model.error.isNotBlank()) Notice(model.error, true) { model.clearMessage() }
      if (model.message.isNotBlank()) Notice(model.message, false) { model.clearMessage() }
      if (profile == null) Login(model)
      else if (profile.optBoolean("must_change_password")) { Notice("Set a private password before opening student modules."); PasswordForm(model) }
      else when (model.section) {
        // Only Dashboard and Profile also get the profile JSON. The other sections read everything
        // from the model.
        Section.Dashboard -> Dashboard(model, profile); Section.Attendance -> Attendance(model); Section.Results -> Results(model); Section.Fees -> Fees(model)
        Section.Diary -> Diary(model); Section.Timetable -> Timetable(model); Section.Announcements -> Announcements(model); Section.Leave -> Leave(model)
        Section.Notifications -> Notifications(model); Section.Profile -> Profile(model, profile)
      }
      // The trailing spacer leaves room below the last item when the body is scrolled to its end.
      Spacer(Modifier.height(18.dp))
    }
  }
}
