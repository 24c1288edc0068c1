/*
 * Declares the Koin module of the network logic by hand, in the generated form: eleven singletons
 * made by the provide functions of lv.sollevel.networklogic.di. They cover the error handler,
 * token storage, session manager, one OkHttpClient, one Retrofit, the wallet and attestation APIs,
 * and four API clients. Each get() argument is resolved by type from the whole Koin context when
 * that singleton is first looked up. The user and payment clients take no arguments.
 */
package org.koin.ksp.generated

import lv.sollevel.networklogic.di.NetworkModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

// Written by hand in the form of the generated modules: nothing generates Koin code in this build.
public val NetworkModule.module: Module
    get() = lv_sollevel_networklogic_di_NetworkModule

public val lv_sollevel_networklogic_di_NetworkModule: Module = module {
	single<lv.sollevel.networklogic.error.ApiErrorHandler> { lv.sollevel.networklogic.di.provideApiErrorHandler() } bind(lv.sollevel.networklogic.error.ApiErrorHandler::class)
	single<lv.sollevel.networklogic.session.TokenStorage> { lv.sollevel.networklogic.di.provideTokenStorage(get()) } bind(lv.sollevel.networklogic.session.TokenStorage::class)
	single<lv.sollevel.networklogic.session.SessionManager> { lv.sollevel.networklogic.di.provideSessionManager(get()) } bind(lv.sollevel.networklogic.session.SessionManager::class)
	// There is one OkHttpClient and one Retrofit per Koin context, so every definition that
	// resolves them shares the same instances.
	single<okhttp3.OkHttpClient> { lv.sollevel.networklogic.di.provideOkHttpClient(get()) } bind(okhttp3.OkHttpClient::class)
	single<retrofit2.Retrofit> { lv.sollevel.networklogic.di.provideRetrofit(get(), get()) } bind(retrofit2.Retrofit::class)
	single<lv.sollevel.networklogic.api.wallet.WalletApi> { lv.sollevel.networklogic.di.provideWalletApi(get()) } bind(lv.sollevel.networklogic.api.wallet.WalletApi::class)
	single<lv.sollevel.networklogic.api.attestation.AttestationApi> { lv.sollevel.networklogic.di.provideAttestationApi(get()) } bind(lv.sollevel.networklogic.api.attestation.AttestationApi::class)
	// Five arguments are resolved by type. Each get() takes its type from the matching parameter
	// of provideWalletApiClient, so a parameter whose type no module declares fails only when this
	// client is first looked up.
	single<lv.sollevel.networklogic.api.wallet.WalletApiClient> { lv.sollevel.networklogic.di.provideWalletApiClient(get(), get(), get(), get(), get()) } bind(lv.sollevel.networklogic.api.wallet.WalletApiClient::class)
	single<lv.sollevel.networklogic.api.attestation.AttestationApiClient> { lv.sollevel.networklogic.di.provideAttestationApiClient(get(), get(), get()) } bind(lv.sollevel.networklogic.api.attestation.AttestationApiClient::class)
	single<lv.sollevel.networklogic.api.user.UserApiClient> { lv.sollevel.networklogic.di.provideUserApiClient() } bind(lv.sollevel.networklogic.api.user.UserApiClient::class)
	single<lv.sollevel.networklogic.api.payment.PaymentApiClient> { lv.sollevel.networklogic.di.providePaymentApiClient() } bind(lv.sollevel.networklogic.api.payment.PaymentApiClient::class)
}
