package de.valrivo.cordova.plugins.inAppPurchasements;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;

import de.valrivo.cordova.plugins.CordovaHost;

import java.util.Date;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasementsTest {
	private static final String COINS = "[\"coins_3\"]", BOTH = "[[\"coins_3\",\"remove_ads\",\"nope\"]]";
	private static final String FAILED = "\"Purchasing failed\"", NONE = "\"No purchase for this sku\"", DONE = "\"Successfully fulfilled\"";
	private CordovaHost host;

	private void start(String market) throws Exception {
		host = new CordovaHost().start(market, "[{\"productId\":\"coins_3\",\"title\":\"Coins (My App)\",\"price\":\"0.99 EUR\"},"
				+ "{\"productId\":\"remove_ads\",\"title\":\"No Ads (My App)\",\"price\":\"1.99 EUR\"}]");
	}

	private String call(String action, String args) throws Exception {
		PluginResult result = host.exec("InAppPurchasements", action, args);
		return result == null ? null : result.getMessage();
	}

	private boolean purchased(int product) throws Exception {
		return new JSONArray(call("LoadProducts", BOTH)).getJSONObject(product).getBoolean("IsPurchased");
	}

	@Test
	public void googleLoadsTheProductsTheStoreKnows() throws Exception {
		start("Google");
		assertTrue(((GooglePlay) host.provider()).isSetupDone());
		JSONArray products = new JSONArray(call("LoadProducts", BOTH));
		assertEquals(2, products.length());
		assertEquals("{\"Sku\":\"coins_3\",\"Title\":\"Coins \",\"Price\":\"0.99 EUR\",\"IsConsumable\":true,\"IsPurchased\":false,\"ImageCssClass\":\"\"}", products.getString(0));
		assertFalse(products.getJSONObject(1).getBoolean("IsConsumable"));
	}

	@Test
	public void googleRefusesUnpaidAndUnverifiedPurchases() throws Exception {
		start("Google");
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		host.store.markPaid("coins_3");
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		assertFalse(purchased(0));
		assertEquals(NONE, call("ReportProductFulfillment", COINS));
		assertEquals("\"Product-SKU was not specified or is not a consumable\"", call("ReportProductFulfillment", "[\"remove_ads\"]"));
	}

	@Test
	public void offlineEveryActionFailsAndUnknownOnesAreInvalid() throws Exception {
		start("Google");
		assertEquals("\"Invalid action\"", call("Refund", COINS));
		shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (String action : new String[] { "LoadProducts", "StartProductPurchase", "ReportProductFulfillment" })
			assertEquals("\"No internet available.\"", call(action, COINS));
	}

	@Test
	public void nokiaXComesFirstAndSellsWhatIsPaid() throws Exception {
		start("NokiaX Amazon");
		assertTrue(host.provider() instanceof NokiaX);
		assertEquals(NONE, call("ReportProductFulfillment", COINS));
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		host.store.markPaid("coins_3");
		assertTrue(purchased(0) && !purchased(1));
		assertEquals("\"OK\"", call("StartProductPurchase", COINS));
		assertEquals(DONE, call("ReportProductFulfillment", COINS));
		assertFalse(purchased(0));
		host.pluginManager.onDestroy();
		assertTrue(shadowOf(host.activity.getApplication()).getUnboundServiceConnections().contains(((NokiaX) host.provider()).getmServiceConnection()));
	}

	private String answer(int back) {
		return host.results.get(host.results.size() - back).getMessage();
	}

	@Test
	public void amazonAnswersWithTheAppstoresResponses() throws Exception {
		start("Amazon");
		Amazon amazon = (Amazon) host.provider();
		ProductDataResponseBuilder products = new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.FAILED);
		assertNull(call("LoadProducts", BOTH));
		amazon.onProductDataResponse(products.build());
		assertEquals("\"Error loading products. See logcat for additional information\"", answer(1));
		ProductBuilder product = new ProductBuilder().setSku("coins_3").setProductType(ProductType.CONSUMABLE).setTitle("Coins (My App)").setPrice("1").setDescription("").setSmallIconUrl("");
		call("LoadProducts", BOTH);
		amazon.onProductDataResponse(products.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
				.setProductData(Map.of("coins_3", product.build(), "remove_ads", product.setSku("remove_ads").setProductType(ProductType.ENTITLED).build())).build());
		JSONArray loaded = new JSONArray(answer(1));
		assertTrue(loaded.getJSONObject(0).getBoolean("IsConsumable") && !loaded.getJSONObject(1).getBoolean("IsConsumable"));

		assertEquals(NONE, call("ReportProductFulfillment", COINS));
		PurchaseResponseBuilder purchase = new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(new UserDataBuilder().setUserId("u").setMarketplace("US").build())
				.setReceipt(new ReceiptBuilder().setReceiptId("r1").setSku("coins_3").setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date()).build());
		for (PurchaseResponse.RequestStatus status : new PurchaseResponse.RequestStatus[] { PurchaseResponse.RequestStatus.FAILED, PurchaseResponse.RequestStatus.SUCCESSFUL }) {
			call("StartProductPurchase", COINS);
			amazon.onPurchaseResponse(purchase.setRequestStatus(status).build());
		}
		assertEquals(FAILED, answer(2));
		assertEquals("\"OK\"", answer(1));
		assertEquals(DONE, call("ReportProductFulfillment", COINS));
	}
}
