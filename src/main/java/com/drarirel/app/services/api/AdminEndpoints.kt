/*
 * Builds request descriptors for admin calls: volunteers uses the default GET, and each create
 * function wraps its body in a POST to a fixed path.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod

object AdminEndpoints {
    val volunteers = ApiEndpoint("/api/admin/volunteers")
    fun createContacts(body: AdminCreateContactsBody) = ApiEndpoint("/api/admin/contacts", HttpMethod.Post, body)
    fun createSignInSheet(body: CreateSignInSheetBody) = ApiEndpoint("/api/admin/sign-in-sheets", HttpMethod.Post, body)
    fun createPetition(body: CreatePetitionBody) = ApiEndpoint("/api/admin/petitions", HttpMethod.Post, body)
    /**
     * POST without a body, because the sheet id travels in the path itself.
     */
    fun matchPetition(sheetId: String) = ApiEndpoint("/api/admin/petitions/$sheetId/match", HttpMethod.Post)
}
