/*
 * Stand-in for the institution's ERP server, for the start command and the tests: a small HTTP
 * server on this machine's loopback address that serves the routes StudentApi calls. Its students
 * come from a JSON data file (stubs/erp-data.json unless the system property "alrezo.erp.data"
 * names another) and live in memory while it runs.
 */
package com.alrezo.erp.student

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ErpServer(port: Int = 0, data: File = File(System.getProperty("alrezo.erp.data", "stubs/erp-data.json"))) :
    AutoCloseable {
    private val organisations = JSONObject(data.readText()).getJSONArray("organisations")
    private val tokens = mutableMapOf<String, Pair<JSONObject, JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, reply) = try {
                200 to answer(exchange)
            } catch (failure: RequestFailure) {
                failure.status to JSONObject().put("message", failure.message)
            } catch (malformed: JSONException) {
                400 to JSONObject().put("message", "The request is not valid JSON.")
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = if (method == "POST") JSONObject(exchange.requestBody.reader().readText().ifBlank { "{}" }) else JSONObject()
        if (method == "POST" && path == "/student/login") return login(body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (organisation, student) = tokens[token] ?: throw RequestFailure(401, "Your session has ended. Sign in again.")
        return when ("$method $path") {
            "GET /student/profile" -> profile(organisation, student)
            "GET /student/attendance" -> attendance(student, false)
            "GET /student/attendance/university" -> attendance(student, true)
            "GET /student/exams" -> JSONObject().put("reports", student.getJSONArray("reports"))
            "GET /student/exams/provisional" -> JSONObject().put("items", student.getJSONArray("provisional"))
            "GET /student/exam-fines" -> JSONObject().put("records", student.getJSONArray("exam_fines"))
            "GET /student/fees" -> fees(student)
            "GET /student/daily-diary" -> JSONObject().put("records", student.getJSONArray("diary"))
            "GET /student/timetable" -> JSONObject().put("records", student.getJSONArray("timetable"))
            "GET /student/announcements" -> JSONObject().put("records", organisation.getJSONArray("announcements"))
            "GET /student/leave-requests" -> JSONObject().put("records", student.getJSONArray("leave_requests"))
            "POST /student/leave-requests" -> leave(student, body)
            "POST /student/password" -> password(token!!, student, body)
            "GET /push/notifications" -> notifications(student, exchange.requestURI.query)
            else -> read(student, path, method)
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val code = body.optString("organisation_code")
        val admission = body.optString("admission_number")
        val organisation = (0 until organisations.length()).map(organisations::getJSONObject)
            .firstOrNull { it.getString("code").equals(code, ignoreCase = true) }
        val student = organisation?.getJSONArray("students")?.let { list -> (0 until list.length()).map(list::getJSONObject) }
            ?.firstOrNull { it.getJSONObject("profile").getString("admission_number") == admission }
        if (student == null || student.getString("password") != body.optString("password")) {
            throw RequestFailure(401, "The organisation code, admission number or password is not right.")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = organisation to student
        return JSONObject().put("token", token).put("profile", profile(organisation, student))
    }

    private fun profile(organisation: JSONObject, student: JSONObject): JSONObject {
        val profile = JSONObject(student.getJSONObject("profile").toString())
        return profile.put(
            "organisation",
            JSONObject().put("name", organisation.getString("name"))
                .put("academic_session", organisation.getString("academic_session"))
                .put("academic_session_id", organisation.getLong("academic_session_id")),
        )
    }

    // The summary counts marked records only; the courses group them by subject.
    private fun attendance(student: JSONObject, university: Boolean): JSONObject {
        val records = student.getJSONArray("attendance")
        val rows = (0 until records.length()).map(records::getJSONObject)
        val reply = JSONObject().put("summary", summary(rows)).put("records", records)
        if (university) {
            val courses = JSONArray()
            rows.groupBy { it.optString("subject_name") }.forEach { (subject, marked) ->
                val counts = summary(marked)
                courses.put(JSONObject().put("subject_name", subject).put("percentage", counts.get("percentage")).put("total", marked.size))
            }
            reply.put("courses", courses)
        }
        return reply
    }

    private fun summary(rows: List<JSONObject>): JSONObject {
        val count = { status: String -> rows.count { it.optString("status") == status } }
        val percentage = if (rows.isEmpty()) 0.0 else Math.round(count("present") * 1000.0 / rows.size) / 10.0
        return JSONObject().put("total", rows.size).put("present", count("present")).put("absent", count("absent"))
            .put("leave", count("leave")).put("percentage", percentage)
    }

    // Paid is what the ledger credits, pending what the installments still ask, and each ledger
    // row carries the running balance.
    private fun fees(student: JSONObject): JSONObject {
        val installments = student.getJSONArray("installments")
        val ledger = student.getJSONArray("ledger")
        var balance = 0.0
        var paid = 0.0
        val rows = JSONArray()
        for (index in 0 until ledger.length()) {
            val entry = JSONObject(ledger.getJSONObject(index).toString())
            balance += entry.optDouble("debit", 0.0) - entry.optDouble("credit", 0.0)
            paid += entry.optDouble("credit", 0.0)
            rows.put(entry.put("balance", balance))
        }
        val open = (0 until installments.length()).map(installments::getJSONObject).filter { it.optDouble("pending") > 0 }
        val summary = JSONObject().put("paid", paid).put("pending", open.sumOf { it.optDouble("pending") })
            .put("overall_pending", balance)
        return JSONObject().put("summary", summary).put("next_due_date", open.minOfOrNull { it.getString("due_date") } ?: JSONObject.NULL)
            .put("installments", installments).put("ledger", rows)
    }

    private fun leave(student: JSONObject, body: JSONObject): JSONObject {
        val start = runCatching { LocalDate.parse(body.optString("start_date")) }.getOrNull()
        val end = runCatching { LocalDate.parse(body.optString("end_date")) }.getOrNull()
        if (start == null || end == null || end.isBefore(start)) throw RequestFailure(422, "The leave dates are not valid.")
        if (body.optString("reason").isBlank()) throw RequestFailure(422, "A reason is required.")
        val application = JSONObject().put("start_date", start.toString()).put("end_date", end.toString())
            .put("reason", body.getString("reason")).put("leave_type", body.optString("leave_type", "general"))
            .put("status", "pending").put("review_notes", JSONObject.NULL)
        student.getJSONArray("leave_requests").put(application)
        return application
    }

    // A changed password ends the token it was changed with.
    private fun password(token: String, student: JSONObject, body: JSONObject): JSONObject {
        if (body.optString("current_password") != student.getString("password")) {
            throw RequestFailure(422, "The current password is not right.")
        }
        val next = body.optString("password")
        if (next.length !in 12..128) throw RequestFailure(422, "The new password must have 12 to 128 characters.")
        if (next != body.optString("password_confirmation")) throw RequestFailure(422, "The new passwords do not match.")
        student.put("password", next)
        student.getJSONObject("profile").put("must_change_password", false)
        tokens.remove(token)
        return JSONObject().put("message", "Password changed.")
    }

    private fun notifications(student: JSONObject, query: String?): JSONObject {
        val all = student.getJSONArray("notifications")
        val items = (0 until all.length()).map(all::getJSONObject)
        val limit = query?.substringAfter("limit=", "")?.substringBefore("&")?.toIntOrNull() ?: items.size
        return JSONObject().put("unread_count", items.count { it.isNull("read_at") }).put("items", JSONArray(items.take(limit)))
    }

    // POST /push/notifications/{id}/read
    private fun read(student: JSONObject, path: String, method: String): JSONObject {
        val id = Regex("/push/notifications/(\\d+)/read").matchEntire(path)?.groupValues?.get(1)?.toLong()
        if (method != "POST" || id == null) throw RequestFailure(404, "No such route.")
        val all = student.getJSONArray("notifications")
        val item = (0 until all.length()).map(all::getJSONObject).firstOrNull { it.getLong("id") == id }
            ?: throw RequestFailure(404, "No such notification.")
        if (item.isNull("read_at")) item.put("read_at", LocalDateTime.now().withNano(0).toString())
        return item
    }
}
