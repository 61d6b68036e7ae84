/*
 * Holds the signed-in student's screen state as Compose snapshot state and runs network calls
 * through a StudentRepository on the IO dispatcher. Sign-in, refresh and navigation feed
 * loadSection, which starts one load per route and stores each result in panels, or its error text
 * in problems, keyed by route. A generation counter is captured before each background call and
 * checked after it, so replies that arrive after a login or a lost session are dropped. The busy
 * flag keeps login, leave, password and notification actions from overlapping, and reconcileAuth
 * clears user state whenever the repository's session is gone.
 */
package com.alrezo.erp.student

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID

class StudentModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudentRepository(StudentApi(), StudentVault(application))
    /**
     * Bumped on every login and every session loss. Coroutines compare their captured copy with it
     * before writing, so a reply meant for an earlier account cannot land in the current one.
     */
    private var generation = 0

    /**
     * Starts from the repository's stored profile, so a saved sign-in shows at once; null means
     * signed out.
     */
    var profile by mutableStateOf<JSONObject?>(repository.profile)
        private set
    var section by mutableStateOf(Section.Dashboard)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var error by mutableStateOf("")
        private set

    val panels: SnapshotStateMap<String, Snapshot> = mutableStateMapOf()
    val problems: SnapshotStateMap<String, String> = mutableStateMapOf()
    /**
     * Routes with a fetch in flight; load checks it to refuse a second request for the same route.
     */
    val loading: SnapshotStateList<String> = mutableStateListOf()
    /**
     * Sections left through navigate, newest last, which back pops.
     */
    private val history = mutableListOf<Section>()

    // Fee and payment records of the signed-in student; no screen shows them yet.
    val fees: SnapshotStateList<AssignedFeeEntity> = mutableStateListOf()
    val payments: SnapshotStateList<PaymentEntity> = mutableStateListOf()
    /**
     * Empty when there is no profile or it has no organisation name.
     */
    val organization get() = profile?.optJSONObject("organisation")?.optString("name").orEmpty()
    /**
     * Admission number and full name, each empty when the profile lacks it.
     */
    val pref get() = Pref(profile?.optString("admission_number").orEmpty(), profile?.optString("full_name").orEmpty())
    // The fees' balances, from paise to rupees.
    val due: BigDecimal get() = BigDecimal(fees.sumOf { it.balance }).movePointLeft(2)

    class Pref(val admission: String, val name: String)

    init {
        // Only a stored profile triggers a refresh at start; without one the user must sign in
        // first.
        if (profile != null) refresh()
    }

    fun clearMessage() {
        message = ""
        error = ""
    }

    // Drops all per-user state once the repository no longer holds a session.
    private fun reconcileAuth() {
        // A live session means the failure was not a lost sign-in, so loaded data stays.
        if (repository.session != null) return
        // Bumping before clearing makes every in-flight load and refresh discard its reply instead
        // of refilling the cleared maps.
        generation += 1
        profile = null
        panels.clear()
        problems.clear()
        loading.clear()
        history.clear()
    }

    fun login(org: String, admission: String, password: String) {
        // Ignores repeat taps while any busy-guarded action runs; busy is reset in finally whether
        // sign-in succeeds or fails.
        if (busy) return
        busy = true
        clearMessage()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.login(org, admission, password)
                }
                // New account: bump the generation so earlier requests are ignored, then reset
                // navigation and cached panels before fetching fresh data.
                generation += 1
                profile = repository.profile
                section = Section.Dashboard
                history.clear()
                panels.clear()
                problems.clear()
                loading.clear()
                refresh()
            } catch (reason: Exception) {
                error = reason.message ?: "Could not sign in"
            } finally {
                busy = false
            }
        }
    }

    fun logout() {
        if (busy) return
        // Ending the repository session first is what lets reconcileAuth see no session and wipe
        // the state.
        repository.logout()
        reconcileAuth()
        section = Section.Dashboard
        clearMessage()
    }

    fun navigate(next: Section) {
        // Re-selecting the current section adds no history entry but still reloads it.
        if (next != section) {
            history += section
            section = next
        }
        loadSection()
    }

    fun back(): Boolean {
        // Returns false when history is empty, leaving the caller to handle back itself.
        val previous = history.removeLastOrNull() ?: return false
        section = previous
        loadSection()
        return true
    }

    fun refresh() {
        val expected = generation
        viewModelScope.launch {
            try {
                // Read before the fetch so it can be compared with the refreshed profile's session
                // id.
                val oldSession = profile?.optJSONObject("organisation")?.optLong("academic_session_id")
                val snapshot = withContext(Dispatchers.IO) { repository.refreshProfile() }
                // A login or session loss during the fetch makes this reply stale.
                if (expected != generation) return@launch
                profile = snapshot.data
                val newSession = profile?.optJSONObject("organisation")?.optLong("academic_session_id")
                if (oldSession != newSession) {
                    // The academic session changed, so loaded panels are discarded.
                    panels.clear()
                    problems.clear()
                }
                // A cached snapshot means the repository answered from stored data.
                if (snapshot.cached) message = "Offline · showing your saved profile"
                // While a password change is required, no section data is requested.
                if (profile?.optBoolean("must_change_password") != true) loadSection()
            } catch (reason: Exception) {
                // Any failure clears state only if the repository has also dropped the session.
                reconcileAuth()
                error = reason.message ?: "Could not refresh profile"
            }
        }
    }

    private fun load(path: String) {
        // A second call for a route that is still loading is ignored, so refresh and navigation
        // never fetch it twice.
        if (loading.contains(path)) return
        val expected = generation
        loading += path
        problems.remove(path)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { repository.fetch(path) }
                if (expected == generation) panels[path] = result
            } catch (reason: Exception) {
                if (expected == generation) {
                    problems[path] = reason.message ?: "This section could not be loaded"
                    reconcileAuth()
                }
            } finally {
                // After a generation change the list was already cleared; removing here could drop
                // the path of a newer load of the same route.
                if (expected == generation) loading.remove(path)
            }
        }
    }

    fun attendanceRoute() = repository.attendanceRoute()

    fun loadSection() {
        val current = profile ?: return
        // Matches refresh: nothing loads until the password is changed.
        if (current.optBoolean("must_change_password")) return
        when (section) {
            // The dashboard requests five routes together, each filling its own panels entry.
            Section.Dashboard ->
                listOf(
                    attendanceRoute(),
                    Section.Fees.route,
                    Section.Results.route,
                    Section.Diary.route,
                    Section.Announcements.route,
                ).forEach(::load)
            Section.Attendance -> load(attendanceRoute())
            Section.Results -> listOf(
                Section.Results.route,
                "/student/exams/provisional",
                "/student/exam-fines",
            ).forEach(::load)
            // The profile screen reads profile directly, so nothing is fetched.
            Section.Profile -> Unit
            else -> load(section.route)
        }
    }

    fun leave(start: String, end: String, reason: String, type: String) {
        if (busy) return
        try {
            // Validation runs before busy is set, so bad input reports an error without blocking
            // other actions.
            StudentRepository.validateLeave(start, end, reason)
        } catch (problem: Exception) {
            error = problem.message ?: "Check leave details"
            return
        }
        busy = true
        clearMessage()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { repository.leave(start, end, reason, type) }
                message = "Application submitted for review"
                // Reloads the leave list so the new application appears.
                load(Section.Leave.route)
            } catch (problem: Exception) {
                // Only a RequestFailure is a definite rejection; otherwise the outcome is unknown.
                error = if (problem is RequestFailure) {
                    problem.message ?: "Request rejected"
                } else {
                    "Submission could not be confirmed. Refresh applications " +
                        "before retrying; it may already have reached ERP."
                }
                reconcileAuth()
            } finally {
                busy = false
            }
        }
    }

    fun changePassword(current: String, next: String, confirm: String) {
        if (busy) return
        try {
            StudentRepository.validatePassword(current, next, confirm)
        } catch (problem: Exception) {
            error = problem.message ?: "Check password details"
            return
        }
        busy = true
        clearMessage()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { repository.changePassword(current, next, confirm) }
                // Clears user state only if the repository ended the session as part of the
                // change.
                reconcileAuth()
                message = "Password changed. Sign in with the new password."
            } catch (problem: Exception) {
                error = problem.message ?: "Could not change password"
            } finally {
                busy = false
            }
        }
    }

    // Queues a payment for a fee; amount is in paise.
    fun submitPayment(fee: Long, amount: Long, method: String) {
        // Only appended to the local list with status queued; the repository is not called. The id
        // joins the fee number and a random UUID, so repeated payments for one fee stay distinct.
        payments += PaymentEntity("$fee-${UUID.randomUUID()}", method, amount, "queued")
    }

    fun readNotification(id: Long) {
        // Unlike the other guarded actions, it leaves message and error untouched.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { repository.readNotification(id) }
                // Reloads notifications so the read state shows.
                load(Section.Notifications.route)
            } catch (problem: Exception) {
                error = problem.message ?: "Could not update notification"
                reconcileAuth()
            } finally {
                busy = false
            }
        }
    }
}
