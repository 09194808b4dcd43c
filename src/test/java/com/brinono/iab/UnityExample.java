package com.brinono.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's part, under Robolectric as the Android host: fills the store stand-in's catalogue
 * from a file (a line: SKU, price, title, description, tab-separated), then runs each line of a
 * requests file (the type number, a space, the argument if any; or "finish") through IABActivity.
 * mvn -B -q test -Dtest=UnityExample [-Dcatalog=FILE] [-Drequests=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	static PlayStore mStore;
	static ActivityController<IABActivity> mController;

	@Test
	public void run() throws Exception {
		connect();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("catalog", "example/catalog.txt")))) {
			String[] product = line.split("\t");
			mStore.addProduct(product[0], product[1], product[2], product[3]);
		}
		for (String line : Files.readAllLines(Paths.get(System.getProperty("requests", "example/requests.txt")))) {
			System.out.println("> " + line);
			System.out.println(request(line) ? "IABActivity finished" : "IABActivity is still open");
		}
	}

	/**
	 * Gives the game a current activity and a new store stand-in, which answers the billing bind.
	 */
	static PlayStore connect() {
		ShadowLog.stream = System.out;
		UnityPlayer.mMessages.clear();
		IABActivity.base64EncodedPublicKey = null;
		Application application = RuntimeEnvironment.getApplication();
		mStore = new PlayStore(application);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), mStore);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		return mStore;
	}

	/**
	 * Runs one requests line as the game does, handing the store's purchase screen answer back;
	 * true when IABActivity has finished.
	 */
	static boolean request(String line) throws InterruptedException {
		if (line.equals("finish")) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IABActivity.ACTION_FINISH));
		}
		else {
			String[] request = line.split(" ", 2);
			IABActivity.launchActivityForResult(Integer.parseInt(request[0]), request.length > 1 ? request[1] : null);
			Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult().intent;
			mController = Robolectric.buildActivity(IABActivity.class, intent).setup();
			settle();
			ShadowActivity activity = shadowOf(mController.get());
			if (activity.getLastIntentSenderRequest() != null) {
				activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode,
						mStore.getResultCode(), mStore.getResultData());
			}
		}
		settle();
		if (!mController.get().isFinishing()) {
			return false;
		}
		// as Android does once an activity finishes
		mController.pause().stop().destroy();
		return true;
	}

	/**
	 * Waits, ten seconds at most, until no helper thread runs and the main looper has nothing due.
	 */
	static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			looper.idle();
			if (!helperRunning() && looper.isIdle()) {
				return;
			}
		}
	}

	private static boolean helperRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("IabHelper")) {
				return true;
			}
		}
		return false;
	}
}
