/*
 * Part of the stand-in backend (see StubBackend.kt): scanned paper sheets and the admin endpoints
 * that save them. The real backend reads a photographed sheet with an AI model, which can't be had
 * here; Debian's OCR engine (tesseract-ocr) reads the text instead, and each line becomes a row:
 * the name first, then the phone, e-mail, address, ZIP or date the line has, and the answers to
 * the survey questions whose options it names.
 */
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

class ScanDomain(private val backend: StubBackend) {

    class SignInSheet(val id: String, val campaignId: String, val eventTitle: String, val eventDate: String?, val entries: List<JsonObject>)

    class Petition(val id: String, val campaignId: String, val petitionerName: String?, val signatures: List<JsonObject>) {
        /** Line number → the matched voter's id, once matched. */
        val matches = mutableMapOf<Int, String>()
    }

    val signInSheets = mutableListOf<SignInSheet>()
    val petitions = mutableListOf<Petition>()

    fun reset() {
        signInSheets.clear(); petitions.clear()
    }

    private val phone = Regex("""\(?\d{3}\)?[\s.-]?\d{3}[\s.-]?\d{4}""")
    private val email = Regex("""[\w.+-]+@[\w-]+\.[\w.]+""")
    private val date = Regex("""\d{1,2}/\d{1,2}/\d{2,4}|\d{4}-\d{2}-\d{2}""")
    private val address = Regex("""\b\d{1,5}(\s+[A-Za-z]+)+?\s+(St|Ave|Rd|Blvd|Way|Ln|Dr|Pl|Ct)\b\.?""")
    private val zip = Regex("""\b\d{5}\b""")

    /** One line of a sheet as a row: what each pattern finds, and the words before them as the name. */
    private fun row(line: String, questions: List<JsonObject>): JsonObject? {
        var rest = line
        fun take(pattern: Regex) = pattern.find(rest)?.value?.also { rest = rest.replace(it, " ") }?.trim()
        val foundEmail = take(email)
        val foundPhone = take(phone)?.filter(Char::isDigit)
        val foundDate = take(date)
        val foundAddress = take(address)
        val foundZip = take(zip)
        val lower = " ${line.lowercase()} "
        val answers = questions.mapNotNull { q ->
            q.strList("options").firstOrNull { " ${it.lowercase()} " in lower }?.let { q.str("id")!! to it }
        }.toMap()
        // The answers' words are no part of the name.
        answers.values.forEach { rest = rest.replace(Regex("(?<=\\s|^)${Regex.escape(it)}(?=\\s|$)", RegexOption.IGNORE_CASE), " ") }
        val name = rest.substringBefore(',').trim().split(Regex("\\s+")).takeWhile { w -> w.all { it.isLetter() || it in "'-." } && w.isNotEmpty() }
        if (name.isEmpty()) return null
        val city = rest.substringAfter(',', "").trim().split(Regex("\\s+")).filter { it.all(Char::isLetter) && it.isNotEmpty() }
            .joinToString(" ").takeIf { it.isNotEmpty() }
        return obj(
            "firstName" to name.first(), "lastName" to name.drop(1).joinToString(" "), "phone" to foundPhone, "email" to foundEmail,
            "address" to foundAddress, "city" to city, "zip" to foundZip, "date" to foundDate,
            "surveyResponses" to answers.takeIf { it.isNotEmpty() },
        )
    }

    private fun Call.requireAdmin(): StubBackend.Campaign {
        val user = with(backend) { user() }
        val campaign = with(backend) { campaign() }
        val role = backend.memberships.first { it.userId == user.id && it.campaignId == campaign.id }.role
        if (!user.isPlatformAdmin && role !in setOf("campaign_admin", "org_owner", "platform_admin")) {
            throw HttpError(403, "Only campaign admins can do that")
        }
        return campaign
    }

