/*
 * Exception that carries a numeric status with its message, so handlers can branch on the status.
 */
package com.alrezo.erp.student

class RequestFailure(val status: Int, message: String) : Exception(message)
