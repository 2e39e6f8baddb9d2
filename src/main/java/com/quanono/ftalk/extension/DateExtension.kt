/*
 * Formats millisecond timestamps as pt-BR dates, with or without hour and minute; a null timestamp
 * gives null rather than text.
 */
package com.quanono.ftalk.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val locale = Locale("pt", "BR")

fun Long.formateTimestampForDate(): String = SimpleDateFormat("dd/MM/yyyy", locale).format(Date(this))

fun formateTimestampForDate(timestamp: Long?): String? = timestamp?.formateTimestampForDate()

fun Long.formateTimestampForDateHour(): String = SimpleDateFormat("dd/MM/yyyy HH:mm", locale).format(Date(this))
