package com.drarirel.app.models

import com.drarirel.app.util.NearbyOutreachRecord
import com.drarirel.app.util.titleCased
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A voter record limited to an explicit whitelist of 23 fields.
 *
 * Keep this as a deliberate whitelist: add a field here explicitly rather
 * than filtering a fuller record at write time.
 */
@Serializable
data class SafeVoterRecord(
    val nearbyId: String? = null,

    @SerialName("first_name") val firstName: String = "",
    @SerialName("last_name")  val lastName: String  = "",
    // May be null when the source has no birth year.
    @SerialName("birth_year") val birthYear: String? = null,
    val gender: String = "",
    @SerialName("residential_address") val residentialAddress: String = "",
    val city: String = "",
    val state: String = "",
    val zip: String = "",
    @SerialName("party_affiliation")  val partyAffiliation: String  = "",
    @SerialName("registration_date")  val registrationDate: String  = "",
    @SerialName("voter_status")       val voterStatus: String       = "",

    // Vote-history codes per election (G = general, P = primary).
    @SerialName("VH2024G") val vh2024G: String = "",
    @SerialName("VH2022G") val vh2022G: String = "",
    @SerialName("VH2020G") val vh2020G: String = "",
    @SerialName("VH2024P") val vh2024P: String = "",
    @SerialName("VH2022P") val vh2022P: String = "",
    @SerialName("VH2020P") val vh2020P: String = "",

    val lat: Double? = null,
    val lng: Double? = null,

    val phone: String? = null,
    val isTarget: Boolean? = null,

    val nearbyOutreach: NearbyOutreachRecord? = null
) {
    // De-dup key built from name, address and zip.
    val id: String
        get() = "$firstName-$lastName-$residentialAddress-$zip"

    /**
     * The input joins the raw names with one space, so a record with both names empty passes a
     * single space to titleCased rather than an empty string.
     */
    val fullName: String
        get() = titleCased("$firstName $lastName")

    /**
     * Display only. The id key uses the raw residentialAddress, so two records whose addresses
     * differ only in casing get distinct ids even when they display the same.
     */
    val displayAddress: String
        get() = titleCased(residentialAddress)

    /**
     * Display only, with the raw city left unchanged; city is not part of the id key.
     */
    val displayCity: String
        get() = titleCased(city)

    /**
     * Membership is exact String equality, so a lowercase code, padded code, empty string or any
     * unlisted code counts as not voted in voteHistory.
     */
    companion object {
        // Vote-history codes that count as having voted.
        private val VOTED_CODES = setOf("Y", "A", "E", "V", "M")
    }

    /**
     * Returns (label, voted) pairs for the six tracked elections,
     * general and primary for 2024, 2022 and 2020.
     */
    val voteHistory: List<Pair<String, Boolean>>
        get() = listOf(
            "2024 General" to (vh2024G in VOTED_CODES),
            "2024 Primary" to (vh2024P in VOTED_CODES),
            "2022 General" to (vh2022G in VOTED_CODES),
            "2022 Primary" to (vh2022P in VOTED_CODES),
            "2020 General" to (vh2020G in VOTED_CODES),
            "2020 Primary" to (vh2020P in VOTED_CODES)
        )
}
