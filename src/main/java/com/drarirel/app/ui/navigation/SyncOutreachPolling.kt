/*
 * Starts outreach polling while the nearby view model holds any voters and stops it once the list
 * is empty.
 */
package com.drarirel.app.ui.navigation

import com.drarirel.app.viewmodels.NearbyViewModel

internal suspend fun syncOutreachPolling(nearbyVM: NearbyViewModel) {
    if (nearbyVM.voters.isNotEmpty()) nearbyVM.startOutreachPolling() else nearbyVM.stopOutreachPolling()
}
