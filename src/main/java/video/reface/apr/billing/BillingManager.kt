/*
 * Wraps the Play Billing client: it connects to the service, queries products, purchase history
 * and owned purchases, launches purchase flows, and acknowledges or consumes purchases. Most
 * requests go through executeServiceRequest, which runs them at once when connected or after a new
 * connection succeeds; the Rx queries call the client directly. Purchase results from the library
 * arrive in onPurchasesUpdated, which verifies each signature, acknowledges new purchases and
 * collects verified ones in mPurchases before handing the whole list to the listener.
 * queryPurchases feeds the same path after clearing that list.
 */
package video.reface.apr.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import io.live4.billy.Security
import io.reactivex.Single
import java.io.IOException
import java.util.HashSet

import video.reface.apr.util.toJSONObjectOrNull

/**
 * Reads purchaseState from the raw purchase JSON. It returns -42 when the field is absent, and
 * null when toJSONObjectOrNull yields null for originalJson.
 */
fun Purchase.purchaseState(): Int? =
    originalJson.toJSONObjectOrNull()?.optInt("purchaseState", -42)

/**
 * True only when the raw JSON state is exactly 0; a null or -42 result from purchaseState counts
 * as inactive.
 */
fun Purchase.isActive(): Boolean {
    val state = this.purchaseState()
    if (state == 0)
        return true
    return false
}

/**
 * Names a billing response code for logs; any code not listed comes back as UNKNOWN with the
 * number, e.g. 99 gives UNKNOWN(99).
 */
fun Int.toNiceString(): String =
    when (this) {
        BillingClient.BillingResponseCode.OK -> "OK"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.ERROR -> "ERROR"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        else -> "UNKNOWN($this)"
    }

/**
 * Acts as the billing client's PurchasesUpdatedListener, so purchase flow results land in
 * onPurchasesUpdated. The updates listener defaults to NoopBillingUpdatesListener, which ignores
 * every callback.
 */
