/*
 * Tests in-app purchases through MainActivity's static calls against a BillingClient catalogue and
 * owned purchases that the tests set up, with finishBillingFlow ending an open purchase flow as
 * paid or unpaid. The game uses short product ids, while BillingClient uses full SKUs made of SKU
 * plus that id. Results arrive as events such as {"iapDataReceived", "coins"}, read with nextIap
 * after the main looper idles. setUp drains launch events so that a null from nextIap means no
 * purchase event was produced.
 */
package com.dorrelio.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.dorrelio.TestHost;
import com.singular.sdk.Singular;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	/** Play product ids are the package name plus "." plus the game's id. */
	private static final String SKU = "com.dg.dorrelio.mahjong.countrycorner." ;

	private ActivityController<MainActivity> m_controller ;

	@Before
	public void setUp() throws Exception
	{
		TestHost.reset() ;
		// Added before launch; the price is kept both as the string "$1.99" and as 1,990,000
		// micros in USD.
		BillingClient.addProduct( SKU+"coins", BillingClient.SkuType.INAPP, "Coins", "$1.99", 1990000, "USD" ) ;
		m_controller = TestHost.launch() ;
		TestHost.drainEvents() ;
	}

	@After
	public void tearDown()
	{
		m_controller.pause().stop().destroy() ;
	}

	/** The next in-app purchase event, once the main thread is idle; others are skipped. */
	private static String[] nextIap()
	{
		TestHost.idle() ;
		return TestHost.nextEvent( "iap" ) ;
	}

	@Test
	public void storeConnects()
	{
		assertTrue( MainActivity.hasInAppPurchases() ) ;
		assertTrue( MainActivity.areInAppPurchasesInitialized() ) ;
		assertEquals( null, nextIap() ) ;
	}

	@Test
	public void productInfoGivesPrice()
	{
		// Until product info has been received, the price is "N/A".
		assertEquals( "N/A", MainActivity.getInAppPurchasePrice( "coins" ) ) ;
		assertTrue( MainActivity.requestInAppPurchaseInfo( "coins" ) ) ;
		assertArrayEquals( new String[] { "iapDataReceived", "coins" }, nextIap() ) ;
		assertEquals( "$1.99", MainActivity.getInAppPurchasePrice( "coins" ) ) ;
	}

	@Test
	public void unknownProductInfoFails()
	{
		assertTrue( MainActivity.requestInAppPurchaseInfo( "gold" ) ) ;
		// An unknown id gives an error event with an empty value rather than a missing event.
		assertArrayEquals( new String[] { "iapDataError", "" }, nextIap() ) ;
	}

	@Test
	public void purchaseWithoutPaymentFails()
	{
		assertTrue( MainActivity.doInAppPurchase( "coins" ) ) ;
		// No event while the flow is open; only finishing it, here unpaid, produces the failure.
		assertEquals( null, nextIap() ) ;
		assertTrue( BillingClient.finishBillingFlow( false ) ) ;
		assertArrayEquals( new String[] { "iapPurchaseFailed", "" }, nextIap() ) ;
	}

	@Test
	public void paidPurchaseSucceedsAndIsRestoredOnResume()
	{
		assertTrue( MainActivity.doInAppPurchase( "coins" ) ) ;
		// The flow must be launched on the main looper before it can be finished.
		TestHost.idle() ;
		assertTrue( BillingClient.finishBillingFlow( true ) ) ;
		assertArrayEquals( new String[] { "iapPurchaseSuccessful", "coins" }, nextIap() ) ;
		// owned now: buying it again only restores it
		assertTrue( MainActivity.doInAppPurchase( "coins" ) ) ;
		assertArrayEquals( new String[] { "iapPurchaseRestored", "coins" }, nextIap() ) ;
		assertEquals( null, nextIap() ) ;
	}

	@Test
	public void purchaseFoundOnResumeIsRestored()
	{
		BillingClient.addOwnedPurchase( SKU+"noads", BillingClient.SkuType.INAPP ) ;
		BillingClient.addOwnedPurchase( "other.app.noads", BillingClient.SkuType.INAPP ) ;
		// Pausing and resuming makes the game query owned purchases again.
		m_controller.pause().resume() ;
		// Only the purchase under this package's prefix is restored, reported by its short id; the
		// other app's purchase produces no event.
		assertArrayEquals( new String[] { "iapPurchaseRestored", "noads" }, nextIap() ) ;
		assertEquals( null, nextIap() ) ;
	}

	@Test
	public void subscriptionsFollowBillingFeature()
	{
		assertTrue( MainActivity.hasInAppSubscriptions() ) ;
		BillingClient.setSubscriptionsSupported( false ) ;
		assertFalse( MainActivity.hasInAppSubscriptions() ) ;
		// With subscriptions unsupported, subscribing is refused immediately.
		assertFalse( MainActivity.doInAppSubscription( "vip" ) ) ;
	}

	@Test
	public void subscriptionTakesSubscriptionPath()
	{
		BillingClient.addProduct( SKU+"vip", BillingClient.SkuType.SUBS, "VIP", "$4.99", 4990000, "USD" ) ;
		// not a one-time product
		assertTrue( MainActivity.doInAppPurchase( "vip" ) ) ;
		// A subscription product cannot be bought through the one-time purchase call.
		assertArrayEquals( new String[] { "iapPurchaseFailed", "" }, nextIap() ) ;
		// its price is found among the subscriptions
		assertTrue( MainActivity.requestInAppPurchaseInfo( "vip" ) ) ;
		assertArrayEquals( new String[] { "iapDataReceived", "vip" }, nextIap() ) ;
		assertTrue( MainActivity.doInAppSubscription( "vip" ) ) ;
		TestHost.idle() ;
		assertTrue( BillingClient.finishBillingFlow( true ) ) ;
		assertArrayEquals( new String[] { "iapPurchaseSuccessful", "vip" }, nextIap() ) ;
	}

	@Test
	public void logPurchaseReportsRevenue()
	{
		// 15,000,000,000 micros is more than the largest int, 2,147,483,647, while coins at
		// 1,990,000 micros is reported as 1.99.
		BillingClient.addProduct( SKU+"gems", BillingClient.SkuType.INAPP, "Gems", "Rp 15.000", 15000000000L, "IDR" ) ;
		MainActivity.requestInAppPurchaseInfo( "coins" ) ;
		MainActivity.requestInAppPurchaseInfo( "gems" ) ;
		TestHost.idle() ;
		// Counted first, because revenue may already have been logged before this point.
		int before = Singular.getRevenues().size() ;
		MainActivity.logPurchase( "coins" ) ;
		List<Singular.Revenue> revenues = Singular.getRevenues() ;
		assertEquals( before+1, revenues.size() ) ;
		Singular.Revenue revenue = revenues.get( before ) ;
		assertEquals( "USD", revenue.currency ) ;
		assertEquals( 1.99, revenue.amount, 1e-9 ) ;
		assertEquals( "coins", revenue.productSku ) ;
		assertEquals( "Coins", revenue.productName ) ;
		// An INAPP product is reported with the category "inapp".
		assertEquals( "inapp", revenue.productCategory ) ;
		// a price beyond an int of micros is not reported rather than reported wrong
		MainActivity.logPurchase( "gems" ) ;
		assertEquals( before+1, Singular.getRevenues().size() ) ;
	}
}