    fun register() = with(backend) {
        post("/api/ai/scan-sheet") { c ->
            c.user()
            val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(c.requireString("image"))))
                ?: throw HttpError(400, "The image could not be read")
            val questions = (c.body["surveyQuestions"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
            val lines = tesseract(image).lines().map { it.trim() }.filter { it.isNotEmpty() }
            val header = lines.firstOrNull { it.startsWith("Event:") || it.startsWith("Petitioner:") }
            val rows = (lines - listOfNotNull(header)).mapNotNull { row(it, questions) }
            when (c.requireString("mode")) {
                "signin" -> obj(
                    "eventTitle" to header?.takeIf { it.startsWith("Event:") }?.removePrefix("Event:")?.replace(date, "")?.trim(),
                    "eventDate" to header?.let { date.find(it)?.value },
                    "entries" to rows,
                )
                "petition" -> obj(
                    "petitionerName" to header?.takeIf { it.startsWith("Petitioner:") }?.removePrefix("Petitioner:")?.trim(),
                    "signatures" to rows.mapIndexed { i, r ->
                        JsonObject(r.filterKeys { it in setOf("firstName", "lastName", "address", "city", "zip") } + obj("lineNumber" to i + 1, "dateSigned" to r.str("date")))
                    },
                )
                else -> obj("contacts" to rows)
            }
        }
        get("/api/admin/volunteers") { c ->
            val campaign = c.requireAdmin()
            obj("volunteers" to memberships.filter { it.campaignId == campaign.id }.map { m ->
                val user = userById(m.userId)
                obj("userId" to user.id, "name" to user.name, "email" to user.email)
            })
        }
        post("/api/admin/contacts") { c ->
            val campaign = c.requireAdmin()
            val target = c.requireString("targetUserId")
            if (memberships.none { it.userId == target && it.campaignId == campaign.id }) throw HttpError(404, "No such volunteer on this campaign")
            val added = c.body.getValue("contacts").jsonArray.map { it.jsonObject }.map { p ->
                PeopleDomain.Contact(
                    newId("ct"), target, campaign.id, p.str("firstName").orEmpty(), p.str("lastName").orEmpty(), p.str("phone"),
                    p.str("address"), p.str("city"), p.str("zip"), null, null, null, "who-did-we-miss",
                    c.string("entryMethod"), System.currentTimeMillis() / 1000,
                ).also { it.surveyResponses = p.strMap("surveyResponses") }
            }
            people.contacts += added
            obj("success" to true, "createdCount" to added.size)
        }
        post("/api/admin/sign-in-sheets") { c ->
            val campaign = c.requireAdmin()
            val entries = c.body.getValue("entries").jsonArray.map { it.jsonObject }
            val sheet = SignInSheet(newId("sis"), campaign.id, c.requireString("eventTitle"), c.string("eventDate"), entries)
            signInSheets += sheet
            obj("success" to true, "sheetId" to sheet.id, "entryCount" to entries.size)
        }
        post("/api/admin/petitions") { c ->
            val campaign = c.requireAdmin()
            val signatures = c.body.getValue("signatures").jsonArray.map { it.jsonObject }
            val petition = Petition(newId("pet"), campaign.id, c.string("petitionerName"), signatures)
            petitions += petition
            obj("success" to true, "sheetId" to petition.id, "signatureCount" to signatures.size)
        }
        post("/api/admin/petitions/{id}/match") { c ->
            val campaign = c.requireAdmin()
            val petition = petitions.firstOrNull { it.id == c.pathParams[0] && it.campaignId == campaign.id } ?: throw HttpError(404, "Unknown petition")
            petition.signatures.forEachIndexed { i, s ->
                val candidates = people.candidatesFor(s, campaign.state ?: "PA")
                if (people.statusOf(candidates) == "confirmed") petition.matches[s.int("lineNumber") ?: (i + 1)] = candidates.first().voterId
            }
            obj("success" to true, "matched" to petition.matches.size, "total" to petition.signatures.size)
        }
    }
}
