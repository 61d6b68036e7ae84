/*
 * Lists the student app's screens, pairing each display title with the request path that screen
 * uses.
 */
package com.alrezo.erp.student

enum class Section(val title: String, val route: String) {
    /**
     * Dashboard and Profile both have an empty route, so code that uses route must handle them
     * separately.
     */
    Dashboard("Dashboard", ""),
    Attendance("Attendance", "/student/attendance"),
    Results("Results", "/student/exams"),
    Fees("Fees & ledger", "/student/fees"),
    Diary("Daily diary", "/student/daily-diary"),
    Timetable("Timetable", "/student/timetable"),
    Announcements("Announcements", "/student/announcements"),
    Leave("Leave applications", "/student/leave-requests"),
    /**
     * This route alone includes a query string, which asks for at most 100 notifications.
     */
    Notifications("Notifications", "/push/notifications?limit=100"),
    Profile("Profile", "")
}
