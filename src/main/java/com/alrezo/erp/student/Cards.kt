/*
 * Renders the student side of a fee app in Compose: a sign-in card, a dashboard of assigned fees,
 * a payment form, submitted payments and server receipts, all reading from and calling into a
 * shared StudentModel. Money arrives as Long counts of hundredths and is shifted two places into a
 * BigDecimal before the en-IN currency formatter prints it, while the payment form does the
 * reverse shift before submitting. Each screen reads model.busy and model.error to disable
 * buttons, show spinners and surface error notices. A fee's colour dot comes from feeStrength,
 * which ranks it as ok, overdue, due or partial.
 */
package com.alrezo.erp.student

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One formatter is shared by every money call; it prints with the Indian currency symbol and
 * grouping whatever the device locale.
 */
private val inr = NumberFormat.getCurrencyInstance(Locale("en", "IN"))

private fun money(value: BigDecimal) = inr.format(value)

/**
 * A new SimpleDateFormat is built on each call, with a day, short month name and four-digit year
 * pattern in the device's default locale.
 */
private fun date(epoch: Long) = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Date(epoch))

@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Wrapper used by the screens: a full-width white surface whose content lambda runs inside a
    // padded Column, so children stack with 10dp gaps.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White,
        tonalElevation = 1.dp
    ) {
        Column(
            Modifier
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

// A dismiss button is shown only when close is given.
@Composable
fun Notice(text: String, error: Boolean = false, close: (() -> Unit)? = null) {
    // The error flag picks both the background tint here and the text colour below, giving two
    // fixed colour pairs.
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Color(if (error) 0xFFFFECE8 else 0xFFE7F4EE)
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text,
                color = Color(if (error) 0xFF9F3C30 else 0xFF126B53),
                style = MaterialTheme.typography.bodyMedium
            )
            if (close != null) {
                TextButton(close) { Text("Dismiss", color = Color(0xFF246B3A)) }
            }
        }
    }
}

