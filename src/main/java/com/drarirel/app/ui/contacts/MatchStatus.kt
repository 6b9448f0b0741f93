/*
 * Three states of a voter match; a default MatchResult is UNMATCHED.
 */
package com.drarirel.app.ui.contacts

enum class MatchStatus { CONFIRMED, AMBIGUOUS, UNMATCHED }
