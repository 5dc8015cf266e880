package com.welbelia.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.welbelia.engine.GSEngine;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the player under Robolectric as Android does and plays the host's part: it registers the
 * Play Store stand-in where Android finds it, makes the engine's calls that -Dformat, -DitemIds and
 * -Dbuy name, draws frames as the GL thread would, and prints what the engine was told and where
 * the banner stands. -Dmaker=Amazon starts it on an Amazon device. The README shows the command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample
{
	/** Registers store (none when null) where Android finds the billing service; starts the player. */
	public static ActivityController<GSPlayerActivity> start(InAppBillingService store)
	{
		if (store != null)
		{
			Application app = RuntimeEnvironment.getApplication();
			ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
			shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
			shadowOf(app).setComponentNameAndServiceForBindService(name, store);
		}
		ActivityController<GSPlayerActivity> player = Robolectric.buildActivity(GSPlayerActivity.class).setup();
		idle();
		return player;
	}

	/** Runs what is posted to the main thread. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws frames, as the GL thread would, until done holds or five seconds have passed. */
	public static void drawUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle();
			GSPlayerActivity.Instance.getRenderer().onDrawFrame(null);
		}
	}

	/** Whether the engine was told event, or logged the row given as "row [id, name, price, state, consumable]". */
	public static boolean told(String event)
	{
		return ShadowLog.getLogsForTag(GSEngine.TAG).stream().anyMatch(log -> log.msg.equals(event));
	}

	/** Plays the store's purchase screen: the user confirms or cancels the purchase that it shows. */
	public static void purchaseScreen(InAppBillingService store, boolean confirmed) throws InterruptedException
	{
		Intent[] result = new Intent[1];
		drawUntil(() -> (result[0] = store.purchaseScreenResult(confirmed)) != null);
		if (result[0] != null)
			shadowOf(GSPlayerActivity.Instance).callOnActivityResult(1234, confirmed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result[0]);
	}

	@Test
	public void run() throws Exception
	{
		String maker = System.getProperty("maker"), format = System.getProperty("format");
		String[] itemIds = System.getProperty("itemIds", "").split(",");
		String buy = System.getProperty("buy");
		if (maker != null)
			ShadowBuild.setManufacturer(maker);
		InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
		ActivityController<GSPlayerActivity> player = start(store);
		for (String itemId : itemIds)
		{
			store.list(itemId, "Item " + itemId, "0.99");
			PurchasingService.addProduct(itemId, "Item " + itemId, "0.99", true);
		}
		if (format != null)
			player.get().getBannerAdManager().showBanner(Integer.parseInt(format));
		if (!itemIds[0].isEmpty())
		{
			player.get().getIAPProvider().requestPurchaseData(itemIds);
			drawUntil(() -> told("InAppPurchaseDataReceived") || told("InAppPurchaseDataNotAvailable"));
		}
		if (buy != null)
		{
			player.get().getIAPProvider().buyItem(buy);
			if (!player.get().GameCircleSupported())
				purchaseScreen(store, true);
			else
				drawUntil(() -> told("InAppSuccess") || told("InAppFailure"));
		}
		idle();
		RelativeLayout root = player.get().findViewById(R.id.rootViewGroup);
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View view = root.getChildAt(i);
			if (view instanceof TextView)
			{
				boolean bottom = ((RelativeLayout.LayoutParams)view.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0;
				System.out.println("banner \"" + ((TextView)view).getText() + "\" at the " + (bottom ? "bottom" : "top"));
			}
		}
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(GSEngine.TAG))
			System.out.println("engine: " + log.msg);
	}
}
