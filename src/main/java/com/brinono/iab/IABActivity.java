/*
 * Runs one Google Play in-app billing request per launch, as a short-lived activity started from
 * Unity. launchActivityForResult packs an ActivityType and an optional string argument into the
 * intent. Once IabHelper setup succeeds, onCreate uses the type to store the key, query inventory,
 * buy or consume. The listeners report to Unity through UnitySendMessage and share mPurchaseCount
 * and mConsumePendingCount, which decide when onFinishActivity closes the activity. Owned
 * purchases found by the inventory query and purchases returned by the purchase flow are consumed,
 * and each successful consume sends its receipt to the game.
 */
package com.brinono.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.brinono.iab.util.IabHelper;
import com.brinono.iab.util.IabResult;
import com.brinono.iab.util.Inventory;
import com.brinono.iab.util.Purchase;
import com.brinono.iab.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IABActivity extends Activity {

	static final String TAG = "IABActivity";
	static final String TAG_ERROR = "IABActivityError";

	static final String ACTION_REQUEST_TYPE = "ACTIVITY_TYPE";
	static final String ACTION_REQUEST_ARGUMENT = "ACTIVITY_ARGUMENT";
	/**
	 * Broadcast action that IABActivityReceiver is registered for; sending it finishes a running
	 * IABActivity.
	 */
	static final String ACTION_FINISH = "com.brinono.iab.ACTION_FINISH";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	/**
	 * Key passed to IabHelper in onCreate; an ACTIVITY_INIT launch sets it, and being static it
	 * keeps its value across launches.
	 */
	static String base64EncodedPublicKey;

	/**
	 * Name of the Unity GameObject that receives every message from CallbackGameClient; the method
	 * names come from IABCallback.
	 */
	static final String UNITY_CALLBACK_CLASS = "GooglePlayStoreBridge";

	private IABActivityReceiver mBroadcastReceiver;

	/**
	 * Product ids whose details and owned purchases are looked up by an inventory query; its size
	 * also seeds mPurchaseCount for that query.
	 */
	static final List<String> SkuIdList = new ArrayList<String>() {
		{
			add("com.volcanicgames.planetgroove.billz_01");
			add("com.volcanicgames.planetgroove.billz_02");
			add("com.volcanicgames.planetgroove.billz_03");
			add("com.volcanicgames.planetgroove.billz_04");
			add("com.volcanicgames.planetgroove.billz_05");
			add("com.volcanicgames.planetgroove.billz_06");
		}
	};

	static final int API_VERSION = 3;
	
	/**
	 * Represents activity type
	 */
	public enum ActivityType {
		/**
		 * The order of these constants matters: launchActivityForResult maps the int from Unity
		 * through values(), so index 0 is ACTIVITY_INIT, 2 is ACTIVITY_BUY, and value repeats that
		 * same index.
		 */
		ACTIVITY_INIT(0),
		ACTIVITY_QUERY_INVENTORY(1),
		ACTIVITY_BUY(2),
		ACTIVITY_CONSUME(3),
		ACTIVITY_RESTORE(4),
		ACTIVITY_QUIT(5);

		private final int value;

		private ActivityType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private IabHelper mHelper;
	/**
	 * Number of SKU details in the last inventory, sent to Unity with CBSkuDetailComplete when
	 * above zero.
	 */
	private int mSkuCount;
	/**
	 * Outstanding purchase work: six for an inventory query, one for a buy or consume launch; a
	 * successful purchase decrements it, and the consume listener reads it.
	 */
	private int mPurchaseCount;
	/**
	 * Owned purchases still to consume after an inventory query; each successful consume
	 * decrements it, and the activity may finish once it reaches zero or below.
	 */
	private int mConsumePendingCount;
	private List<Purchase> mConsumePendingList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "IABActivity.onCreate");
		super.onCreate(savedInstanceState);

		// Register the broadcast receiver
		mBroadcastReceiver = new IABActivityReceiver();
		mBroadcastReceiver.Init(IABActivity.this);
		// Paired with unregisterReceiver in onDestroy, so an ACTION_FINISH broadcast can close
		// this activity while a request is in flight.
		registerReceiver(mBroadcastReceiver, new IntentFilter(IABActivity.ACTION_FINISH));

		// Built with the key the static field holds right now; an ACTIVITY_INIT launch only
		// changes the field for later launches.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		Log.d(TAG, "IabHelper has been instantiated");

		mHelper.enableDebugLogging(true);

		// Setup runs asynchronously; the request carried by the intent is acted on only inside
		// this callback, and only after success.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {

				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.d(IABActivity.TAG_ERROR, "Problem setting up in-app billing: " + result);
				}
				else {
					if (mHelper == null) {
						return;
					}

					// IAB is fully set up; handle the requested activity type.
					Log.d(IABActivity.TAG, "Setup successful. Querying inventory.");

					// get launched activity type
					Intent launchedActivity = getIntent();
					// launchActivityForResult stored the enum itself as a Serializable extra, so
					// this cast gets back the same constant.
					ActivityType launchedActivityType = (ActivityType) launchedActivity
							.getSerializableExtra(ACTION_REQUEST_TYPE);

					switch (launchedActivityType) {
					case ACTIVITY_INIT:
						Log.d(TAG, "IABActivity::onCreate() - ACTIVITY_INIT");
						Serializable argument = getIntent().getSerializableExtra(
								ACTION_REQUEST_ARGUMENT);

						if (argument != null) {
							// Keeps the key for IabHelper instances built by later launches, then
							// closes without any billing call.
							base64EncodedPublicKey = (String) argument;
						}

						finish();
						break;

					case ACTIVITY_QUERY_INVENTORY:
						Log.d(TAG, "IABActivity::onCreate() - ACTIVITY_QUERY_INVENTORY");
						// Set to the list size, six, so the consume listener's first test holds
						// for every consume started by this query.
						mPurchaseCount = IABActivity.SkuIdList.size();
						mHelper.queryInventoryAsync(true, IABActivity.SkuIdList, mInventoryListener);
						break;

					case ACTIVITY_BUY:
						Log.d(TAG, "IABActivity::onCreate() - ACTIVITY_BUY");
						Serializable purchaseRequest = getIntent().getSerializableExtra(
								ACTION_REQUEST_ARGUMENT);

						if (purchaseRequest != null) {
							// The argument is a JSON string like {"productId":"a","order":"b"},
							// and "order" is sent as the developer payload. If either key is
							// missing, getString throws and the catch closes the activity.
							String propertyJSON = (String) purchaseRequest;
							Log.d(TAG, propertyJSON);
							try {
								// One purchase expected; the purchase listener drops this to 0, so
								// the consume it starts will finish the activity.
								mPurchaseCount = 1;
								JSONObject wrappedProperties = new JSONObject(propertyJSON);
								String productId = wrappedProperties.getString("productId");
								String developerPayload = wrappedProperties.getString("order");
								mHelper.launchPurchaseFlow(IABActivity.this, productId, RC_REQUEST,
										mPurchaseFinishedListener, developerPayload);
							}
							catch (JSONException e) {
								Log.d(TAG_ERROR, e.getMessage());
								onFinishActivity(IABActivity.this);
							}
						}
						break;

					case ACTIVITY_CONSUME:
						Log.d(TAG, "IABActivity::onCreate() - ACTIVITY_CONSUME");
						Serializable queryJSON = getIntent().getSerializableExtra(
								ACTION_REQUEST_ARGUMENT);
						try {
							// The argument carries purchase data and signature under the IabHelper
							// key names; a JSON parse failure lands in the catch and closes the
							// activity.
							JSONObject query = new JSONObject((String) queryJSON);
							Purchase pendingConsume = new Purchase("inapp",
									query.optString(IabHelper.INAPP_PURCHASE_DATA),
									query.optString(IabHelper.INAPP_DATA_SIGNATURE));
							if (pendingConsume != null) {
								// mConsumePendingCount is still 0 on this path, so the consume
								// listener decrements it to -1 and finishes.
								mPurchaseCount = 1;
								mHelper.consumeAsync(pendingConsume, mConsumeFinishedListener);
							}
							else {
								onFinishActivity(IABActivity.this);
							}
						}
						catch (JSONException e) {
							Log.d(TAG_ERROR, e.getMessage());
							onFinishActivity(IABActivity.this);
						}
						break;

					case ACTIVITY_QUIT:
						Log.d(TAG, "IABActivity::onCreate() - ACTIVITY_QUIT");
						break;

					default:

						break;
					}
				}
			}
		});
	}

	/**
	 * UnitySendMessage calls method fnName on the GameObject named UNITY_CALLBACK_CLASS, with
	 * response as its single string argument.
	 */
	private void CallbackGameClient(String fnName, String response) {
		Log.d(IABActivity.TAG, "CallbackGameClient: " + fnName + " " + response);
		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_CLASS, fnName, response);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(IABActivity.TAG, "Query inventory finished." + result.toString());

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				LogError("Failed to query inventory: " + result);
				return;
			}

			Log.d(IABActivity.TAG, "Query inventory was successful.");

			mSkuCount = inventory.getSkuCount();
			// Each owned purchase found below is consumed, and the consume listener counts this
			// value down.
			mConsumePendingCount = inventory.getPurchaseCount();

			// For each product id, its details go to Unity one JSON string at a time, and a single
			// CBSkuDetailComplete carrying the count follows the loop.
			for (String sku: SkuIdList) {
				SkuDetails skuDetails = inventory.getSkuDetails(sku);
				if (skuDetails != null) {
					Log.d(IABActivity.TAG, sku + " " + skuDetails.getTitle() + " " + skuDetails.getType() + " " + 
							skuDetails.getDescription() + " " + skuDetails.getPrice());
					CallbackGameClient(IABCallback.CBSkuDetail, skuDetails.getJson());
				}
				else {
					Log.d(IABActivity.TAG, sku + ": skuDetais is missing");
				}
				Purchase purchase = inventory.getPurchase(sku);
				if (purchase != null) {
					Log.d(IABActivity.TAG, "Consuming " + sku);
					 mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}

			if (mSkuCount > 0 )
				CallbackGameClient(IABCallback.CBSkuDetailComplete, Integer.toString(mSkuCount));

			// When purchases are pending, mConsumeFinishedListener finishes the activity after the
			// last consume instead.
			if (mConsumePendingCount == 0) {
				onFinishActivity(IABActivity.this);
			}

			Log.d(IABActivity.TAG, "Exit query inventory flow");

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(IABActivity.TAG, "Consumption finished. Purchase: " + purchase + ", result: "
					+ result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				// successfully consumed, so report the receipt back to the game
                final JSONObject data = new JSONObject();                                                                   
                try
                {
                    // The game receives the purchase JSON and signature, plus RESPONSE_CODE 0,
                    // under these key names.
                    data.put("INAPP_PURCHASE_DATA", purchase.getJson());
                    data.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                    data.put("RESPONSE_CODE", 0);                      
                    Log.d(IABActivity.TAG, "Consumption successful. Provisioning." + data.toString());
                    CallbackGameClient(IABCallback.CBConsume, data.toString());
                }
                catch (JSONException e)
                {     
                	Log.d(TAG_ERROR, e.getMessage());
                }   
                
                // The activity finishes unless both counters stay positive. An inventory query
                // with two owned items starts at 6 and 2: the first consume leaves pending at 1
                // and keeps the activity open, and the second brings it to 0 and finishes. A buy
                // or consume launch moves pending from 0 to -1 and finishes.
                mConsumePendingCount--;

                if(mPurchaseCount>0 && mConsumePendingCount>0)
                {
                }
                else
                {
                    onFinishActivity(IABActivity.this);
                }
			}
			else {
				LogError("Error while consuming: " + result);
				onFinishActivity(IABActivity.this);
			}
			Log.d(IABActivity.TAG, "End consumption flow.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(IABActivity.TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// without a helper or a purchase there is nothing to provision
			boolean handled = mHelper != null && purchase != null;

			if (result.isFailure()) {
				LogError("Error purchasing: " + result);
				handled = false;
				// 7: item already owned
				if (result.getResponse() == 7) {
					// The already-owned purchase is consumed, so its receipt reaches Unity only
					// through CBConsume, not CBPurchase.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
			if (handled) {
				
                Log.d(IABActivity.TAG, "Purchase successful.");
                final JSONObject data = new JSONObject();                                                                   
                try
                {   
                    handled = true;
                    data.put("INAPP_PURCHASE_DATA", purchase.getJson());
                    data.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                    data.put("RESPONSE_CODE", 0);      
                    // For a buy launch this reaches 0, so the consume started next lets its
                    // listener close the activity.
                    mPurchaseCount--;

                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);  // always consume this purchase !!!
                    // Unity gets OnPurchase from here and OnConsumed later from the consume
                    // listener, both carrying these same fields.
                    CallbackGameClient(IABCallback.CBPurchase, data.toString());
                } 
                catch (JSONException e)
                {               
                    handled = false;
                    onFinishActivity(IABActivity.this);
                }
			}
			if(!handled)
			{
                onFinishActivity(IABActivity.this);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		Log.d(IABActivity.TAG, "onDestroy()");
		// Undoes the receiver setup from onCreate, so a late broadcast no longer reaches this
		// finished activity.
		mBroadcastReceiver.Deinit();
		unregisterReceiver(mBroadcastReceiver);

		if (mBillingService != null) {
			unbindService(mServiceConnection);
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		Log.d(IABActivity.TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(IABActivity.TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(IABActivity.TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ (data != null ? data.getAction() : null));

		if (mHelper != null) {
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
				onFinishActivity(IABActivity.this);
			}
		}
	}

	private IInAppBillingService mBillingService;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	private void LogError(String msg) {

		Log.d(IABActivity.TAG_ERROR, msg);
	}

	private void Log(String msg) {
		Log.d(IABActivity.TAG, msg);
	}

	/**
	 * Several paths may try to finish the same launch, such as the listeners, onActivityResult and
	 * the JSON catches; the isFinishing check skips finish once it has begun.
	 */
	public static void onFinishActivity(IABActivity caller) {
		if (!caller.isFinishing()) {
			caller.finish();
		}
	}

	/**
	 * Called from Unity. requestType indexes ActivityType, so a value outside 0..5 throws
	 * ArrayIndexOutOfBoundsException. requestArg is optional and is read back as
	 * ACTION_REQUEST_ARGUMENT.
	 */
	public static void launchActivityForResult(int requestType, String requestArg) {

		Log.d(TAG, "com.brinono.iab.IABActivity.LaunchActivity()");
		ActivityType requestActivityType = ActivityType.values()[requestType];
		Intent launchingIntent = new Intent(getUnityActivity(), IABActivity.class);
		launchingIntent.putExtra(ACTION_REQUEST_TYPE, requestActivityType);
		if (requestArg != null) {
			launchingIntent.putExtra(ACTION_REQUEST_ARGUMENT, requestArg);
		}
		// Started from the current Unity activity with RC_REQUEST, so that activity gets the
		// result when this launch finishes.
		getUnityActivity().startActivityForResult(launchingIntent, RC_REQUEST);
	}

	public static Activity getUnityActivity() {
		return UnityPlayer.currentActivity;
	}
}
