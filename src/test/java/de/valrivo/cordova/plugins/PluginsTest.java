package de.valrivo.cordova.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;

import de.valrivo.cordova.plugins.inAppPurchasements.Amazon;
import de.valrivo.cordova.plugins.inAppPurchasements.NokiaX;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private static final String[] FILES = { "a.mp3", "sub/B.MP3", "notes.txt", "sub", "" };
	private static final String COINS = "[\"coins_3\"]", BOTH = "[[\"coins_3\",\"remove_ads\",\"nope\"]]";
	private static final String FAILED = "\"Purchasing failed\"", NONE = "\"No purchase for this sku\"", DONE = "\"Successfully fulfilled\"";
	private final File songs = new File("/mnt/PluginsTest");
	private CordovaHost host;

	private void start(String market) throws Exception {
		host = new CordovaHost().start(market, "[{\"productId\":\"coins_3\",\"title\":\"Coins (My App)\",\"price\":\"0.99 EUR\"},"
				+ "{\"productId\":\"remove_ads\",\"title\":\"No Ads (My App)\",\"price\":\"1.99 EUR\"}]");
	}

	private String call(String service, String action, String args) throws Exception {
		PluginResult result = host.exec(service, action, args);
		return result == null ? null : result.getMessage();
	}

	private String call(String action, String args) throws Exception {
		return call("InAppPurchasements", action, args);
	}

	private String answer(int back) {
		return host.results.get(host.results.size() - back).getMessage();
	}

	// MediaLibrary, over a.mp3, sub/B.MP3 and notes.txt under /mnt

	@Before
	public void setUp() throws Exception {
		new File(songs, "sub").mkdirs();
		for (int i = 0; i < 3; i++) {
			new File(songs, FILES[i]).createNewFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs + "/" + FILES[i]), new ShadowMediaPlayer.MediaInfo());
		}
		start("Google");
	}

	@After
	public void tearDown() {
		for (String file : FILES)
			new File(songs, file).delete();
	}

	private String media(String action, String song) throws Exception {
		return call("MediaLibrary", action, "[\"" + song + "\"]");
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(host.pluginManager.getPlugin("MediaLibrary"), "mediaPlayer");
	}

	@Test
	public void getSongListGivesEachMp3OnceEveryTime() throws Exception {
		String songList = media("GetSongList", "");
		assertTrue(songList.contains("\"a.mp3\"") && songList.contains("\"B.MP3\"") && !songList.contains("notes"));
		assertEquals(songList, media("GetSongList", ""));
		assertEquals("\"Invalid action\"", media("Shuffle", ""));
	}

	@Test
	public void playSongPlaysAListedSongAndStopsThePreviousOne() throws Exception {
		assertEquals("\"No listed song named a.mp3\"", media("PlaySong", "a.mp3"));
		media("GetSongList", "");
		assertEquals("\"OK\"", media("PlaySong", "a.mp3"));
		MediaPlayer first = player();
		assertEquals("\"OK\"", media("PlaySong", "B.MP3"));
		assertFalse(first.isPlaying());
		assertTrue(player().isPlaying());
		assertEquals(DataSource.toDataSource(songs + "/sub/B.MP3"), shadowOf(player()).getDataSource());
		ShadowMediaPlayer.addException(DataSource.toDataSource(songs + "/a.mp3"), new IOException());
		assertEquals("\"Can't play a.mp3\"", media("PlaySong", "a.mp3"));
	}

	@Test
	public void stopSongStopsThePlayingSong() throws Exception {
		media("GetSongList", "");
		media("PlaySong", "a.mp3");
		assertEquals("\"OK\"", media("StopSong", ""));
		assertFalse(player().isPlaying());
	}

	// InAppPurchasements, through the store GetCurrentMarketplace finds

	private boolean purchased(int product) throws Exception {
		return new JSONArray(call("LoadProducts", BOTH)).getJSONObject(product).getBoolean("IsPurchased");
	}

	@Test
	public void googleLoadsTheProductsTheStoreKnows() throws Exception {
		assertEquals("[{\"Sku\":\"coins_3\",\"Title\":\"Coins \",\"Price\":\"0.99 EUR\",\"IsConsumable\":true,\"IsPurchased\":false,\"ImageCssClass\":\"\"},"
				+ "{\"Sku\":\"remove_ads\",\"Title\":\"No Ads \",\"Price\":\"1.99 EUR\",\"IsConsumable\":false,\"IsPurchased\":false,\"ImageCssClass\":\"\"}]", call("LoadProducts", BOTH));
	}

	@Test
	public void googleRefusesUnpaidAndUnverifiedPurchases() throws Exception {
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		host.store.markPaid("coins_3");
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		assertFalse(purchased(0));
		assertEquals(NONE, call("ReportProductFulfillment", COINS));
		assertEquals("\"Product-SKU was not specified or is not a consumable\"", call("ReportProductFulfillment", "[\"remove_ads\"]"));
	}

	@Test
	public void offlineEveryActionFailsAndUnknownOnesAreInvalid() throws Exception {
		assertEquals("\"Invalid action\"", call("Refund", COINS));
		shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (String action : new String[] { "LoadProducts", "StartProductPurchase", "ReportProductFulfillment" })
			assertEquals("\"No internet available.\"", call(action, COINS));
	}

	@Test
	public void nokiaXComesFirstAndSellsWhatIsPaid() throws Exception {
		start("NokiaX Amazon");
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
		assertTrue(answer(1).matches(".*coins_3.*IsConsumable\":true.*remove_ads.*IsConsumable\":false.*"));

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
