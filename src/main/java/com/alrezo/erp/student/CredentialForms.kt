/*
 * Composable credential forms for the student app: a sign-in card and a change-password card. Each
 * keeps its field text in remembered MutableState and passes that text to StudentModel when its
 * button is pressed. Small private read and write helpers wrap every state access. Both buttons
 * are disabled while model.busy is true, and each form blanks password text as soon as the model
 * call returns.
 */
package com.alrezo.erp.student

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Each helper only reads or sets MutableState.value; a write from onValueChange makes every field
 * reading that state recompose with the new text.
 */
private fun readAdmission(admission: MutableState<String>) = admission.value

private fun writeAdmission(admission: MutableState<String>, value: String) { admission.value = value }

private fun readPassword(password: MutableState<String>) = password.value

private fun writePassword(password: MutableState<String>, value: String) { password.value = value }

/**
 * Declared on ColumnScope so the card can only be placed inside a caller's Column. The remember
 * calls keep typed text across recompositions only while this composable stays in composition.
 */
@Composable fun ColumnScope.Login(model: StudentModel) {
    val org = remember { mutableStateOf("") }
    val admission = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Card {
        Text("Your campus, connected.", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Attendance, results, learning updates and fee records in one secure place.", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(value = readOrg(org), onValueChange = { writeOrg(org, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Organization code") }, singleLine = true)
        OutlinedTextField(value = readAdmission(admission), onValueChange = { writeAdmission(admission, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Admission number") }, singleLine = true)
        OutlinedTextField(value = readPassword(password), onValueChange = { writePassword(password, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        // The model gets the values read at click time. Afterwards only the password is cleared,
        // so the organization code and admission number stay filled for another attempt.
        Button(onClick = { model.login(readOrg(org), readAdmission(admission), readPassword(password)); writePassword(password, "") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !model.busy) {
            Text("Login")
        }
        Text("Use credentials issued by your institution. Contact your admission office if access is unavailable.", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Unlike Login, this is not scoped to ColumnScope, so it can be called from any composable
 * content.
 */
@Composable fun PasswordForm(model: StudentModel) {
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    Card {
        Text("Change password", style = MaterialTheme.typography.titleMedium)
        // The pairs are rebuilt on every recomposition with the current text. The 12–128 range
        // appears only in the label: this form checks no length and passes the values on
        // unchanged.
        listOf("Current password" to readCurrent(current), "New password \u00b7 12\u2013128 characters" to readNext(next), "Confirm new password" to readConfirm(confirm)).forEachIndexed { index, (label, value) ->
            // The field's position decides which state receives the edit.
            OutlinedTextField(value, { v: String ->
                when (index) {
                    // Edits are routed by list order: index 0 goes to current, 1 to new, and any
                    // other index to confirm. Reordering the list without changing this mapping
                    // would write edits into the wrong state.
                    0 -> writeCurrent(current, v)
                    1 -> writeNext(next, v)
                    else -> writeConfirm(confirm, v)
                }
            }, Modifier.fillMaxWidth(), label = { Text(label) }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        }
        // All three fields are cleared without condition after changePassword returns, whatever
        // its outcome, so the user must retype every value.
        Button({ model.changePassword(current.value, next.value, confirm.value); current.value = ""; next.value = ""; confirm.value = "" }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Change password") }
    }
}
private fun readCurrent(current: MutableState<String>) = current.value

private fun writeCurrent(current: MutableState<String>, value: String) { current.value = value }

private fun readNext(next: MutableState<String>) = next.value

private fun writeNext(next: MutableState<String>, value: String) { next.value = value }

private fun readConfirm(confirm: MutableState<String>) = confirm.value

private fun writeConfirm(confirm: MutableState<String>, value: String) { confirm.value = value }

/**
 * Top-level Kotlin functions may be declared after their use, so Login can call these organization
 * helpers from above.
 */
private fun readOrg(org: MutableState<String>) = org.value

private fun writeOrg(org: MutableState<String>, value: String) { org.value = value }
