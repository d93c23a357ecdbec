package tr.com.zenvarel.cardplease.data.network

import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.model.CardGrantListResponse
import tr.com.zenvarel.cardplease.data.model.CreateEmailOfferRequest
import tr.com.zenvarel.cardplease.data.model.EmailOfferResponse
import tr.com.zenvarel.cardplease.data.model.LinkPreviewResponse
import tr.com.zenvarel.cardplease.data.model.NotifyCardHoldersResponse
import tr.com.zenvarel.cardplease.data.model.PhotoUploadResponse
import tr.com.zenvarel.cardplease.data.model.ShareSessionListResponse

// Suspend calls that send card, grant, photo, share link, email offer and session
// requests and decode their replies.
class CardPleaseApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val authStore: AuthTokenStore,
) {
    companion object

    private val json = Json {
        // Fields the server adds later are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and a missing key decodes to null for a
        // nullable property.
        explicitNulls = false
    }
    private val jsonMediaType = "application/json".toMediaType()


    suspend fun notifyCardHolders(cardId: String): NotifyCardHoldersResponse {
        // OkHttp rejects a POST with a null body, so an empty body with no content type is sent
        // instead.
        val rawBody = executeRaw(
            method = "POST",
            path = "/v1/cards/$cardId/notify",
            body = "".toRequestBody(null),
            requireAuth = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun listCardGrants(cardId: String): CardGrantListResponse {
        val rawBody = executeRaw(
            method = "GET",
            path = "/v1/cards/$cardId/grants",
            body = null,
            requireAuth = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun uploadCardPhoto(jpegBytes: ByteArray): PhotoUploadResponse {
        // Bytes go out as they are; nothing here checks that they really hold a JPEG.
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val rawBody = executeRaw(
            method = "POST",
            path = "/v1/media/photos",
            body = body,
            requireAuth = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun previewShareLink(code: String): LinkPreviewResponse {
        // Percent-encodes the code so characters such as slash, question mark or hash stay inside
        // one path segment instead of changing the route.
        val encoded = URLEncoder.encode(code, "UTF-8")
        // Needs no token, so a link can be previewed before sign-in.
        val rawBody = executeRaw(
            method = "GET",
            path = "/v1/links/$encoded",
            body = null,
            requireAuth = false,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun createEmailOffer(cardId: String, recipientEmail: String): EmailOfferResponse {
        val body = json.encodeToString(
            CreateEmailOfferRequest(cardId = cardId, recipientEmail = recipientEmail),
        ).toRequestBody(jsonMediaType)
        val rawBody = executeRaw(
            method = "POST",
            path = "/v1/links/email",
            body = body,
            requireAuth = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun listSessions(): ShareSessionListResponse {
        val rawBody = executeRaw(
            method = "GET",
            path = "/v1/sessions",
            body = null,
            requireAuth = true,
        )
        return json.decodeFromString(rawBody)
    }

}
