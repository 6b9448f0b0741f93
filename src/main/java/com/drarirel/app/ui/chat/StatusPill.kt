package com.drarirel.app.ui.chat

/** The pill the coach's status row and tool chips draw: the model's status pill. */
typealias StatusPill = com.drarirel.app.models.AiCoachStatusPill
