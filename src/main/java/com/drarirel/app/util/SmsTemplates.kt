package com.drarirel.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.drarirel.app.models.VoterSegment

/**
 * SMS template utility for generating pre-filled SMS messages.
 */
object SmsTemplates {

    /**
     * Generates an SMS URI for a given contact.
     * Returns null if the URI cannot be parsed.
     */
    fun generateSmsUri(phone: String, message: String): Uri? {
        val sanitizedPhone = phone.replace(Regex("[^0-9+]"), "")
        val encodedMessage = Uri.encode(message)
        return try {
            Uri.parse("sms:$sanitizedPhone?body=$encodedMessage")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns a pre-filled SMS template based on voter segment.
     * Uses custom template if provided (not null/empty), otherwise falls back to default.
     *
     * @param segment The voter segment (null = default template)
     * @param electionDate Election date text, or null for generic date
     * @param customTemplate Optional custom template override
     */
    fun getTemplate(segment: VoterSegment?, electionDate: String?, customTemplate: String? = null): String {
        // Use custom template if provided and non-empty
        if (!customTemplate.isNullOrEmpty()) {
            return customTemplate
        }
        
        // Fall back to default template logic
        val dateStr = electionDate ?: "Election Day"

        return when (segment) {
            VoterSegment.RARELY_VOTER -> {
                "Hey {name}! It's {volunteer}. Quick question - are you planning to vote this November? I can help with any info you need. Let me know!"
            }
            VoterSegment.SOMETIMES_VOTER -> {
                "Hi {name}, it's {volunteer}! Just checking in about the upcoming election on $dateStr. Have you thought about your plan to vote? Would love to chat!"
            }
            VoterSegment.SUPER_VOTER -> {
                "Hey {name}! {volunteer} here. Thanks for being such a consistent voter! I'm helping get more people engaged this election - know anyone who might need a nudge?"
            }
            null -> {
                // No segment
                "Hi {name}! It's {volunteer}. I'm reaching out to friends and neighbors about the upcoming election. Are you registered to vote? Happy to help if you need info!"
            }
        }
    }

    /**
     * Fills in the template with actual names.
     */
    fun fillTemplate(template: String, contactName: String, volunteerName: String): String {
        return template
            .replace("{name}", contactName)
            .replace("{volunteer}", volunteerName)
    }

    /** Opens the device dialer with the supplied phone number prefilled. */
    fun openCall(context: Context, phone: String) {
        val sanitizedPhone = phone.replace(Regex("[^0-9+]"), "")
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$sanitizedPhone")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Opens SMS intent for a contact.
     */
    fun openSms(
        context: Context, 
        phone: String, 
        contactFirstName: String, 
        volunteerName: String,
        segment: VoterSegment?, 
        electionDate: String?,
        customTemplate: String? = null
    ) {
        val template = getTemplate(segment, electionDate, customTemplate)
        val message = fillTemplate(template, contactFirstName, volunteerName)
        val uri = generateSmsUri(phone, message) ?: return
        val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
