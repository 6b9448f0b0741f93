package com.drarirel.app.ui.canvass

import androidx.compose.foundation.lazy.LazyListState

/**
 * Jumps the list to its first item without animation; must run inside a coroutine.
 */
suspend fun scrollListToStart(listState: LazyListState) {
    listState.scrollToItem(0)
}
