package com.alrezo.erp.student

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

// Composables for the student screen sections: attendance, results, fees, diary, timetable and announcements.
@Composable private fun Attendance(model:StudentModel){Panel(model,model.attendanceRoute()){data,_->val s=data.optJSONObject("summary")?:JSONObject();Card{Text(if(model.attendanceRoute().contains("university"))"Lecture attendance" else "Daily attendance",style=MaterialTheme.typography.titleMedium);Text(if(s.optInt("total")==0)"No marked attendance" else "${s.value("percentage")}% attended",style=MaterialTheme.typography.headlineSmall,fontWeight=FontWeight.Bold);LinearProgressIndicator(progress={(s.optDouble("percentage")/100).toFloat().coerceIn(0f,1f)},modifier=Modifier.fillMaxWidth());Text("${s.optInt("present")} present · ${s.optInt("absent")} absent · ${s.optInt("leave")} leave");Text("Unmarked days are not counted absent.",style=MaterialTheme.typography.bodySmall)};data.optJSONArray("courses").rows().forEach{Card{Text(it.value("subject_name"),fontWeight=FontWeight.Bold);Text("${it.value("percentage")}% · ${it.value("total")} marked lectures")}};EmptyRows(data.optJSONArray("records"),"No attendance records issued yet."){Text("${it.value("attendance_date")} · ${it.value("status")}",fontWeight=FontWeight.SemiBold);Text(labelOf(it.value("subject_name",""),it.value("session",""),it.value("period_label",""),it.value("lecture_start_time","")))}}}
/**
 * Results, provisional marks and exam fines each load from their own route in a separate Panel, so
 * each one fills in or shows its own empty message on its own. Inside each fine ledger, every fine
 * row is drawn after a divider, so the ledger totals stay above its fines.
 */
@Composable private fun Results(model:StudentModel){Panel(model,Section.Results.route){data,_->EmptyRows(data.optJSONArray("items"),"No published exam result."){Text(it.value("exam_name"),fontWeight=FontWeight.Bold);Text("${it.value("total_obtained")}/${it.value("total_max")} · ${it.value("percentage")}% · Grade ${it.value("grade")}")}};Text("Provisional marks",style=MaterialTheme.typography.titleMedium);Panel(model,"/student/exams/provisional"){data,_->EmptyRows(data.optJSONArray("groups"),"No provisional marks published."){Text(it.value("exam_name"),fontWeight=FontWeight.Bold);Text("${it.value("subject_name")} · ${it.value("marks")}/${it.value("max_marks")}",fontWeight=FontWeight.SemiBold);Text("Provisional only · remaining ${it.value("remaining_marks")} marks")}};Text("Exam fines",style=MaterialTheme.typography.titleMedium);Panel(model,"/student/exam-fines"){data,_->EmptyRows(data.optJSONArray("ledgers"),"No exam fines."){Text(it.value("exam_name"),fontWeight=FontWeight.Bold);Text("Total ${it.value("total_amount")} · remaining ${it.value("remaining_amount")}");it.optJSONArray("fines").rows().forEach{fine->HorizontalDivider();Text("${fine.value("fine_date")} · ${fine.value("absent_subject_count")} subjects · ${fine.value("fine_amount")}")}}}}
@Composable private fun Fees(model:StudentModel){Panel(model,Section.Fees.route){data,_->EmptyRows(data.optJSONArray("allotments"),"No fee allotment."){Text("Total ₹${it.value("total_amount")}",fontWeight=FontWeight.Bold);Text("Baseline ₹${it.value("baseline_amount")} · Due ${it.value("due_date")}");Text("Paid ${it.value("total_paid")} · Remaining ${it.value("remaining_amount")}")}}}
/**
 * Turns item_type underscores into spaces and uppercases the result, so "home_work" shows as "HOME
 * WORK".
 */
@Composable private fun Diary(model:StudentModel){Panel(model,Section.Diary.route){data,_->EmptyRows(data.optJSONArray("items"),"No diary work assigned."){Text(it.value("item_type").replace("_"," ").uppercase(),fontWeight=FontWeight.SemiBold);Text(it.value("title"),fontWeight=FontWeight.Bold);Text("${it.value("subject_name")} · Due ${it.value("due_date")}");Text(it.value("details"))}}}
/**
 * Keeps only the first five characters of start_time, so "09:30:00" shows as "09:30". A value
 * shorter than five characters, or a missing one read as "", shows "—" instead.
 */
@Composable private fun Timetable(model:StudentModel){Panel(model,Section.Timetable.route){data,_->EmptyRows(data.optJSONArray("entries"),"No timetable entries assigned."){val time=it.value("start_time","").let{v->if(v.length>=5) v.take(5) else "—"};Card{Text(time,style=MaterialTheme.typography.labelMedium);Text(it.value("subject"),fontWeight=FontWeight.Bold,style=MaterialTheme.typography.headlineSmall);Text("${toTitle(it.value("day",""))} · ${it.value("period_label")} · ${it.value("lecture_start_time")}–${it.value("lecture_end_time")}");Text("Room ${it.value("room")}")}}}}
/**
 * published_at is shown exactly as the server sends it, with no date formatting.
 */
@Composable private fun Announcements(model:StudentModel){Panel(model,Section.Announcements.route){data,_->EmptyRows(data.optJSONArray("items"),"No published announcement."){Text(it.value("title"),fontWeight=FontWeight.Bold);Text(it.value("body"));Text(it.value("published_at"),style=MaterialTheme.typography.bodySmall)}}}
