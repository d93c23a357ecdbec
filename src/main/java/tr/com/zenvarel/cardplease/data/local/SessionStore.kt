/*
 * Keeps the signed-in session, user flags, a cached config response with its ETag, and a map from
 * grant id to raw contact id in one Preferences DataStore. Reads start from the DataStore's data
 * flow: sessionFlow turns each emission into a StoredSession with defaults, and getSession takes
 * the current one. Each setter runs its own edit transaction. The config and the contact map are
 * stored as JSON strings through one shared Json instance.
 */
package tr.com.zenvarel.cardplease.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tr.com.zenvarel.cardplease.data.model.ConfigResponse

/** One preferences file per process, shared by every SessionStore. */
val Context.cardPleaseDataStore: DataStore<Preferences> by preferencesDataStore(name = "cardplease")

/**
 * A snapshot of the stored session; absent values read as "" or false.
 */
data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val languageOverride: String,
    val phoneSyncEnabled: Boolean,
    val pendingDeepLinkCode: String,
    val installReferrerChecked: Boolean,
    val needsProfileSetup: Boolean,
    val onboardingPhotoUrl: String,
) {
    /** Signed in while an access token is stored. */
    val isSignedIn: Boolean get() = accessToken.isNotBlank()
}

/**
 * Every instance reads and writes the same cardPleaseDataStore through the given context, so two
 * stores see each other's writes.
 */
class SessionStore(private val context: Context) {

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode into ConfigResponse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Emits again after every DataStore change. Missing keys map to "" or false, so an absent
     * access token reads as signed out.
     */
    val sessionFlow: Flow<StoredSession> = context.cardPleaseDataStore.data.map { p ->
        StoredSession(
            accessToken = p[Keys.ACCESS_TOKEN].orEmpty(),
            refreshToken = p[Keys.REFRESH_TOKEN].orEmpty(),
            languageOverride = p[Keys.LANGUAGE_OVERRIDE].orEmpty(),
            phoneSyncEnabled = p[Keys.PHONE_SYNC_ENABLED] ?: false,
            pendingDeepLinkCode = p[Keys.PENDING_DEEP_LINK_CODE].orEmpty(),
            installReferrerChecked = p[Keys.INSTALL_REFERRER_CHECKED] ?: false,
            needsProfileSetup = p[Keys.NEEDS_PROFILE_SETUP] ?: false,
            onboardingPhotoUrl = p[Keys.ONBOARDING_PHOTO_URL].orEmpty(),
        )
    }

    /**
     * Suspends until the flow yields the current snapshot, then stops collecting.
     */
    suspend fun getSession(): StoredSession = sessionFlow.first()

    suspend fun saveTokens(accessToken: String, refreshToken: String) {
        context.cardPleaseDataStore.edit { prefs ->
            prefs[Keys.ACCESS_TOKEN] = accessToken
            prefs[Keys.REFRESH_TOKEN] = refreshToken
        }
    }

    /**
     * Removes only the tokens and the per-account flags. The language override, pending deep-link
     * code, install-referrer flag, cached config and contact map all stay stored.
     */
    suspend fun clearSession() {
        context.cardPleaseDataStore.edit { prefs ->
            prefs.remove(Keys.ACCESS_TOKEN)
            prefs.remove(Keys.REFRESH_TOKEN)
            prefs.remove(Keys.PHONE_SYNC_ENABLED)
            prefs.remove(Keys.NEEDS_PROFILE_SETUP)
            prefs.remove(Keys.ONBOARDING_PHOTO_URL)
        }
    }

    suspend fun setNeedsProfileSetup(required: Boolean) {
        context.cardPleaseDataStore.edit { prefs ->
            prefs[Keys.NEEDS_PROFILE_SETUP] = required
        }
    }

    suspend fun setOnboardingPhotoUrl(photoUrl: String) {
        context.cardPleaseDataStore.edit { prefs ->
            if (photoUrl.isBlank()) {
                prefs.remove(Keys.ONBOARDING_PHOTO_URL)
            } else {
                prefs[Keys.ONBOARDING_PHOTO_URL] = photoUrl
            }
        }
    }

