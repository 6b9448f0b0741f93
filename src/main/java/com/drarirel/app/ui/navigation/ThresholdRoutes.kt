/*
 * Holds the navigation route strings; routes under main/ and auth/ share their prefix with MAIN
 * and AUTH.
 */
package com.drarirel.app.ui.navigation

object ThresholdRoutes {
    const val MAIN = "main"
    const val AUTH = "auth"
    const val HOME = "main/home"
    const val PEOPLE = "main/people"
    const val COACH = "main/coach"
    const val MESSAGES = "main/messages"
    const val SMART_TURF_EVENTS = "smart_turf/events"
    /**
     * {eventId} is a path placeholder that must be filled with a concrete id before navigating.
     */
    const val SMART_TURF_WALK = "smart_turf/walk/{eventId}"
    const val PHONE_BOOK_PICKER = "phone_book_picker"
    const val SPLASH = "splash"
    const val SIGN_IN = "auth/sign_in"
    const val FORGOT_PASSWORD = "auth/forgot_password"
    const val VERIFY_CODE = "auth/verify_code"
    const val CANVASS = "canvass"
}
