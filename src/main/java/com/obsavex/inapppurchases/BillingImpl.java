/*
 * Wraps the Google Play Billing client: it connects to the billing service, fetches and caches
 * product details, launches purchase flows, consumes and acknowledges purchases, and queries owned
 * purchases and purchase history. Each service request passes through executeServiceRequest, which
 * runs it at once when connected, or otherwise starts a connection and runs it from the setup
 * callback. mBillingClientResult holds the last BillingResult and is shared by connection setup,
 * product-detail queries and request gating. initialize must come first: the request methods throw
 * IllegalArgumentException while billingClient is null, and destroy sets it back to null.
 */
package com.obsavex.inapppurchases;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BillingImpl implements PurchasesUpdatedListener {

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private Context context;

    private BillingClient billingClient;

    private OnPurchaseFinishedListener onPurchaseFinishedListener = null;
    private OnBillingClientStateChangeListener onBillingClientStateChangeListener = null;

    /**
     * Purchases known to this instance. onPurchasesUpdated inserts them at the front, and
     * queryPurchases clears the list and refills it. The two find methods search it.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Counts OK product-detail responses for the latest queryAllProductDetails call, which resets
     * it. That call compares it with the number of requests it sent.
     */
    private int nSkuDetailsQuerySuccessful = 0;
    /**
     * Set to true only on an OK setup result and to false on disconnect. executeServiceRequest
     * reads it to choose between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected;

    /**
     * Last billing result seen. It is overwritten by connection setup, by each product-detail
     * response and by resetLastResult.
     */
    private BillingResult mBillingClientResult;

    /**
     * Sentinel response code meaning setup has not finished yet. It is kept apart from the
     * library's response codes.
     */
    public static final int BILLING_CLIENT_NOT_CONNECTED = -1;

    /**
     * Product details keyed by product id, filled by queryAllProductDetails. A repeated id
     * replaces the older entry. launchPurchaseFlow and isProductAvailable read it.
     */
    private Map<String, ProductDetails> productDetailsMap;

    /**
     * Opens no connection. billingClient stays null until initialize, so the request methods throw
     * before then.
     */
    public BillingImpl(Context context) {
        this.context = context;
        this.billingClient = null;
        this.productDetailsMap = new HashMap<>();
        this.mBillingClientResult = BillingResult
                .newBuilder()
                .setResponseCode(BILLING_CLIENT_NOT_CONNECTED)
                .build();
    }

    /**
     * Initializes the in-app billing client
     *
     * @param listener listener for billing client state changes
     */
    public void initialize(OnBillingClientStateChangeListener listener) {

        Log.d(TAG, "Starting in-app billing setup.");

        this.onBillingClientStateChangeListener = listener;

        // Registering this as the listener routes purchase results to onPurchasesUpdated.
        // enablePendingPurchases allows purchases that finish later.
        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Clears any result left from an earlier client, so the sentinel stands until the new
        // setup callback stores its own result.
        resetLastResult(BILLING_CLIENT_NOT_CONNECTED);

        // The setup callback stores its result before running the first runnable, so getLastResult
        // there returns this connection's outcome. The second runnable relays disconnects to the
        // caller's listener.
        startServiceConnection(
                new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onBillingSetupFinished(getLastResult());
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onBillingServiceDisconnected();
                        }
                    }
                }
        );
    }

    /**
     * Handler to billing purchase state changes, records successful purchases and notifies the listener
     *
     * @param billingResult resulting purchase information
     * @param purchases     list of purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {


        // Only OK results are recorded. Each purchase goes to index 0, so a batch [A, B] ends up
        // with B first and A second at the front of mPurchases.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                mPurchases.add(0, purchase);
            }
        }

        // The listener gets every result, including failures, together with the list exactly as
        // the library passed it.
        if (onPurchaseFinishedListener != null) {
            onPurchaseFinishedListener.onPurchaseFinished(billingResult, purchases);
        }
    }

    /**
     * Query product details for all products
     *
     * @param inAppSkus list of product identifiers for in-app products
     * @param subsSkus  list of product identifiers for subscriptions
     * @param listener  listener for all product details response
     */
    public void queryAllProductDetails(
            List<String> inAppSkus,
            List<String> subsSkus,
            final ProductDetailsResponseListener listener) {

        Log.d(TAG, "queryAllProductDetails()");

        // Collects details from both the in-app and the subscription responses, so the listener
        // gets one combined list.
        final ArrayList<ProductDetails> allSkus = new ArrayList<>();

        // One request per non-empty list. For example, two in-app ids and no subscription ids give
        // nRequests = 1; both lists non-empty give 2.
        int nRequests = 0;

        if (inAppSkus.size() > 0) {
            nRequests++;
        }

        if (subsSkus.size() > 0) {
            nRequests++;
        }

        nSkuDetailsQuerySuccessful = 0;

        final int finalRequestNumber = nRequests;

        final ProductDetailsResponseListener responseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                // Each response overwrites the shared last result, so a later getLastResult
                // reflects the latest query.
                mBillingClientResult = billingResult;

                // A failed response reports at once with whatever has been collected so far. The
                // counter does not advance, so the success callback below cannot fire for this
                // call. Example: the in-app query succeeds (count 1), then the subscription query
                // fails, and the listener gets the failure with only the in-app details.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (listener != null) {
                        listener.onProductDetailsResponse(billingResult, allSkus);
                    }
                    Log.e(TAG, "queryAllProductDetails() -> Failed : " + billingResult.getDebugMessage());
                } else {

                    if (productDetails != null && productDetails.size() > 0) {
                        for (ProductDetails skuDetails : productDetails) {
                            productDetailsMap.put(skuDetails.getProductId(), skuDetails);
                            allSkus.add(skuDetails);
                        }
                    } else {
                        Log.w(TAG, "queryAllProductDetails() -> productDetails are empty");
                    }

                    nSkuDetailsQuerySuccessful++;

                    // With finalRequestNumber 2, the first OK response raises the count to 1 and
                    // stays silent. The second raises it to 2 and reports the combined list once.
                    if (nSkuDetailsQuerySuccessful == finalRequestNumber) {
                        if (listener != null) {
                            listener.onProductDetailsResponse(billingResult, allSkus);
                        }
                    }
                }
            }
        };

        if (inAppSkus.size() > 0) {
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, inAppSkus, responseListener);
        }

        if (subsSkus.size() > 0) {
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, subsSkus, responseListener);
        }

        // With both lists empty no query is sent. The listener is called at once with the current
        // last result and an empty list.
        if (nRequests == 0) {
            if (listener != null) {
                listener.onProductDetailsResponse(getLastResult(), allSkus);
            }
        }
    }

    /**
     * Sends one product-details query through executeServiceRequest. The listener receives the
     * library's response directly, or null details if the connection is not usable.
     */
    public void queryProductDetailsAsync(
            final String itemType,
            final List<String> skuList,
            final ProductDetailsResponseListener listener) {

        // Make sure setup is completed
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient is not initialized");
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // When already connected, executeServiceRequest has just reset the code to OK.
                // This branch is therefore taken only when the request ran after a reconnect whose
                // setup result was not OK.
                if (getLastResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onProductDetailsResponse(getLastResult(), null);
                } else {

                    // Despite the variable name, this holds both kinds. Any itemType other than
                    // "subs" is queried as an in-app product.
                    List<QueryProductDetailsParams.Product> subscriptionProducts = skuList.stream()
                            .map(s -> QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(
                                    "subs".equals(itemType) ?
                                            BillingClient.ProductType.SUBS :
                                            BillingClient.ProductType.INAPP
                            ).build())
                            .collect(Collectors.toList());

                    QueryProductDetailsParams.Builder queryProductDetailsBuilder = QueryProductDetailsParams.newBuilder();
                    queryProductDetailsBuilder.setProductList(subscriptionProducts);
                    billingClient.queryProductDetailsAsync(queryProductDetailsBuilder.build(), listener);
                }
            }
        });
    }

    /**
     * replacementMode -1 means none. The value passed as oldProductId is used as the old purchase
     * token for a subscription change. The outcome arrives through onPurchasesUpdated, not through
     * this method.
     */
    public void launchPurchaseFlow(
            final Activity activity,
            final String productId,
            int replacementMode,
            final String productType,
            final String oldProductId) {

        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient is not initialized");
        }

        // Needs details cached earlier by queryAllProductDetails. Without them, the method only
        // logs an error and no flow starts.
        ProductDetails productDetails = productDetailsMap.get(productId);

        BillingFlowParams.SubscriptionUpdateParams.Builder updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();

        if (oldProductId != null) {
            updateParams.setOldPurchaseToken(oldProductId);
        }

        // -1 means no replacement mode was given
        if (replacementMode != -1) {
            updateParams.setSubscriptionReplacementMode(replacementMode);

        }

        final BillingFlowParams.Builder params = BillingFlowParams.newBuilder();

        if (productDetails != null) {
            // Always takes the token of the first subscription offer listed for the product.
            String offerToken = productDetails
                    .getSubscriptionOfferDetails()
                    .get(0)
                    .getOfferToken();

            params.setProductDetailsParamsList(
                    ImmutableList.from(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    )
            );

            // Check for subscription replace flow.
            if (oldProductId != null) {
                // Update params are attached only when both an old token and a replacement mode
                // are given. Otherwise the flow is a plain purchase.
                if (replacementMode != -1) {
                    params.setSubscriptionUpdateParams(updateParams.build());
                }
            }

            // The launch waits for a connection. If setup fails, it is only logged, and neither
            // listener hears of it.
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    if (getLastResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "launchPurchaseFlow() -> Failed : " + getLastResult().getDebugMessage());
                    } else {
                        billingClient.launchBillingFlow(activity, params.build());
                    }
                }
            });
        } else {
            Log.e(TAG, "launchPurchaseFlow() -> productDetails is not available");
        }
    }

    public boolean isProductAvailable(final String productId) {
        // True only after a successful details query has cached this id.
        return productDetailsMap.get(productId) != null;
    }


    public boolean isFeatureSupported(String feature) {
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient is not initialized");
        }
        // Synchronous check that needs no callback. Any response code other than OK counts as
        // unsupported.
        BillingResult billingResult = billingClient.isFeatureSupported(feature);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void consumePurchase(final Purchase purchase, final ConsumeResponseListener listener) {

        // Make sure setup is completed
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient is not initialized");
        }

        // The builder is captured by the runnable and built only when the request runs, which may
        // be after a reconnect.
        final ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();

        // Only purchased (not pending) items get a token
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            consumeParams.setPurchaseToken(purchase.getPurchaseToken());
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The listener receives the library's consume result directly. The cached
                // mPurchases list is not changed here.
                billingClient.consumeAsync(consumeParams.build(), listener);
            }
        });
    }

    public void acknowledgePurchase(
            final Purchase purchase,
            final AcknowledgePurchaseResponseListener listener) {

        // Make sure setup is completed
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient is not initialized");
        }

        final AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();

        // Only purchased (not pending), unacknowledged items get a token
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            params.setPurchaseToken(purchase.getPurchaseToken());
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Unlike the query methods, this runs even if a reconnect's setup failed, because
                // it does not check the last response code.
                billingClient.acknowledgePurchase(params.build(), listener);
            }
        });
    }

    /**
     * Clears the cache, queries in-app purchases, and then queries subscriptions from inside that
     * callback, so the two replies always arrive in that order. The listener may be called twice
     * with the same list object. For example, with one in-app and two subscription purchases, it
     * first sees 1 item and then 3.
     */
    public void queryPurchases(final QueryPurchasesListener listener) {

        // Make sure setup is completed
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient is not initialized");
        }

        // The clear happens right away, so findPurchaseByToken and findPurchaseBySku return null
        // until the async results arrive.
        mPurchases.clear();

        Log.d(TAG, "queryPurchases()");

        final QueryPurchasesParams inApp = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        final QueryPurchasesParams subs = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(inApp, (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mPurchases.addAll(purchases);
                        // Add to the list.

                        if (listener != null) {
                            listener.onAllPurchasesReceived(mPurchases);
                        }
                    }

                    // Subscription support is checked even when the in-app query failed. The log
                    // lines below run only when subscriptions are unsupported.
                    if (isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                        billingClient.queryPurchasesAsync(subs, (resSubs, listSubs) -> {
                            if (resSubs.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && listSubs != null) {
                                mPurchases.addAll(listSubs);
                                // Add to the list.

                                if (listener != null) {
                                    listener.onAllPurchasesReceived(mPurchases);
                                }
                            }
                        });
                    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "queryPurchase() -> Subscriptions are not supported, skip.");
                    } else {
                        Log.e(TAG, "queryPurchase() -> Error response code: " + result.getResponseCode());
                    }
                });
            }
        });
    }

    public void queryPurchaseHistoryAsync(final String type, final PurchaseHistoryResponseListener listener) {
        // Make sure setup is completed
        if (billingClient == null) {
            throw new IllegalArgumentException("BillingClient is not initialized");
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // type is passed through unchanged as the product type. The library's result goes
                // straight to the caller's listener.
                billingClient.queryPurchaseHistoryAsync(
                        QueryPurchaseHistoryParams.newBuilder().setProductType(type).build(),
                        listener
                );
            }
        });
    }

    public void setOnPurchaseFinishedListener(
            OnPurchaseFinishedListener onPurchaseFinishedListener) {
        this.onPurchaseFinishedListener = onPurchaseFinishedListener;
    }

    public OnPurchaseFinishedListener getOnPurchaseFinishedListener() {
        return onPurchaseFinishedListener;
    }

    /**
     * Stores the setup result before running runnable, so the runnable's checks of
     * getLastResponseCode see this setup outcome. runnable runs on failure as well as on success.
     */
    private void startServiceConnection(final Runnable runnable, final Runnable disconnect) {

        Log.d(TAG, "Start service connection");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                mBillingClientResult = billingResult;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Start service connection --> Success");
                    mIsServiceConnected = true;
                } else {
                    Log.e(TAG, "Start service connection --> Failed : " + mBillingClientResult.getDebugMessage());
                }

                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Start service connection --> Disconnected");
                mIsServiceConnected = false;
                if (disconnect != null) {
                    disconnect.run();
                }
            }
        });
    }

    /**
     * If not connected, the request is not dropped. It runs from the reconnect's setup callback
     * whether or not setup succeeded. Requests that check getLastResponseCode then skip the call;
     * the others call the client anyway.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            resetLastResult(BillingClient.BillingResponseCode.OK);
            runnable.run();
        } else {
            Log.d(TAG, "executeServiceRequest() -> Failed --> Starting reconnect");
            if (onBillingClientStateChangeListener != null) {
                // Forwards a disconnect during this reconnect to the listener given to initialize.
                startServiceConnection(runnable, new Runnable() {
                    @Override
                    public void run() {
                        onBillingClientStateChangeListener.onBillingServiceDisconnected();
                    }
                });
            } else {
                startServiceConnection(runnable, null);
            }
        }
    }

    private BillingResult getLastResult() {
        return mBillingClientResult;
    }

    private int getLastResponseCode() {
        return mBillingClientResult.getResponseCode();
    }

    /**
     * Builds a fresh result with an empty debug message. executeServiceRequest uses it with OK
     * before each connected request.
     */
    private void resetLastResult(int responseCode) {
        mBillingClientResult = BillingResult
                .newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage("")
                .build();
    }

    /**
     * Linear scan of mPurchases. It returns the first purchase with an equal token, or null when
     * there is none, including while the list is being refilled.
     */
    public Purchase findPurchaseByToken(String token) {
        for (Purchase purchase : mPurchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Returns the first purchase whose product ids include sku, or null. Order follows mPurchases,
     * where purchases added by onPurchasesUpdated sit at the front.
     */
    public Purchase findPurchaseBySku(String sku) {
        for (Purchase purchase : mPurchases) {
            if (purchase.getProducts().contains(sku)) {
                for (String productId : purchase.getProducts()) {
                    if (productId.equals(sku)) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Interface definition for a callback to be invoked when a purchase is finished.
     */
    public interface OnPurchaseFinishedListener {
        /**
         * Called from onPurchasesUpdated for every purchase result, successful or not.
         */
        void onPurchaseFinished(BillingResult billingResult, List<Purchase> purchases);
    }

    /**
     * Interface definition for a callback to be invoked when billing client's state is changed.
     */
    public interface OnBillingClientStateChangeListener {
        /**
         * Called from the setup runnable created in initialize, with the result of that connection
         * attempt.
         */
        void onBillingSetupFinished(BillingResult billingResult);

        /**
         * Called on disconnect, both for the connection opened by initialize and for reconnects
         * started by executeServiceRequest.
         */
        void onBillingServiceDisconnected();
    }

    /**
     * Interface definition for report purchases
     */
    public interface QueryPurchasesListener {
        /**
         * Receives mPurchases itself. A single queryPurchases call can invoke this twice, with the
         * list growing between calls.
         */
        void onAllPurchasesReceived(List<Purchase> purchases);
    }

    public void destroy() {
        if (billingClient != null) {
            // The connection is ended only when the client is ready. The client is set to null
            // either way, so later requests throw until initialize is called again.
            if (billingClient.isReady()) {
                billingClient.endConnection();
            }

            billingClient = null;
            Log.d(TAG, "Destroying...");
        }
    }
}