class BillingManager(
    appContext: Context,
    billingUpdatesListener: BillingUpdatesListener = NoopBillingUpdatesListener
) : PurchasesUpdatedListener {

    /**
     * A reference to BillingClient
     */
    private var mBillingClient: BillingClient

    /**
     * Holds BILLING_MANAGER_NOT_INITIALIZED until the first setup callback. After that it holds
     * the response code of the latest setup attempt, whether it succeeded or not.
     */
    var billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED
        private set
    /**
     * Tokens already passed to consumeAsync. The set is created on first use and nothing in this
     * class removes entries, so each token is consumed at most once per manager.
     */
    private var mTokensToBeConsumed: MutableSet<String>? = null
    /**
     * Set true only on a successful setup and false on disconnect; executeServiceRequest uses it
     * to choose between running now and reconnecting first.
     */
    private var mIsServiceConnected = false
    /**
     * Verified purchases reported to the listener. onPurchasesUpdated appends to it and only
     * onQueryPurchasesFinished clears it, so it grows across purchase flows until the next
     * purchases query.
     */
    private val mPurchases: MutableList<Purchase> = ArrayList()
    /**
     * Can be replaced after construction; every callback reads the current value.
     */
    var billingUpdatesListener: BillingUpdatesListener = billingUpdatesListener

    /**
     * Returns whether the device currently supports subscriptions
     */
    fun areSubscriptionsSupported(): Boolean {
        // Asks the client directly without waiting for a connection; only an OK code gives true,
        // and any other code is logged first.
        val billingResult = mBillingClient.isFeatureSupported(
            BillingClient.FeatureType.SUBSCRIPTIONS
        )
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(
                TAG, "areSubscriptionsSupported() got an error response:" +
                        " ${billingResult.responseCode.toNiceString()} ${billingResult.debugMessage}"
            )
        }
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }


    /**
     * Start a purchase or subscription replace flow
     */
    @JvmOverloads
    fun initiatePurchaseFlow(activity: Activity, sku: SkuDetails, oldSku: String? = null) {
        // Runs after connection. With oldSku set, the flow replaces that existing subscription
        // instead of starting a plain purchase. The outcome arrives later in onPurchasesUpdated,
        // not here.
        executeServiceRequest {
            Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? ${null != oldSku}")
            val purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .setOldSku(oldSku)
                .build()
            mBillingClient.launchBillingFlow(activity, purchaseParams)
        }
    }

    /**
     * Queries for in-app and subscriptions purchases.
     * Especially useful for determining the state of user's purchases as:
     * - Is there an active subscription?
     * - Is there any active subscription plan?
     * - have one time purchases been acknowledged?
     */
    fun queryPurchases() {
        // Queries synchronously inside the connected request: in-app purchases first, then
        // subscriptions if supported. Subscription purchases are appended to the in-app list only
        // when the subscription query is OK and both lists are non-null, so the combined result
        // keeps the in-app response code. If that code is not OK, onQueryPurchasesFinished
        // discards everything, subscriptions included.
        executeServiceRequest {
            val time = System.currentTimeMillis()
            val purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
            Log.i(
                TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms"
            )
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                val subscriptionResult = mBillingClient
                    .queryPurchases(BillingClient.SkuType.SUBS)
                Log.i(
                    TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms"
                )
                if (subscriptionResult.purchasesList != null) {
                    Log.i(
                        TAG, ("Querying subscriptions result code: "
                                + subscriptionResult.responseCode
                                + " res: " + subscriptionResult.purchasesList!!.size)
                    )
                }
                if (subscriptionResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (subscriptionResult.purchasesList != null && purchasesResult.purchasesList != null) {
                        purchasesResult.purchasesList!!.addAll(
                            subscriptionResult.purchasesList!!
                        )
                    }
                } else {
                    Log.e(
                        TAG,
                        "Got an error response trying to query subscription purchases ${subscriptionResult.responseCode.toNiceString()}"
                    )
                }
            } else if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Skipped subscription purchases query since they are not supported")
            } else {
                Log.w(
                    TAG, "queryPurchases() got an error response code: " +
                            purchasesResult.responseCode.toNiceString()
                )
            }
            // Called whatever the outcome of either query; onQueryPurchasesFinished does the
            // filtering on the response code.
            onQueryPurchasesFinished(purchasesResult)
        }
    }

    /**
     * Queries SKU details and delivers the result to the given listener
     */
    fun querySkuDetailsAsync(
        @BillingClient.SkuType itemType: String,
        skuList: List<String>, listener: SkuDetailsResponseListener
    ) {
        // Waits for a connection, then forwards the library's result and possibly null list to the
        // caller's listener unchanged. If setup fails, the listener is never called.
        executeServiceRequest {
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(itemType)
            mBillingClient.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: List<SkuDetails>?
                ) {
                    listener.onSkuDetailsResponse(billingResult, skuDetailsList)
                }
            })
        }
    }

    /**
     * Unlike querySkuDetailsAsync, this does not go through executeServiceRequest, so the client
     * must already be connected, for instance via start, when subscribed. Each subscription starts
     * a new query. A non-OK code fails the Single with BillingServiceException; otherwise it
     * succeeds with the result and the list as the library gave it.
     */
    fun querySkuDetailsRx(
        @BillingClient.SkuType itemType: String,
        skuList: List<String>
    ): Single<SkuDetailsResponse> {
        return Single.create { emitter ->
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(itemType)
            mBillingClient.querySkuDetailsAsync(params.build(),
                SkuDetailsResponseListener { result, details ->
                    Log.d(
                        TAG,
                        "querySkuDetailsAsync ${result.responseCode.toNiceString()} ${result.debugMessage} $details"
                    )
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        emitter.onError(BillingServiceException(result))
                    } else {
                        emitter.onSuccess(SkuDetailsResponse(result, details))
                    }
                })
        }
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        Log.d(
            TAG, "onPurchasesUpdated resultCode "
                    + result.responseCode.toNiceString() + " " + result.debugMessage
                    + ", purchases " + purchases
        )
        // OK and ITEM_ALREADY_OWNED are treated alike: each reported purchase goes through
        // handlePurchase, then the listener gets all of mPurchases, not just this batch. A null
        // list counts as empty, so the listener still gets the current list.
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val purchasesList: List<Purchase> = purchases ?: emptyList()
                for (purchase in purchasesList) {
                    handlePurchase(purchase)
                }
                billingUpdatesListener.onPurchasesUpdated(mPurchases)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                billingUpdatesListener.onPurchaseCancelled()
            }
            else -> {
                Log.w(
                    TAG, "onPurchasesUpdated() got unknown resultCode: "
                            + result.responseCode.toNiceString() + " ${result.debugMessage}"
                )
                // Every other code, including SERVICE_DISCONNECTED, reaches the listener as an
                // error with the raw result.
                billingUpdatesListener.onPurchaseError(result)
            }
        }
    }

    /**
     * Start a connection to the billing service and notify the listener once connected successfully
     */
    fun start() {
        Log.d(TAG, "Starting setup.")
        // The setup callback fires only if the connection succeeds; on failure the listener hears
        // nothing and only billingClientResponseCode changes.
        startServiceConnection {
            billingUpdatesListener.onBillingClientSetupFinished()
            Log.d(TAG, "Setup successful. Querying inventory.")
        }
    }

    /**
     * Follows the same pattern as querySkuDetailsRx: there is no connection wait and each
     * subscription runs a fresh query. A non-OK code fails with BillingServiceException, and a
     * null list succeeds as an empty one.
     */
    fun queryPurchaseHistoryRx(@BillingClient.SkuType itemType: String): Single<List<PurchaseHistoryRecord>> {
        return Single.create { emitter ->
            mBillingClient.queryPurchaseHistoryAsync(itemType,
                PurchaseHistoryResponseListener { result, list ->
                    Log.d(
                        TAG,
                        "queryPurchaseHistoryAsync ${result.responseCode.toNiceString()} ${result.debugMessage} $list"
                    )
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        emitter.onError(BillingServiceException(result))
                    } else {
                        emitter.onSuccess(list ?: emptyList())
                    }
                })
        }
    }

    /**
     * Execute the request after service connection is established
     * @param runnable the request to execute after connection
     */
    private fun executeServiceRequest(runnable: () -> Unit) {
        // When disconnected, each call opens its own connection attempt, and the request runs only
        // if that setup returns OK. On any other code the request is dropped without notice.
        if (mIsServiceConnected) {
            runnable()
        } else {
            startServiceConnection(runnable)
        }
    }

    /**
     * A purchase whose signature check fails is neither acknowledged nor stored. A verified
     * purchase is stored in any state, but only a PURCHASED one not yet acknowledged gets an
     * acknowledgement request, whose failure is only logged.
     */
    private fun handlePurchase(purchase: Purchase) {
        val signature = purchase.signature
        // The purchase's original JSON is the data the signature covers.
        val signatureBase64 = purchase.originalJson
        if (!verifyValidSignature(signatureBase64, signature)) {
            Log.i(TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }
        Log.d(TAG, "Got a verified purchase: $purchase")
        // Uses the library's purchaseState here, not the raw-JSON purchaseState() extension.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                mBillingClient.acknowledgePurchase(params) { result ->
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.w(
                            TAG, "handlePurchase.acknowledgePurchase got an error response: " +
                                    result.responseCode.toNiceString() + " ${result.debugMessage}"
                        )
                    }
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
        }
        mPurchases.add(purchase)
    }

    /**
     * Also callable directly with any PurchasesResult. A non-OK code returns without touching
     * mPurchases or calling the listener.
     */
    fun onQueryPurchasesFinished(result: Purchase.PurchasesResult) {
        // Quit on a bad result code
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(
                TAG,
                "Billing client was null or result code (${result.responseCode.toNiceString()}" +
                        ") was bad - quitting"
            )
            return
        }
        Log.d(TAG, "Query inventory was successful.")

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear()
        // Because mPurchases was just cleared, the listener receives only the purchases from this
        // query that pass verification.
        onPurchasesUpdated(result.billingResult, result.purchasesList)
    }

    /**
     * Verifies on the client that the purchase data was signed with the app's public key.
     * @param signedData signed data returned by IAP API
     * @param signature signing signature returned by IAP API
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Guard against a public key that was never filled in
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            // Throws rather than returning false, so the exception escapes handlePurchase and
            // onPurchasesUpdated to whoever delivered the purchase.
            throw RuntimeException("Please update your app's public key at: " + "BASE_64_ENCODED_PUBLIC_KEY")
        }
        // An IOException from the check counts as an invalid signature, so the purchase is
        // skipped.
        return try {
            Security.verifyPurchase(
                BASE_64_ENCODED_PUBLIC_KEY,
                signedData,
                signature
            )
        } catch (e: IOException) {
            Log.e(TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    /**
     * Start an asynchronous consumption of a purchase token
     * @param purchaseToken- purchase token to be consumed
     */
    fun consumeAsync(purchaseToken: String) {
        // If we've already scheduled to consume this token - no action is needed
        // (this could happen if you received the token when querying purchases
        // and inside onPurchasesUpdated() callback as well)
        if (null == mTokensToBeConsumed) {
            mTokensToBeConsumed = HashSet()
        } else if (mTokensToBeConsumed!!.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...")
            return
        }
        // The token is recorded before the request runs, so a repeat call is skipped even if this
        // consume fails or the connection never comes up.
        mTokensToBeConsumed!!.add(purchaseToken)
        // Generating Consume Response listener
        val onConsumeListener = ConsumeResponseListener { result, purchaseToken ->
            billingUpdatesListener.onConsumeFinished(purchaseToken, result)
        }

        // Request to run once the service connection is established
        val consumeRequest = {
            // Consume the purchase async
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
            mBillingClient.consumeAsync(params, onConsumeListener)
            Unit
        }
        // Runs now or after a fresh connection; the result reaches the listener's
        // onConsumeFinished with the token the library reports.
        executeServiceRequest(consumeRequest)
    }

    private fun startServiceConnection(executeOnSuccess: () -> Unit) {
        // Each call registers a new state listener. On OK it marks the service connected and then
        // runs the callback. For every code it records billingClientResponseCode after that.
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                val debugMessage = billingResult.debugMessage
                Log.d(TAG, "Setup finished. Response: $responseCode $debugMessage")
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    executeOnSuccess()
                }
                billingClientResponseCode = responseCode
            }

            override fun onBillingServiceDisconnected() {
                // No reconnection happens here; the next executeServiceRequest call reconnects,
                // while the Rx queries do not.
                mIsServiceConnected = false
            }
        })
    }

    /**
     * Clear the resources
     */
    fun destroy() {
        Log.d(TAG, "Destroying the manager.")
        // Ends the connection only when the client reports ready, so calling this before setup or
        // a second time does nothing further.
        if (mBillingClient.isReady) {
            mBillingClient.endConnection()
        }
    }

    /**
     * Callbacks for the manager's outcomes. onPurchasesUpdated gets the full stored list, and
     * onConsumeFinished gets the token and the library's result.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String, result: BillingResult)
        fun onPurchasesUpdated(purchases: List<Purchase>)
        fun onPurchaseCancelled()
        fun onPurchaseError(result: BillingResult)
    }

    companion object {
        /**
         * Sentinel for billingClientResponseCode before any setup callback.
         */
        const val BILLING_MANAGER_NOT_INITIALIZED = -1
        val TAG = BillingManager::class.java.simpleName

        /**
         * Base-64 encoded public key of the app from the Google Play developer console
         */
        private const val BASE_64_ENCODED_PUBLIC_KEY =
            "YOUR_BASE64_ENCODED_PUBLIC_KEY"
    }

    init {
        // Registers this object for purchase updates and enables pending purchases, which lets
        // PENDING purchases reach handlePurchase.
        mBillingClient = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build()
    }
}
