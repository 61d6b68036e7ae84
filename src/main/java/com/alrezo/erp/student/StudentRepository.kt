package com.alrezo.erp.student

import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The student's session and data. Each good answer is saved in the vault with the time it was
 * downloaded, and read back when the network fails. A 401 ends the session and clears the vault.
 */
class StudentRepository(private val api: StudentApi, private val vault: PrivateRecords) {
    // The session is the token the client sends.
    val session: String? get() = api.token
    @Volatile var profile: JSONObject? = null
        private set

    init {
        // A session saved at the last sign-in opens signed in; a vault that cannot be read opens
        // signed out.
        val token = runCatching { vault.get(SESSION)?.optString("token") }.getOrNull()
        val saved = runCatching { vault.get(PROFILE)?.optJSONObject("data") }.getOrNull()
        if (!token.isNullOrBlank() && saved != null) {
            profile = saved
            api.token = token
        }
    }

    fun login(org: String, admission: String, password: String) {
        val reply = api.post(
            "/student/login",
            JSONObject().put("organisation_code", org.trim()).put("admission_number", admission.trim())
                .put("password", password),
        )
        val token = reply.getString("token")
        val student = reply.getJSONObject("profile")
        // The previous student's saved copies go with their session.
        vault.clear()
        vault.put(SESSION, JSONObject().put("token", token))
        save(PROFILE, student)
        api.token = token
        profile = student
    }

    // Makes no network call, so the model can call it on the main thread.
    fun logout() {
        vault.clear()
        api.token = null
        profile = null
    }

    fun refreshProfile(): Snapshot = fetch(PROFILE).also { profile = it.data }

    fun fetch(path: String): Snapshot {
        val data = try {
            authorized { api.get(path) }
        } catch (offline: IOException) {
            val saved = vault.get(path) ?: throw offline
            return Snapshot(saved.getJSONObject("data"), cached = true, downloaded = saved.optString("downloaded"))
        }
        save(path, data)
        return Snapshot(data)
    }

    fun attendanceRoute() =
        if (profile?.optString("academic_track") == "university") "/student/attendance/university" else Section.Attendance.route

    fun leave(start: String, end: String, reason: String, type: String) {
        authorized {
            api.post(
                Section.Leave.route,
                JSONObject().put("start_date", start).put("end_date", end).put("reason", reason.trim())
                    .put("leave_type", type),
            )
        }
    }

    // A changed password ends the session, so the student signs in with the new one.
    fun changePassword(current: String, next: String, confirm: String) {
        authorized {
            api.post(
                "/student/password",
                JSONObject().put("current_password", current).put("password", next)
                    .put("password_confirmation", confirm),
            )
        }
        logout()
    }

    fun readNotification(id: Long) {
        authorized { api.post("/push/notifications/$id/read", JSONObject()) }
    }

    private fun <T> authorized(call: () -> T): T = try {
        call()
    } catch (failure: RequestFailure) {
        if (failure.status == 401) logout()
        throw failure
    }

    private fun save(path: String, data: JSONObject) {
        val downloaded = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        vault.put(path, JSONObject().put("data", data).put("downloaded", downloaded))
    }

    companion object {
        private const val SESSION = "session"
        private const val PROFILE = "/student/profile"

        // Leave dates are ISO yyyy-MM-dd, as DateField stores them.
        fun validateLeave(start: String, end: String, reason: String) {
            val from = runCatching { LocalDate.parse(start) }.getOrNull()
                ?: throw IllegalArgumentException("Choose a valid start date")
            val to = runCatching { LocalDate.parse(end) }.getOrNull()
                ?: throw IllegalArgumentException("Choose a valid end date")
            require(!to.isBefore(from)) { "The end date cannot come before the start date" }
            require(reason.isNotBlank()) { "Give a reason for the leave" }
        }

        fun validatePassword(current: String, next: String, confirm: String) {
            require(current.isNotBlank()) { "Enter your current password" }
            require(next.length in 12..128) { "New password · 12–128 characters" }
            require(next == confirm) { "The new passwords do not match" }
        }
    }
}
