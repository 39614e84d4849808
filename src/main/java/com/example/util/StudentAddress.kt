/*
 * Holds the four parts of a student's postal address, each of which may be null.
 */
package com.example.util

data class StudentAddress(val addressLine: String?, val city: String?, val state: String?, val pin: String?)
