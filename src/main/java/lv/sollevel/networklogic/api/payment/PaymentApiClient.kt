package lv.sollevel.networklogic.api.payment

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Status of payments made during presentations.
 */
class PaymentApiClient(private val client: OkHttpClient = OkHttpClient()) {

    /** The "status" of the payment behind statusUri, as the verifier's payment status endpoint gives it. */
    suspend fun getPaymentStatus(statusUri: String): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(statusUri).get().build()).execute().use { response ->
            check(response.isSuccessful) { "Payment status HTTP ${response.code}" }
            JsonParser.parseString(response.body!!.string()).asJsonObject["status"].asString
        }
    }
}
