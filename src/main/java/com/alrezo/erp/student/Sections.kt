/*
 * Renders each part of the student screen by handing the StudentModel, a route and a row renderer
 * to Panel, which supplies the loaded JSON. Attendance builds its own renderer: the heading
 * switches to lecture wording when the route contains "university", a zero total shows "No marked
 * attendance" instead of a percentage, and the bar scales the percentage by 100 and clamps it, so
 * 85 fills 0.85 and 120 fills 1.0. Course rows follow, then records through EmptyRows with its
 * empty message. Results stacks three Panels, and the remaining sections pair their Section route
 * with a SharedComposables renderer.
 */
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
@Composable fun Attendance(model:StudentModel){Panel(model,model.attendanceRoute()){data,_->val s=data.optJSONObject("summary")?:JSONObject();Card{Text(if(model.attendanceRoute().contains("university"))"Lecture attendance" else "Daily attendance",style=MaterialTheme.typography.titleMedium);Text(if(s.optInt("total")==0)"No marked attendance" else "${s.value("percentage")}% attended",style=MaterialTheme.typography.headlineSmall,fontWeight=FontWeight.Bold);LinearProgressIndicator(progress={(s.optDouble("percentage")/100).toFloat().coerceIn(0f,1f)},modifier=Modifier.fillMaxWidth());Text("${s.optInt("present")} present · ${s.optInt("absent")} absent · ${s.optInt("leave")} leave");Text("Unmarked days are not counted absent.",style=MaterialTheme.typography.bodySmall)};data.optJSONArray("courses").rows().forEach{Card{Text(it.value("subject_name"),fontWeight=FontWeight.Bold);Text("${it.value("percentage")}% · ${it.value("total")} marked lectures")}};EmptyRows(data.optJSONArray("records"),"No attendance records issued yet.",SharedComposables.attendanceCard)}}
/**
 * Results, provisional marks and exam fines each load from their own route in a separate Panel, so
 * each one fills in or shows its own empty message on its own.
 */
@Composable fun Results(model:StudentModel){Panel(model,Section.Results.route,SharedComposables.reportsSection);Text("Provisional marks",style=MaterialTheme.typography.titleMedium);Panel(model,"/student/exams/provisional",SharedComposables.provisionalMarksSection);Text("Exam fines",style=MaterialTheme.typography.titleMedium);Panel(model,"/student/exam-fines",SharedComposables.examFinesSection)}
/**
 * Fees has no layout of its own: the fees route and the shared fees renderer decide what appears.
 */
@Composable fun Fees(model:StudentModel){Panel(model,Section.Fees.route,SharedComposables.feesSection)}
/**
 * Diary follows the same pattern, so changing its look means editing
 * SharedComposables.diarySection.
 */
@Composable fun Diary(model:StudentModel){Panel(model,Section.Diary.route,SharedComposables.diarySection)}
/**
 * Timetable rows come only from the timetable route through the shared timetable renderer.
 */
@Composable fun Timetable(model:StudentModel){Panel(model,Section.Timetable.route,SharedComposables.timetableSection)}
/**
 * Announcements use the same single-Panel form.
 */
@Composable fun Announcements(model:StudentModel){Panel(model,Section.Announcements.route,SharedComposables.announcementsSection)}
