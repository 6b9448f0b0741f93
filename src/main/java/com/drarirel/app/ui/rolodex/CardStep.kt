package com.drarirel.app.ui.rolodex

/**
 * Two card stages, PREP and LOG, declared in that order, so ordinal comparisons treat PREP as
 * before LOG.
 */
enum class CardStep { PREP, LOG }
