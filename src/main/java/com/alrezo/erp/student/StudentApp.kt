/*
 * Builds the signed-in shell of the student app: a modal navigation drawer around the main
 * content, a system-back handler with an exit confirmation, and a centred progress screen. Small
 * helpers read JSON arrays and objects from the model's data without throwing and format amounts
 * as rupees. StudentApp reads the model's profile and busy state on each recomposition; the
 * profile decides whether back handling, drawer gestures and the drawer's contents are active.
 * Drawer open and close calls suspend, so they run in a coroutine scope tied to the composable.
 */
package com.alrezo.erp.student

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

val green = Color(0xFF00866A); val ink = Color(0xFF182F36)

/**
 * A null array gives an empty list, and entries that are not objects are skipped, so [{"a":1}, 5,
 * null, {"b":2}] yields two rows.
 */
fun JSONArray?.rows(): List<JSONObject> {
  if (this == null) return emptyList()
  val out = mutableListOf<JSONObject>()
  for (index in 0 until length()) optJSONObject(index)?.let(out::add)
  return out
}

/**
 * isNull is true for a missing key as well as a JSON null, so both give the default; other values
 * go through optString, so {"n":5} reads as "5".
 */
fun JSONObject.value(key: String, default: String = "—") = if (isNull(key)) default else optString(key, default)

/**
 * Plain-function forms of the two extensions above, for callers that pass the row or array as an
 * argument; the JVM names keep them apart from the extensions.
 */
@JvmName("valueOf")
fun value(row: JSONObject, key: String, default: String = "—") = row.value(key, default)

@JvmName("rowsOf")
fun rows(array: JSONArray?) = array.rows()

/**
 * Locale.US keeps comma grouping whatever the device locale, and no decimals are shown: 1234.4
 * gives "Rs 1,234".
 */
fun money(value: Double) = "Rs ${String.format(Locale.US, "%,.0f", value)}"

@Composable
fun StudentApp(model: StudentModel) {
  val drawer = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  // Held in remember so the exit dialog survives recomposition until Yes, No or dismiss clears it.
  var exit by remember { mutableStateOf(false) }
  val profile = model.profile
  val context = LocalContext.current
  // Only active once a profile exists. An open drawer is closed first; otherwise the model handles
  // back, and false from it means the exit prompt should show.
  BackHandler(enabled = profile != null) {
    when {
      drawer.isOpen -> scope.launch { drawer.close() }
      !model.back() -> exit = true
    }
  }
  if (exit) AlertDialog(
    onDismissRequest = { exit = false },
    title = { Text(stringResource(R.string.exit_title)) },
    text = { Text(stringResource(R.string.exit_message)) },
    confirmButton = { TextButton({ (context as? Activity)?.finish() }) { Text(stringResource(R.string.yes)) } },
    dismissButton = { TextButton({ exit = false }) { Text(stringResource(R.string.no)) } },
  )
  // optBoolean is false when the key is absent, so swipe opening is blocked only while signed out,
  // busy, or when must_change_password is true.
  val gesturesEnabled = profile != null && !model.busy && !profile.optBoolean("must_change_password")
  ModalNavigationDrawer(
    drawerState = drawer,
    gesturesEnabled = gesturesEnabled,
    drawerContent = {
    // The sheet stays while signed out, so the drawer always measures its full width: a drawer
    // first measured 0 wide settles open once the sheet appears.
    ModalDrawerSheet(Modifier.widthIn(max = 320.dp)) { if (profile != null) {
      Column(Modifier.padding(20.dp)) {
        Text(stringResource(R.string.menu_navigation), fontWeight = FontWeight.Bold, color = green, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp)); Text(profile.value("full_name"), fontWeight = FontWeight.Bold)
        // Uses "" rather than value's dash, so a missing part leaves only the separator.
        Text("${profile.optString("admission_number", "")} · ${profile.optString("section_name", "")}", color = Color(0xFF475569))
        Spacer(Modifier.height(12.dp)); Text(stringResource(R.string.menu_guide), color = Color(0xFF475569))
      }
      HorizontalDivider()
      Spacer(Modifier.height(8.dp))
      StudentDrawerSheet(model, profile, scope, drawer)
      // In the sheet's column this takes the leftover height, pinning logout to the bottom.
      Spacer(Modifier.weight(1f))
      HorizontalDivider()
      // Launched in the scope because closing the drawer suspends.
      NavigationDrawerItem(label = { Text(stringResource(R.string.menu_logout)) }, selected = false, onClick = { scope.launch { closeDrawerAndLogout(drawer, model) } })
    } }
    },
  ) { navigationContent(model, profile, scope, drawer) }
}

@Composable
private fun restartContent(model: StudentModel) {
  Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    CircularProgressIndicator(color = green); Spacer(Modifier.height(16.dp))
    Text(stringResource(R.string.restoring_signin), fontWeight = FontWeight.Bold, color = green, textAlign = TextAlign.Center)
    Text(stringResource(R.string.please_wait), color = Color(0xFF475569), textAlign = TextAlign.Center)
  }
}
