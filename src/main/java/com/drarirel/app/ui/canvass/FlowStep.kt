/*
 * Lists the four steps a canvass flow can be in.
 */
package com.drarirel.app.ui.canvass

enum class FlowStep { BUTTONS, OTHER_MENU, QUESTION, NOTES }
