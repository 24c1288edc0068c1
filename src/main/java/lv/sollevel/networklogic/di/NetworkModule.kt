/*
 * Koin wiring of the network layer: one OkHttpClient, with its session-token and host-moving
 * interceptors, is shared by Retrofit and WalletApiClientImpl. TokenStorage is a single, so the
 * interceptor, WalletApiClientImpl and SessionManager share the same stored token.
 */
package lv.sollevel.networklogic.di

import lv.sollevel.businesslogic.config.EnvironmentConfig
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.networklogic.api.attestation.AttestationApi
import lv.sollevel.networklogic.api.attestation.AttestationApiClient
import lv.sollevel.networklogic.api.attestation.AttestationApiClientImpl
import lv.sollevel.networklogic.api.payment.PaymentApiClient
import lv.sollevel.networklogic.api.user.UserApiClient
import lv.sollevel.networklogic.api.wallet.WalletApi
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.networklogic.api.wallet.WalletApiClientImpl
import lv.sollevel.networklogic.error.ApiErrorHandler
import lv.sollevel.networklogic.session.SessionManager
import lv.sollevel.networklogic.session.TokenStorage
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module
import org.koin.core.annotation.Single
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Koin scans lv.sollevel.networklogic for annotated definitions.
 */
@ComponentScan(
    value = ["lv.sollevel.networklogic"]
)
@Module
class NetworkModule

/**
 * The setting that points the backend hosts (the placeholder hosts under .example) at another
 * server, such as a local one: a base URL in this system property.
 */
const val BACKEND_URL_PROPERTY = "lv.sollevel.backendUrl"

/**
 * The handler keeps no state, so one instance serves all clients.
 */
@Single
fun provideApiErrorHandler(): ApiErrorHandler = ApiErrorHandler()

/**
 * The token is stored through PrefsController, so it lasts beyond the process.
 */
@Single
fun provideTokenStorage(prefsController: PrefsController): TokenStorage = TokenStorage(prefsController)

/**
 * The manager shares the single TokenStorage.
 */
@Single
fun provideSessionManager(tokenStorage: TokenStorage): SessionManager = SessionManager(tokenStorage)

/**
 * Adds the session token to calls that carry no Authorization of their own. A 401 of a call with
 * the session token drops it, so that the next call signs in again.
 */
@Single
fun provideOkHttpClient(tokenStorage: TokenStorage): OkHttpClient = OkHttpClient.Builder()
    .addInterceptor { chain ->
        val request = chain.request()
        // The token is read per request, so a token saved by sign-in applies from the next call.
        val token = tokenStorage.getToken()
        // A request that carries its own Authorization, such as a bearer assertion, is left alone.
        val sent = if (token == null || request.header("Authorization") != null) request
            else request.newBuilder().header("Authorization", "Bearer $token").build()
        // This interceptor runs before the URL rewrite, so the token also goes to a moved backend.
        chain.proceed(sent).also {
            // The token is dropped only if this very token was sent, for example when Bearer abc
            // was added and the reply is 401; a 401 on a request with its own Authorization keeps
            // it.
            if (it.code == 401 && token != null && sent.header("Authorization") == "Bearer $token") tokenStorage.saveToken(null)
        }
    }
    .addInterceptor { chain -> chain.proceed(chain.request().let { it.newBuilder().url(it.url.onBackend()).build() }) }
    .build()

/** This URL, or, for a backend host (under .example), the same on the server BACKEND_URL_PROPERTY names. */
fun HttpUrl.onBackend(): HttpUrl {
    // The property is read per request, so changing it takes effect without rebuilding the client;
    // a malformed value makes toHttpUrl throw.
    val backend = System.getProperty(BACKEND_URL_PROPERTY)?.toHttpUrl()
    return if (backend == null || !host.endsWith(".example")) this
    else newBuilder().scheme(backend.scheme).host(backend.host).port(backend.port).build()
}

/**
 * Retrofit needs a base URL ending in a slash for relative paths such as wallet/... to keep its
 * full path.
 */
@Single
fun provideRetrofit(okHttpClient: OkHttpClient, environmentConfig: EnvironmentConfig): Retrofit = Retrofit.Builder()
    .baseUrl(environmentConfig.walletApiHost)
    .client(okHttpClient)
    .addConverterFactory(GsonConverterFactory.create())
    .build()

@Single
fun provideWalletApi(retrofit: Retrofit): WalletApi = retrofit.create(WalletApi::class.java)

@Single
fun provideAttestationApi(retrofit: Retrofit): AttestationApi = retrofit.create(AttestationApi::class.java)

/**
 * The impl gets the same OkHttpClient, so its calls carry the token and are moved too.
 */
@Single
fun provideWalletApiClient(
    api: WalletApi,
    errorHandler: ApiErrorHandler,
    okHttpClient: OkHttpClient,
    environmentConfig: EnvironmentConfig,
    tokenStorage: TokenStorage,
): WalletApiClient = WalletApiClientImpl(api, errorHandler, okHttpClient, environmentConfig.walletApiHost, tokenStorage)

/**
 * The client keeps the instance key, flag and attestation in PrefKeys.
 */
@Single
fun provideAttestationApiClient(
    api: AttestationApi,
    errorHandler: ApiErrorHandler,
    prefKeys: PrefKeys,
): AttestationApiClient = AttestationApiClientImpl(api, errorHandler, prefKeys)

/**
 * This client takes no dependencies.
 */
@Single
fun provideUserApiClient(): UserApiClient = UserApiClient()

/**
 * PaymentApiClient builds its own OkHttpClient, so status calls carry no session token and are not
 * moved to another host.
 */
@Single
fun providePaymentApiClient(): PaymentApiClient = PaymentApiClient()
