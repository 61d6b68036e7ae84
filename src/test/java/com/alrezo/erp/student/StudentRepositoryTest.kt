package com.alrezo.erp.student

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudentRepositoryTest {
    @get:Rule
    val erp = ErpRule()

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    private fun signedIn() = StudentRepository(StudentApi(), StudentVault(context)).apply { login("GVS", "GVS-1042", "Asha@2026") }

    @Test
    fun validatorsAcceptGoodInputAndRejectBadInputBeforeAnyRequest() {
        StudentRepository.validateLeave("2026-12-21", "2026-12-21", "Fever")
        StudentRepository.validatePassword("old", "twelve-chars", "twelve-chars")
        StudentRepository.validatePassword("old", "x".repeat(128), "x".repeat(128))
        listOf(
            { StudentRepository.validateLeave("21/12/2026", "2026-12-21", "Fever") } to "Choose a valid start date",
            { StudentRepository.validateLeave("2026-12-21", "", "Fever") } to "Choose a valid end date",
            { StudentRepository.validateLeave("2026-12-22", "2026-12-21", "Fever") } to "The end date cannot come before the start date",
            { StudentRepository.validateLeave("2026-12-21", "2026-12-22", " ") } to "Give a reason for the leave",
            { StudentRepository.validatePassword(" ", "twelve-chars", "twelve-chars") } to "Enter your current password",
            { StudentRepository.validatePassword("old", "eleven-char", "eleven-char") } to "New password · 12–128 characters",
            { StudentRepository.validatePassword("old", "x".repeat(129), "x".repeat(129)) } to "New password · 12–128 characters",
            { StudentRepository.validatePassword("old", "twelve-chars", "twelve-charz") } to "The new passwords do not match",
        ).forEach { (call, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { call() }.message)
        }
    }

    @Test
    fun fetchSavesEachAnswerAndGivesTheSavedCopyOffline() {
        val repository = signedIn()
        val online = repository.fetch(Section.Diary.route)
        assertFalse(online.cached)
        erp.server.close()
        val offline = repository.fetch(Section.Diary.route)
        assertTrue(offline.cached)
        assertEquals(online.data.toString(), offline.data.toString())
        assertTrue(offline.downloaded.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
        assertThrows(IOException::class.java) { repository.fetch(Section.Announcements.route) }
    }

    @Test
    fun anUnauthorisedAnswerEndsTheSessionAndClearsTheVault() {
        val repository = signedIn()
        repository.fetch(Section.Diary.route)
        val port = erp.server.url.substringAfterLast(":").toInt()
        erp.server.close()
        erp.start(port)
        assertEquals(401, assertThrows(RequestFailure::class.java) { repository.fetch(Section.Diary.route) }.status)
        assertNull(repository.session)
        assertNull(StudentVault(context).get(Section.Diary.route))
        assertNull(StudentRepository(StudentApi(), StudentVault(context)).profile)
    }

    @Test
    fun theVaultKeepsRecordsEncryptedUntilCleared() {
        val vault = StudentVault(context)
        vault.put("/push/notifications?limit=100", JSONObject().put("title", "Fee reminder"))
        assertEquals("Fee reminder", vault.get("/push/notifications?limit=100")!!.getString("title"))
        assertNull(vault.get("/student/fees"))
        assertFalse(File(context.filesDir, "vault").listFiles()!!.single().readBytes().decodeToString().contains("Fee reminder"))
        vault.clear()
        assertNull(vault.get("/push/notifications?limit=100"))
    }
}
