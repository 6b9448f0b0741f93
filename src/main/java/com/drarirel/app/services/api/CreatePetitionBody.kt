/*
 * Serializable request payload with a required signature list; an omitted petitioner name or image
 * becomes null.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatePetitionBody(
    val petitionerName: String? = null,
    val signatures: List<PetitionSignatureInput>,
    val image: String? = null,
)
