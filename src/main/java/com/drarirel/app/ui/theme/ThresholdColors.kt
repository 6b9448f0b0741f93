/*
 * Holds the app's fixed palette as a singleton of Compose Color constants. Many entries are
 * aliases of earlier ones, so roles such as success, brand or accent share a single source value.
 * The literals are in 0xAARRGGBB form, with alpha first. partyColor maps free-text party
 * affiliations onto the party colors.
 */
package com.drarirel.app.ui.theme

import androidx.compose.ui.graphics.Color
import java.util.Locale

object ThresholdColors {
    val vcPurple = Color(0xFF2563EB)
    val vcPurpleLight = Color(0xFF3B82F6)
    val vcPurpleDark = Color(0xFF1E3A8A)
    val vcTeal = Color(0xFF14B8A6)
    val vcCoral = Color(0xFFF87171)
    val vcGold = Color(0xFFF59E0B)
    val vcAmber = Color(0xFFD97706)
    val vcSlate = Color(0xFFCBD5E1)
    val vcGray = Color(0xFF374151)
    val vcBg = Color(0xFF0A0E1A)
    val vcBgCard = Color(0xFF111827)

    val canvassMapBase = Color(0xFF07111F)
    val canvassSurface = Color(0xFFF7F8FA)
    val canvassPaper = Color.White
    val canvassInk = Color(0xFF142033)
    val canvassMutedInk = Color(0xFF5E6B7D)
    val canvassLine = Color(0xFFD9DFE8)
    /**
     * An alpha of 0xDD is 221/255, about 87% opacity, so the map shows faintly through the control
     * pills.
     */
    val canvassControlSurface = Color(0xDD0F1A2B)
    val canvassControlInk = Color(0xFFF5F7FB)
    /**
     * Object properties initialize in declaration order, so an alias must be declared after the
     * value it copies.
     */
    val canvassBlue = vcPurple
    val canvassGreen = Color(0xFF179C74)
    val canvassRed = Color(0xFFD94C4C)
    val canvassOrange = Color(0xFFF0A534)
    val canvassNoContact = Color(0xFF6C7A8D)

    val vcSuccess = vcTeal
    val vcWarning = vcGold
    val vcDanger = vcCoral
    val partyDem = Color(0xFF007AFF)
    val partyRep = Color(0xFFFF3B30)
    val partyInd = Color(0xFF7C3AED)
    val partyLib = Color(0xFFFF9500)
    val partyGrn = Color(0xFF34C759)
    val statusUnvisited = Color(0xFF6B7280)
    val statusSupporter = Color(0xFF10B981)
    val statusNotSupporter = Color(0xFFEF4444)
    val statusUndecided = Color(0xFFF59E0B)
    val statusOther = Color(0xFF3B82F6)

    // Text and accent on the dark page background.
    val vcTextPrimary = Color(0xFFF1F5F9)
    val accentPrimary = vcPurpleLight

    // Canvass chrome: the dark pills over the map, and the light pill set of the sheet.
    val canvassBrand = canvassBlue
    val canvassTextPrimary = canvassControlInk
    val canvassStatusUndo = canvassOrange
    val canvassAccentInk = Color(0xFF93C5FD)
    val canvassText = canvassInk
    val canvassSubdued = canvassMutedInk
    val canvassAccent = canvassBlue
    val facetSupport = canvassGreen

    /**
     * The input is trimmed and uppercased with Locale.US, so " dem " becomes "DEM" and gives
     * partyDem. Under a Turkish locale, "i" would not map to "I". Empty or unknown values fall
     * back to vcSlate.
     */
    fun partyColor(affiliation: String): Color = when (affiliation.trim().uppercase(Locale.US)) {
        "D", "DEM", "DEMOCRATIC", "DEMOCRAT" -> partyDem
        "R", "REP", "REPUBLICAN" -> partyRep
        "I", "IND", "INDEPENDENT" -> partyInd
        "L", "LIB", "LIBERTARIAN" -> partyLib
        "G", "GRN", "GREEN" -> partyGrn
        else -> vcSlate
    }
}