@Composable
private fun Login(model: StudentModel) {
    // These three values are remembered only locally and reach the model solely through the login
    // call on the button.
    var org by remember { mutableStateOf("") }
    var admission by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Card {
        Text(
            "Sign in",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Text("Enter license organization and student admission number.", color = Color.Gray)
        // Closing the notice calls clearMessage, so the error disappears only when the model
        // clears it.
        model.error?.let {
            Notice(it, error = true, close = { model.clearMessage() })
        }
        OutlinedTextField(
            org,
            { org = it },
            label = { Text("Organization") },
            leadingIcon = { Icon(Icons.Default.Business, null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            admission,
            { admission = it },
            label = { Text("Admission number") },
            leadingIcon = { Icon(Icons.Default.Badge, null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            password,
            { password = it },
            label = { Text("Password") },
            leadingIcon = { Icon(Icons.Default.Lock, null) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // The button is disabled while busy, which keeps a second login from starting before the
        // first finishes.
        Button(
            onClick = { model.login(org, admission, password) },
            enabled = !model.busy,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (model.busy)
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            else Text("Sign in")
        }
        // The hint text animates in and out with the busy flag, on top of the spinner that
        // replaces the button label.
        AnimatedVisibility(
            model.busy,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            Text(
                "Checking license and student profile...",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun Dashboard(m: StudentModel) {
    Card {
        Column {
            // Header shows the organization and admission number; the name line is skipped when
            // the stored name is blank or whitespace.
            Text(m.organization, fontWeight = FontWeight.Black)
            Text("Admission No: ${m.pref.admission}", color = Color.Gray)
            if (m.pref.name.isNotBlank()) Text(m.pref.name, style = MaterialTheme.typography.labelLarge)
        }
        // Both stat cards get weight 1f, so they split the row width equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard(
                "Due", money(m.due),
                Modifier.weight(1f)
            )
            StatCard(
                "Overdue", m.fees.sumOf { it.outstanding }.let {
                    money(BigDecimal(it).movePointLeft(2))
                },
                Modifier.weight(1f)
            )
        }
    }
    Text("Assigned fees", fontWeight = FontWeight.Bold)
    m.fees.forEach { FeeCard(it) }
}

@Composable
private fun StatCard(label: String, value: String, modifier: Modifier) {
    // maxLines = 1 keeps a long formatted amount from wrapping and growing the card's height.
    Surface(modifier, MaterialTheme.shapes.medium, Color.White) {
        Column(Modifier.padding(12.dp)) {
            Text(label, color = Color.Gray, style = MaterialTheme.typography.labelMedium)
            Text(value, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

@Composable
private fun FeeCard(f: AssignedFeeEntity) {
    // The status string picks the dot colour below; any value outside the three named cases, which
    // here means "ok", falls to green.
    val strength = feeStrength(f)
    Surface(
        Modifier.fillMaxWidth().animateContentSize(tween(180, easing = EaseOutCubic)),
        shape = MaterialTheme.shapes.large,
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(f.feeName, fontWeight = FontWeight.Bold)
                Text(
                    "Due ${date(f.dueDate)}",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                // balance is held in hundredths, so 125050 is shown as the currency form of
                // 1250.50.
                Text(money(BigDecimal(f.balance).movePointLeft(2)), fontWeight = FontWeight.Bold)
            }
            Box(
                Modifier.size(12.dp).clip(CircleShape)
                    .background(
                        when (strength) {
                            "overdue" -> Color(0xFFB42318)
                            "due" -> Color(0xFFDC6803)
                            "partial" -> Color(0xFFF4E6BE)
                            else -> Color(0xFF138A2B)
                        }
                    )
            )
        }
    }
}

@Composable
private fun PaymentsForm(model: StudentModel) {
    // The starting fee id is the first fee's id as text, or empty when there are none; remember
    // has no key, so this value is computed on the first composition only and does not follow
    // later changes to model.fees.
    var fee by remember { mutableStateOf(model.fees.firstOrNull()?.assignedFeeId?.toString().orEmpty()) }
    var amount by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("cash") }
    Card {
        Text("Submit payment", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        FeeSelectorField(
            selectedId = fee,
            fees = model.fees,
            onSelected = { selected ->
                fee = selected
                amount = model.fees.firstOrNull { it.assignedFeeId.toString() == selected }
                    ?.let { assigned -> BigDecimal(assigned.balance).movePointLeft(2).toPlainString() }
                    .orEmpty()
            }
        )
        OutlinedTextField(
            amount,
            { amount = it },
            label = { Text("Amount") },
            leadingIcon = { Icon(Icons.Default.CurrencyRupee, null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            method,
            { method = it },
            label = { Text("Method") },
            leadingIcon = { Icon(Icons.Default.Payments, null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                model.submitPayment(
                    fee.toLongOrNull() ?: return@Button,
                    ((amount.toBigDecimalOrNull() ?: return@Button).movePointRight(2).toLong()),
                    method
                )
            },
            enabled = !model.busy,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (model.busy)
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            else Text("Send to sync queue")
        }
        // Unlike the sign-in notice, this one has no dismiss button, so the error stays until the
        // model clears it.
        model.error?.let { Notice(it, error = true) }
    }
    HorizontalDivider()
    Text("Submitted payments", fontWeight = FontWeight.Bold)
    // Each payment shows its client id, method, amount and raw status text.
    model.payments.forEach { PaymentCard(it) }
}

@Composable
private fun PaymentCard(p: PaymentEntity) {
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.large, Color.White, shadowElevation = 2.dp) {
        Row(
            Modifier
                .padding(14.dp)
                .animateContentSize(tween(160, easing = EaseOutCubic)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(p.clientPaymentId, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                Text(
                    p.method,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(money(BigDecimal(p.amount).movePointLeft(2)), fontWeight = FontWeight.Bold)
            }
            RecordStatusPill(p.status)
        }
    }
}

@Composable
private fun Receipts(items: List<ReceiptEntity>) {
    Text("Server receipts", fontWeight = FontWeight.Bold)
    // With no receipts a single placeholder card is shown; the loop below then draws nothing.
    if (items.isEmpty()) Card {
        Text("Receipts appear after the server records a payment.")
    }
    items.forEach {
        Surface(
            Modifier.fillMaxWidth(),
            MaterialTheme.shapes.large,
            Color.White,
            shadowElevation = 2.dp
        ) {
            Column(
                Modifier
                    .padding(14.dp)
                    .animateContentSize(tween(160))
            ) {
                // Receipt amounts are in hundredths like the other records, and paidAt is an epoch
                // time in milliseconds, formatted by date.
                Text(it.receiptNumber, fontWeight = FontWeight.Bold)
                Text(money(BigDecimal(it.amount).movePointLeft(2)))
                Text(date(it.paidAt), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// A fee counts as overdue once it is more than seven days past its due date.
private fun feeStrength(fee: AssignedFeeEntity) = when {
    // Order matters: a fully paid fee is "ok" even if its date has passed, and the overdue test
    // runs before the paid check, so an untouched late fee shows as overdue, not due.
    fee.balance <= 0L -> "ok"
    (System.currentTimeMillis() - fee.dueDate) / 86_400_000L > 7L -> "overdue"
    fee.paid <= 0L -> "due"
    else -> "partial"
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun PlatformNotify() {
    // The effect is keyed on the grant state, so it runs again whenever that state changes, and it
    // asks for the permission only while it is not granted.
    val permission = rememberPermissionState(android.Manifest.permission.POST_NOTIFICATIONS)
    LaunchedEffect(
        permission.status.isGranted
    ) { if (!permission.status.isGranted) permission.launchPermissionRequest() }
}

// Fee records, with amounts in paise as the note above money says.
data class AssignedFeeEntity(val assignedFeeId: Long, val feeName: String, val dueDate: Long, val balance: Long, val paid: Long, val outstanding: Long)

/**
 * amount is in hundredths; status is shown as given by RecordStatusPill.
 */
data class PaymentEntity(val clientPaymentId: String, val method: String, val amount: Long, val status: String)

/**
 * paidAt is milliseconds since the epoch and amount is in hundredths.
 */
data class ReceiptEntity(val receiptNumber: String, val amount: Long, val paidAt: Long)

// One chip a fee; the selected id is the fee's id as text.
@Composable
private fun FeeSelectorField(selectedId: String, fees: List<AssignedFeeEntity>, onSelected: (String) -> Unit) {
    /**
     * Chips stack vertically 6dp apart. Selection compares text ids, so an empty selectedId leaves
     * every chip unselected.
     */
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        fees.forEach { fee ->
            FilterChip(
                selected = fee.assignedFeeId.toString() == selectedId,
                onClick = { onSelected(fee.assignedFeeId.toString()) },
                label = { Text(fee.feeName) }
            )
        }
    }
}

@Composable
private fun RecordStatusPill(status: String) {
    // Every status gets the same green colours; the text alone tells one state from another.
    Surface(shape = CircleShape, color = Color(0xFFE7F4EE)) {
        Text(status, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color(0xFF126B53), style = MaterialTheme.typography.labelMedium)
    }
}
