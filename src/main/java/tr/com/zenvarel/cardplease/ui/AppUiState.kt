/*
 * Bundles the app's account, card, sharing, exchange-request and contact data with loading flags
 * and user-facing text into one immutable Kotlin data class. Because it is a data class, a changed
 * state is made with copy(), naming only the fields that change. Two instances are equal when
 * every field matches.
 */
package tr.com.zenvarel.cardplease.ui

import tr.com.zenvarel.cardplease.data.model.CardDto
import tr.com.zenvarel.cardplease.data.model.CardGrantItem
import tr.com.zenvarel.cardplease.data.model.ConfigResponse
import tr.com.zenvarel.cardplease.data.model.ContactDetailResponse
import tr.com.zenvarel.cardplease.data.model.ContactSummary
import tr.com.zenvarel.cardplease.data.model.ExchangeRequestDto
import tr.com.zenvarel.cardplease.data.model.NearbyBroadcastItem
import tr.com.zenvarel.cardplease.data.model.ShareSessionDto
import tr.com.zenvarel.cardplease.data.model.ShareSessionStatsResponse
import tr.com.zenvarel.cardplease.data.model.UserProfile

/**
 * Every field has a default, so AppUiState() is a valid starting state: isInitializing is true,
 * the user is not signed in, all lists are empty, and the nullable values such as user, message
 * and error are null.
 */
data class AppUiState(
    val isInitializing: Boolean = true,
    val isBusy: Boolean = false,
    val isRefreshing: Boolean = false,
    val isSignedIn: Boolean = false,
    val needsProfileSetup: Boolean = false,
    val defaultCardPhotoUrl: String? = null,
    val config: ConfigResponse = ConfigResponse(),
    val user: UserProfile? = null,
    val languageOverride: String = "",
    val phoneSyncEnabled: Boolean = false,
    val cards: List<CardDto> = emptyList(),
    val sessions: List<ShareSessionDto> = emptyList(),
    val activeSessionStats: ShareSessionStatsResponse? = null,
    val nearbyLocationBroadcasts: List<NearbyBroadcastItem> = emptyList(),
    val incomingRequests: List<ExchangeRequestDto> = emptyList(),
    val outgoingRequests: List<ExchangeRequestDto> = emptyList(),
    val contacts: List<ContactSummary> = emptyList(),
    val selectedContactEvent: String? = null,
    val activeContactDetail: ContactDetailResponse? = null,
    val activeCardGrants: List<CardGrantItem> = emptyList(),
    val pendingPreview: PendingPreviewState? = null,
    val emailOtpSentTo: String? = null,
    val message: String? = null,
    val error: String? = null,
)
