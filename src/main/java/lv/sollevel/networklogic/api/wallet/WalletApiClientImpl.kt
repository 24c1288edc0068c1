/*
 * Implements the wallet client calls and returns each outcome as a Result. Some calls go through
 * the Retrofit WalletApi inside handleRequest. Others build OkHttp requests by hand against
 * walletBaseUrl so they can set their own Authorization header and body: the passport photo-id
 * offer sends a wallet attestation, while signing and sealing send the session token from
 * TokenStorage. When a hand-built call gets an unsuccessful response, it is rewrapped as a
 * Retrofit error Response so the same ApiErrorHandler.handleError path can process it.
 */
package lv.sollevel.networklogic.api.wallet

import com.google.gson.Gson

import java.io.File

import lv.sollevel.networklogic.api.base.BaseApiClient
import lv.sollevel.networklogic.error.ApiError
import lv.sollevel.networklogic.error.ApiErrorHandler
import lv.sollevel.networklogic.model.user.DocumentOfferResponse
import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesResponse
import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesUrlResponse
import lv.sollevel.networklogic.model.wallet.PassportPhotoIdEvidenceRequest
import lv.sollevel.networklogic.model.wallet.SignDocumentRequest
import lv.sollevel.networklogic.model.wallet.SignDocumentResponse
import lv.sollevel.networklogic.model.wallet.ValidateContainerResponse
import lv.sollevel.networklogic.session.TokenStorage

import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.HttpException
import retrofit2.Response

