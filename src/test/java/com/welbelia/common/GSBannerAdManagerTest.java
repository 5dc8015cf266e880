/*
 * Starts the player and drives the activity's banner manager, reading the root RelativeLayout to
 * see how many banners stand and at which edge. Out-of-range formats and providers that are not
 * ready yet are checked too.
 */
package com.welbelia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelia.player.admob.AdmobBannerAd;
import com.welbelia.viewer.GSBannerAdStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSBannerAdManagerTest
{
	private GSPlayerActivity _player;
	private RelativeLayout _root;

	@Before
	public void start()
	{
		_player = PlayerExample.start(null).get();
		_root = _player.findViewById(R.id.rootViewGroup);
	}

	/** The one banner shown, after the game view. */
	private View banner()
	{
		// Exactly two children means the game view at index 0 and a single banner, so showing
		// again must replace the earlier banner.
		assertEquals(2, _root.getChildCount());
		return _root.getChildAt(1);
	}

	private static boolean at(View banner, int rule)
	{
		// getRule gives 0 when the rule is unset.
		return ((RelativeLayout.LayoutParams)banner.getLayoutParams()).getRule(rule) != 0;
	}

	@Test
	public void showBannerPlacesTheShippedProvidersBannerAtTopOrBottom()
	{
		GSIBannerAdManager manager = _player.getBannerAdManager();
		manager.showBanner(0);
		View top = banner();
		assertEquals("RevMob", ((TextView)top).getText().toString());
		assertTrue(at(top, RelativeLayout.ALIGN_PARENT_TOP));

		// Format 15 is the last bottom format, so the top banner gives way to a new view at the
		// bottom.
		manager.showBanner(15);
		View bottom = banner();
		assertNotEquals(top, bottom);
		assertTrue(at(bottom, RelativeLayout.ALIGN_PARENT_BOTTOM));

		// 16 and -1 both lie outside 0 to 15. After idle runs anything they posted, the bottom
		// banner must still be the one shown, and format 16 must be logged as refused.
		manager.showBanner(16);
		manager.showBanner(-1);
		PlayerExample.idle();
		assertSame(bottom, banner());
		assertTrue(ShadowLog.getLogsForTag("GSBannerAdManager").stream().anyMatch(log -> log.msg.equals("Can not show banner format 16")));
	}

	@Test
	public void hideBannerRemovesIt()
	{
		_player.getBannerAdManager().showBanner(3);
		banner();
		_player.getBannerAdManager().hideBanner();
		assertEquals(1, _root.getChildCount());
	}

	@Test
	public void showBannerBeforeTheProviderIsReadyWaitsForIt()
	{
		// A fresh manager's provider is not ready at once, so both requests wait and nothing is
		// added before idle. Afterwards a single banner stands, at the bottom where format 8 goes.
		GSBannerAdManager manager = new GSBannerAdManager();
		manager.showBanner(8);
		manager.showBanner(0);
		assertEquals(1, _root.getChildCount());
		PlayerExample.idle();
		assertTrue(at(banner(), RelativeLayout.ALIGN_PARENT_BOTTOM));

		// Hiding before the provider is ready must drop the waiting request, so the earlier bottom
		// banner stays the only one.
		GSBannerAdManager hidden = new GSBannerAdManager();
		hidden.showBanner(0);
		hidden.hideBanner();
		PlayerExample.idle();
		assertTrue(at(banner(), RelativeLayout.ALIGN_PARENT_BOTTOM));
	}

	@Test
	public void viewerAndAdmobProvidersAreReadyWithABanner()
	{
		for (GSBannerAdProvider provider : new GSBannerAdProvider[] { new GSBannerAdStub(), new AdmobBannerAd() })
		{
			assertTrue(provider.getIsReady());
			assertNotNull(provider.getBanner(0));
			// For GSBannerAdStub this is the base class's empty cleanup.
			provider.cleanupBanner();
		}
	}
}
