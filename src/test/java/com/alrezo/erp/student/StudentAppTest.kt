package com.alrezo.erp.student

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class StudentAppTest {
    @get:Rule
    val erp = ErpRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun signIn(org: String = "GVS", admission: String = "GVS-1042", password: String = "Asha@2026") {
        if (scenario == null) launch()
        compose.onNodeWithText("Organization code").performTextInput(org)
        compose.onNodeWithText("Admission number").performTextInput(admission)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Login").performClick()
    }

    // What the school student's dashboard shows once every section has loaded.
    private val loaded = arrayOf("MY CAMPUS", "60%", "86.5%", "Rs 15,000", "Linear equations", "Winter break")

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun see(vararg texts: String) = texts.forEach { text -> compose.waitUntil(text, 10_000) { has(text) } }

    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    private fun signOut() {
        compose.onNodeWithContentDescription("Open student menu").performClick()
        tap("Sign out")
        see("Your campus, connected.")
    }

    private fun menu(title: String) {
        compose.onNodeWithContentDescription("Open student menu").performClick()
        compose.onNode(hasText(title) and isSelectable()).performClick()
        compose.waitForIdle()
    }

    private fun fillPasswords(current: String, next: String, confirm: String) {
        compose.onNodeWithText("Current password").performTextInput(current)
        compose.onNodeWithText("New password · 12–128 characters").performTextInput(next)
        compose.onNodeWithText("Confirm new password").performTextInput(confirm)
        tap("Change password")
    }

    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun signedOutStartShowsTheSignInCard() {
        launch()
        see("Your campus, connected.", "Organization code", "Admission number", "Password", "Login")
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndWipesThePassword() {
        signIn(password = "wrong-password")
        see("The organisation code, admission number or password is not right.")
        assertFalse(has("wrong-password"))
        assertTrue(has("GVS-1042"))
    }

    @Test
    fun signInOpensTheDashboardAndASavedSessionOpensSignedIn() {
        signIn()
        see(*loaded, "Asha Verma", "Class 8 · Roll 17")
        launch()
        see("MY CAMPUS")
        assertFalse(has("Your campus, connected."))
    }

    @Test
    fun dashboardShowsTheLatestThreeDiaryEntriesTwoAnnouncementsAndOpensSections() {
        signIn()
        see("Linear equations", "Cell structure", "Letter writing", "Winter break", "Parent-teacher meeting")
        assertFalse(has("The Mughal empire"))
        assertFalse(has("Sports day"))
        tap("View full diary")
        see("Course coverage: 30%")
        back()
        see("MY CAMPUS")
        tap("Balance due")
        see("Account ledger", "Next due: 2027-01-10")
    }

    @Test
    fun aForcedPasswordChangeShowsOnlyThePasswordFormAndEndsTheSession() {
        signIn("NFU", "NFU-26-0102", "welcome123")
        see("Secure your account", "Set a private password before opening student modules.")
        assertFalse(has("MY CAMPUS"))
        fillPasswords("welcome123", "a-long-new-secret", "a-long-new-secreX")
        see("The new passwords do not match")
        assertTrue(has("Secure your account"))
        fillPasswords("welcome123", "a-long-new-secret", "a-long-new-secret")
        see("Password changed. Sign in with the new password.", "Your campus, connected.")
    }

    @Test
    fun theDrawerListsTimetableOnlyOnTheUniversityTrack() {
        signIn()
        see("MY CAMPUS")
        compose.onNodeWithContentDescription("Open student menu").performClick()
        see("Green Valley School", "Leave applications")
        assertFalse(has("Timetable"))
        back()
        compose.waitForIdle()
        compose.onNodeWithText("Leave applications").assertIsNotDisplayed()
        signOut()
        signIn("NFU", "NFU-22-0711", "Ravi@Northfield1")
        see("MY CAMPUS")
        menu("Timetable")
        see("Compiler Design", "Dr. Nair · Room Lab 3", "rescheduled")
    }

    @Test
    fun backGoesToThePreviousSectionThenAsksBeforeClosing() {
        signIn()
        see("MY CAMPUS")
        menu("Profile")
        see("My student record")
        back()
        see("MY CAMPUS")
        back()
        see("Close Alrezo Student?")
        tap("No")
        compose.waitForIdle()
        assertFalse(has("Close Alrezo Student?"))
        back()
        tap("Yes")
        var finishing = false
        scenario!!.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test
    fun attendanceShowsTheSchoolSummaryOrTheUniversityCourses() {
        signIn()
        see("MY CAMPUS")
        menu("Attendance")
        see("Daily attendance", "60% attended", "3 present · 1 absent · 1 leave", "2026-12-03 · absent", "Fever")
        signOut()
        signIn("NFU", "NFU-22-0711", "Ravi@Northfield1")
        see("MY CAMPUS")
        menu("Attendance")
        see("Lecture attendance", "Operating Systems", "50% · 2 marked lectures", "Lab session")
    }

    @Test
    fun resultsShowReportsProvisionalMarksAndExamFines() {
        signIn()
        see("MY CAMPUS")
        menu("Results")
        see("Half-yearly examination", "86.5% · Grade A · Pass", "Second unit test · English", "Absent / 50", "Rs 200 · unpaid")
    }

    @Test
    fun eachListSectionShowsItsRecords() {
        signIn()
        see("MY CAMPUS")
        menu("Fees & ledger")
        see("Paid: Rs 15,000", "Pending: Rs 15,000", "Term 2 tuition fee", "Balance Rs 15,000")
        menu("Daily diary")
        see("The Mughal empire", "Mr. Khan")
        menu("Announcements")
        see("Sports day", "2026-11-20 12:00")
    }

    @Test
    fun aLeaveApplicationIsConfirmedSentAndListed() {
        signIn()
        see("MY CAMPUS")
        menu("Leave applications")
        see("Family function")
        tap("Submit leave application")
        tap("Submit")
        see("Choose a valid start date")
        pickDate("From: ", 2026, 11, 21)
        pickDate("To: ", 2026, 11, 22)
        compose.onNodeWithText("Reason").performTextInput("Cousin's wedding")
        tap("Submit leave application")
        see("Submit leave application?")
        tap("Submit")
        see("Application submitted for review", "2026-12-21 to 2026-12-22", "pending")
        erp.server.close()
        tap("Submit leave application")
        tap("Submit")
        see("Submission could not be confirmed.")
    }

    private fun pickDate(label: String, year: Int, month: Int, day: Int) {
        compose.onNodeWithText(label, substring = true).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    @Test
    fun readingANotificationReloadsTheList() {
        signIn()
        see("MY CAMPUS")
        menu("Notifications")
        see("1 unread", "Fee reminder")
        tap("Read")
        see("0 unread")
    }

    @Test
    fun profileShowsTheRecordAndThePasswordForm() {
        signIn()
        see("MY CAMPUS")
        menu("Profile")
        see("Guardian", "Sunita Verma", "12 Lake Road, Dehradun", "Change password")
    }

    @Test
    fun offlineRefreshShowsTheSavedProfileAndSavedSections() {
        signIn()
        see(*loaded)
        erp.server.close()
        tap("Refresh")
        see("Offline · showing your saved profile", "Some overview figures are cached.")
        menu("Daily diary")
        see("OFFLINE · Saved", "The Mughal empire")
        menu("Notifications")
        see("Connection refused")
    }

    @Test
    fun signOutClosesTheDrawerAndShowsTheSignInCard() {
        signIn()
        see("MY CAMPUS")
        signOut()
        assertTrue(compose.onAllNodesWithContentDescription("Close navigation menu").fetchSemanticsNodes().isEmpty())
        launch()
        see("Your campus, connected.")
    }

    @Test
    fun anEndedSessionReturnsToSignIn() {
        signIn()
        see(*loaded)
        val port = erp.server.url.substringAfterLast(":").toInt()
        erp.server.close()
        erp.start(port)
        menu("Daily diary")
        see("Your campus, connected.")
    }
}