    /**
     * Returns the config and its ETag as a pair. The config is null when nothing is cached or the
     * stored JSON fails to decode, and the ETag can still be non-null in that case.
     */
    suspend fun getCachedConfig(): Pair<ConfigResponse?, String?> {
        val prefs = context.cardPleaseDataStore.data.first()
        val raw = prefs[Keys.CONFIG_JSON]
        val etag = prefs[Keys.CONFIG_ETAG]
        val config = raw?.let {
            runCatching { json.decodeFromString<ConfigResponse>(it) }.getOrNull()
        }
        return config to etag
    }

    suspend fun saveCachedConfig(config: ConfigResponse, etag: String?) {
        context.cardPleaseDataStore.edit { prefs ->
            prefs[Keys.CONFIG_JSON] = json.encodeToString(config)
            // A null etag leaves any earlier ETag stored, so the new config can end up paired with
            // an older ETag.
            if (etag != null) prefs[Keys.CONFIG_ETAG] = etag
        }
    }

    suspend fun setLanguageOverride(lang: String) {
        context.cardPleaseDataStore.edit { prefs ->
            prefs[Keys.LANGUAGE_OVERRIDE] = lang
        }
    }

    suspend fun setPhoneSyncEnabled(enabled: Boolean) {
        context.cardPleaseDataStore.edit { prefs ->
            prefs[Keys.PHONE_SYNC_ENABLED] = enabled
        }
    }

    suspend fun setPendingDeepLinkCode(code: String) {
        context.cardPleaseDataStore.edit { prefs ->
            if (code.isBlank()) {
                prefs.remove(Keys.PENDING_DEEP_LINK_CODE)
            } else {
                prefs[Keys.PENDING_DEEP_LINK_CODE] = code
            }
        }
    }

    /**
     * Only ever writes true. Nothing in this class resets the flag, including clearSession.
     */
    suspend fun markInstallReferrerChecked() {
        context.cardPleaseDataStore.edit { prefs ->
            prefs[Keys.INSTALL_REFERRER_CHECKED] = true
        }
    }

    suspend fun getSyncedRawContactId(grantId: String): Long? {
        return getSyncedRawContactMap()[grantId]
    }

    /**
     * The map is read outside the edit block, changed in memory and written back whole. A null id
     * removes the entry. For example, stored {"g1":5} with ("g2", 9) writes {"g1":5,"g2":9}, and a
     * later ("g1", null) writes {"g2":9}.
     */
    suspend fun setSyncedRawContactId(grantId: String, rawContactId: Long?) {
        val map = getSyncedRawContactMap().toMutableMap()
        if (rawContactId == null) {
            map.remove(grantId)
        } else {
            map[grantId] = rawContactId
        }

        context.cardPleaseDataStore.edit { prefs ->
            prefs[Keys.SYNCED_RAW_CONTACT_MAP] = json.encodeToString(map)
        }
    }

    /**
     * A missing key and JSON that fails to decode both give an empty map, so lookups then return
     * null.
     */
    private suspend fun getSyncedRawContactMap(): Map<String, Long> {
        val prefs = context.cardPleaseDataStore.data.first()
        val raw = prefs[Keys.SYNCED_RAW_CONTACT_MAP] ?: return emptyMap()
        return runCatching { json.decodeFromString<Map<String, Long>>(raw) }.getOrDefault(emptyMap())
    }

    /**
     * The string names are the stored key identifiers. Renaming one makes the value saved under
     * the old name unreadable.
     */
    private object Keys {
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val CONFIG_JSON = stringPreferencesKey("config_json")
        val CONFIG_ETAG = stringPreferencesKey("config_etag")
        val LANGUAGE_OVERRIDE = stringPreferencesKey("language_override")
        val PHONE_SYNC_ENABLED = booleanPreferencesKey("phone_sync_enabled")
        val SYNCED_RAW_CONTACT_MAP = stringPreferencesKey("synced_raw_contact_map")
        val PENDING_DEEP_LINK_CODE = stringPreferencesKey("pending_deep_link_code")
        val INSTALL_REFERRER_CHECKED = booleanPreferencesKey("install_referrer_checked")
        val NEEDS_PROFILE_SETUP = booleanPreferencesKey("needs_profile_setup")
        val ONBOARDING_PHOTO_URL = stringPreferencesKey("onboarding_photo_url")
    }
}