class WalletApiClientImpl(
    internal val api: WalletApi,
    private val errorHandler: ApiErrorHandler,
    private val okHttpClient: OkHttpClient,
    private val walletBaseUrl: String,
    private val tokenStorage: TokenStorage
) : BaseApiClient(errorHandler), WalletApiClient {

    /**
     * The document type is sent as its enum constant name in lowercase, so a constant FOO becomes
     * "foo".
     */
    override suspend fun getDocumentOffer(documentType: DocumentType): Result<DocumentOfferResponse> {
        val result = handleRequest {
            api.getDocumentOffer(documentType.name.lowercase())
        }

        // Only a failure that is an HttpException with status 401 is rethrown here, as
        // UnauthorizedException. Callers must therefore catch that exception as well as check the
        // returned Result.
        val exception = result.exceptionOrNull()
        if (exception is HttpException && exception.code() == 401) {
            throw ApiError.UnauthorizedException("Session token is invalid")
        }

        return result
    }

    /**
     * Authorises with the caller-supplied wallet attestation, not the stored session token, and
     * posts the evidence as a JSON body.
     */
    override suspend fun getPassportPhotoIdOffer(
        evidence: PassportPhotoIdEvidenceRequest,
        walletAttestation: String
    ): Result<DocumentOfferResponse> {
        return try {
            val requestBuilder = Request.Builder()
                .url(
                    walletBaseUrl.toHttpUrl()
                        .newBuilder()
                        .addEncodedPathSegments("wallet/1.0/photoid/passport")
                        .build()
                )
                .header("Authorization", "Bearer $walletAttestation")
                .post(createJsonBody(evidence))

            // execute() is a blocking OkHttp call on the current thread, and use closes the
            // response once it has been mapped.
            okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                when {
                    // The 401 and 404 branches come before the generic !isSuccessful check so
                    // those codes map to specific errors instead of going through errorHandler.
                    response.code == 401 -> Result.failure(
                        ApiError.UnauthorizedException("Wallet attestation is invalid")
                    )
                    response.code == 404 -> Result.failure(WalletInstanceNotFoundException())
                    !response.isSuccessful -> Result.failure(
                        errorHandler.handleError(response.toRetrofitResponse())
                    )
                    else -> {
                        // A 2xx response with no body becomes an IllegalStateException failure
                        // directly, without passing through errorHandler.handleException.
                        response.body
                            ?.string()
                            ?.let { Result.success(Gson().fromJson(it, DocumentOfferResponse::class.java)) }
                            ?: Result.failure(IllegalStateException("Empty response body"))
                    }
                }
            }
        } catch (exception: Exception) {
            // Covers network failures, URL parsing errors from toHttpUrl and Gson parse errors
            // alike.
            Result.failure(errorHandler.handleException(exception))
        }
    }

    override suspend fun getEParakstIdentitiesUrl(redirectUrl: String): Result<EParakstIdentitiesUrlResponse> {
        return handleRequest {
            api.getEParakstIdentitiesUrl(redirectUrl)
        }
    }

    override suspend fun getEParakstIdentities(token: String): Result<EParakstIdentitiesResponse> {
        return handleRequest {
            api.getEParakstIdentities(token)
        }
    }

    /**
     * Shares its request path with sealDocument; the two differ only in the endpoint segment.
     */
    override suspend fun signDocument(
        requestBody: SignDocumentRequest,
        file: File
    ): Result<SignDocumentResponse> {
        return executeManualMultipartRequest(
            path = "wallet/eparaksts/sign",
            requestBody = requestBody,
            file = file
        )
    }

    override suspend fun sealDocument(
        requestBody: SignDocumentRequest,
        file: File
    ): Result<SignDocumentResponse> {
        return executeManualMultipartRequest(
            path = "wallet/eparaksts/eseal",
            requestBody = requestBody,
            file = file
        )
    }

    override suspend fun validateContainer(file: File): Result<ValidateContainerResponse> {
        return handleRequest {
            // For a file named a.asice, the JSON part becomes {"files":[{"FileName":"a.asice"}]}.
            val requestData = mapOf(
                "files" to listOf(mapOf("FileName" to file.name))
            )
            api.validateContainer(createMultipartRequestBody(requestData, file))
        }
    }

    /**
     * Returns the raw Retrofit Response instead of a parsed model, so the caller reads the body.
     * Success requires both a 2xx code and a non-null body.
     */
    override suspend fun downloadDocument(requestId: String): Result<retrofit2.Response<ResponseBody>> {
        return try {
            val response = api.downloadSignedDocument(requestId)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response)
            } else {
                Result.failure(errorHandler.handleError(response))
            }
        } catch (exception: Exception) {
            Result.failure(errorHandler.handleException(exception))
        }
    }

    override suspend fun closeSigningSession(
        requestId: String,
        type: String
    ): Result<Unit> {
        return handleRequest {
            // The WalletApi call takes type first and requestId second, which is the reverse of
            // this method's parameters.
            api.closeSigningSession(type, requestId)
        }
    }

    /**
     * Each call creates a new Gson instance, so no custom serialisation settings apply.
     */
    private fun createJsonBody(requestBody: Any): RequestBody {
        val jsonString = Gson().toJson(requestBody)
        return jsonString.toRequestBody("application/json".toMediaTypeOrNull())
    }

    /**
     * Builds a two-part multipart form. The part named "json" carries the serialised request as
     * application/json, and the part named "file" carries the file contents as
     * application/octet-stream with the file's own name.
     */
    internal fun createMultipartRequestBody(requestBody: Any, file: File): RequestBody {
        val fileRequestBody = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(
                Headers.headersOf("Content-Disposition", "form-data; name=\"json\""),
                createJsonBody(requestBody)
            )
            .addFormDataPart(
                "file",
                file.name,
                fileRequestBody
            )
            .build()
    }

    private fun executeManualMultipartRequest(
        path: String,
        requestBody: SignDocumentRequest,
        file: File
    ): Result<SignDocumentResponse> {
        return try {
            // A missing token throws here, and the catch below passes it to handleException
            // instead of sending an unauthenticated request.
            val token = tokenStorage.getToken()
                ?: throw ApiError.UnauthorizedException("Session token is invalid")

            val requestBuilder = Request.Builder()
                .url(
                    walletBaseUrl.toHttpUrl()
                        .newBuilder()
                        .addEncodedPathSegments(path)
                        .build()
                )
                .header("Authorization", "Bearer $token")
                .post(createMultipartRequestBody(requestBody, file))

            okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // Unlike getPassportPhotoIdOffer, there is no special handling for 401 or 404;
                    // every unsuccessful code goes to handleError.
                    Result.failure(errorHandler.handleError(response.toRetrofitResponse()))
                } else {
                    response.body
                        ?.string()
                        ?.let { Result.success(Gson().fromJson(it, SignDocumentResponse::class.java)) }
                        ?: Result.failure(errorHandler.handleException(IllegalStateException("Empty response body")))
                }
            }
        } catch (exception: Exception) {
            Result.failure(errorHandler.handleException(exception))
        }
    }

    /**
     * Reads the whole body into memory, which consumes it, and keeps its content type. A missing
     * body becomes an empty one, so the error handler always receives a body.
     */
    private fun okhttp3.Response.toRetrofitResponse(): retrofit2.Response<ResponseBody> {
        val responseBody = body
            ?.bytes()
            ?.toResponseBody(body?.contentType())
            ?: byteArrayOf().toResponseBody()

        // Retrofit's Response.error rejects codes below 400, so this conversion relies on being
        // called only for unsuccessful responses.
        return retrofit2.Response.error(code, responseBody)
    }
}
