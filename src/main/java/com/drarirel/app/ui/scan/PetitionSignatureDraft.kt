package com.drarirel.app.ui.scan

// Editable copy of a scanned signature; all fields except id can be changed.
data class PetitionSignatureDraft(
    val id: String,
    var lineNumber: Int? = null,
    var firstName: String,
    var lastName: String,
    var address: String? = null,
    var city: String? = null,
    var zip: String? = null,
    var dateSigned: String? = null,
    var included: Boolean = true
)
