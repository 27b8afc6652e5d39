/*
 * Checks the MediaLibrary and InAppPurchasements plugins through CordovaHost by their JSON
 * answers. setUp makes a fixed folder with two mp3 files, a text file and a subfolder, and starts
 * the host for Google with a two-product Store catalogue. Purchase tests mark SKUs paid in the
 * Store, and the Amazon test feeds SDK responses straight to the provider's listener methods.
 */
package de.valrivo.cordova.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;

import de.valrivo.cordova.plugins.inAppPurchasements.Amazon;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * Only the first three are created; tearDown deletes in this order, so sub/B.MP3 goes before
	 * sub, and the empty name, the folder itself, goes last once empty.
	 */
	private static final String[] FILES = { "a.mp3", "sub/B.MP3", "notes.txt", "sub", "" };
	/**
	 * BOTH wraps the SKU list inside the arguments array; nope is not in the Store's catalogue, so
	 * it is never listed.
	 */
	private static final String COINS = "[\"coins_3\"]", BOTH = "[[\"coins_3\",\"remove_ads\",\"nope\"]]";
	/**
	 * getMessage gives JSON, so expected strings include their quotes.
	 */
	private static final String FAILED = "\"Purchasing failed\"", NONE = "\"No purchase for this sku\"", DONE = "\"Successfully fulfilled\"";
	private final File songs = new File("/mnt/PluginsTest");
	private CordovaHost host;

	private void start(String market) throws Exception {
		// Two products; coins_3's title carries a parenthesised suffix that the Google load is
		// expected to strip.
		host = new CordovaHost().start(market, "[{\"productId\":\"coins_3\",\"title\":\"Coins (My App)\",\"price\":\"0.99 EUR\"},"
				+ "{\"productId\":\"remove_ads\",\"title\":\"No Ads\",\"price\":\"1\"}]");
	}

	private String call(String service, String action, String args) throws Exception {
		PluginResult result = host.exec(service, action, args);
		return result == null ? null : result.getMessage();
	}

	private String call(String action, String args) throws Exception {
		return call("InAppPurchasements", action, args);
	}

	/**
	 * answer(1) is the latest result, used where a response arrives outside exec.
	 */
	private String answer(int back) {
		return host.results.get(host.results.size() - back).getMessage();
	}

	@Before
	public void setUp() throws Exception {
		new File(songs, "sub").mkdirs();
		for (int i = 0; i < 3; i++)
			new File(songs, FILES[i]).createNewFile();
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
		// A second listing must equal the first, with no song added twice.
		assertEquals(songList, media("GetSongList", ""));
		assertEquals("\"Invalid action\"", media("Shuffle", ""));
	}

	@Test
	public void playSongPlaysAListedSongAndStopsThePreviousOne() throws Exception {
		// A song can only be played once a listing has found it.
		assertEquals("\"No song a.mp3\"", media("PlaySong", "a.mp3"));
		media("GetSongList", "");
		assertEquals("\"OK\"", media("PlaySong", "a.mp3"));
		MediaPlayer first = player();
		assertEquals("\"OK\"", media("PlaySong", "B.MP3"));
		// Playing another song ends the first player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(player().isPlaying());
	}

	@Test
	public void stopSongStopsThePlayingSong() throws Exception {
		media("GetSongList", "");
		media("PlaySong", "a.mp3");
		assertEquals("\"OK\"", media("StopSong", ""));
		assertFalse(player().isPlaying());
	}

	private boolean purchased(int product) throws Exception {
		return new JSONArray(call("LoadProducts", BOTH)).getJSONObject(product).getBoolean("IsPurchased");
	}

	@Test
	public void googleLoadsTheProductsTheStoreKnows() throws Exception {
		JSONArray products = new JSONArray(call("LoadProducts", BOTH));
		assertEquals("{\"Sku\":\"coins_3\",\"Title\":\"Coins \",\"Price\":\"0.99 EUR\",\"IsConsumable\":true,\"IsPurchased\":false,\"ImageCssClass\":\"\"}", products.getString(0));
		// nope is dropped, and remove_ads must come back non-consumable.
		assertFalse(products.length() > 2 || products.getJSONObject(1).getBoolean("IsConsumable"));
	}

	@Test
	public void googleRefusesUnpaidAndUnverifiedPurchases() throws Exception {
		// Unpaid, the Store cancels the screen; once paid, its empty signature fails IabHelper's
		// check, so both attempts fail and nothing is owned.
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		host.store.markPaid("coins_3");
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		assertFalse(purchased(0));
		assertEquals(NONE, call("ReportProductFulfillment", COINS));
		assertEquals("\"Product-SKU was not specified or is not a consumable\"", call("ReportProductFulfillment", "[\"remove_ads\"]"));
	}

	@Test
	public void offlineActionsFail() throws Exception {
		// With no active network the purchase call gets the offline error.
		shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("\"No internet available.\"", call("StartProductPurchase", COINS));
	}

	@Test
	public void nokiaXComesFirstAndSellsWhatIsPaid() throws Exception {
		// With both the enabler and the Amazon installer present, the answers expected are
		// NokiaX's: once paid, coins_3 sells without any signature.
		start("NokiaX Amazon");
		assertEquals(NONE, call("ReportProductFulfillment", COINS));
		assertEquals(FAILED, call("StartProductPurchase", COINS));
		host.store.markPaid("coins_3");
		// The reload reports only the paid coins_3 as owned.
		assertTrue(purchased(0) && !purchased(1));
		assertEquals("\"OK\"", call("StartProductPurchase", COINS));
		assertEquals(DONE, call("ReportProductFulfillment", COINS));
		// Consuming removed coins_3 from the Store's paid set, so a reload no longer shows it.
		assertFalse(purchased(0));
		host.pluginManager.onDestroy();
		// Destroying the plugins must unbind exactly one service connection.
		assertEquals(1, shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void amazonAnswersWithTheAppstoresResponses() throws Exception {
		start("Amazon");
		// The provider is read by reflection, so SDK responses can be fed to it directly.
		Amazon amazon = ReflectionHelpers.getField(host.pluginManager.getPlugin("InAppPurchasements"), "currentInAppPurchaseProvider");
		ProductDataResponseBuilder products = new ProductDataResponseBuilder().setRequestId(new RequestId());
		ProductBuilder product = new ProductBuilder().setSku("coins_3").setProductType(ProductType.CONSUMABLE).setTitle("Coins (My App)").setPrice("1").setDescription("").setSmallIconUrl("");
		// No answer comes until a product response is fed in.
		assertNull(call("LoadProducts", BOTH));
		// The builder is reused: remove_ads is built after changing its SKU and its type to
		// ENTITLED.
		amazon.onProductDataResponse(products.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
				.setProductData(Map.of("coins_3", product.build(), "remove_ads", product.setSku("remove_ads").setProductType(ProductType.ENTITLED).build())).build());
		// [^}]* keeps each match inside one product's object.
		assertTrue(answer(1).matches(".*coins_3[^}]*IsConsumable\":true.*") && answer(1).matches(".*remove_ads[^}]*IsConsumable\":false.*"));

		assertEquals(NONE, call("ReportProductFulfillment", COINS));
		PurchaseResponseBuilder purchase = new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(new UserDataBuilder().setUserId("u").setMarketplace("US").build())
				.setReceipt(new ReceiptBuilder().setReceiptId("r1").setSku("coins_3").setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date()).build());
		// Each status answers one purchase call; only SUCCESSFUL records receipt r1 and gives OK.
		for (PurchaseResponse.RequestStatus status : PurchaseResponse.RequestStatus.values()) {
			call("StartProductPurchase", COINS);
			amazon.onPurchaseResponse(purchase.setRequestStatus(status).build());
			assertEquals(status == PurchaseResponse.RequestStatus.SUCCESSFUL ? "\"OK\"" : FAILED, answer(1));
		}
		// Fulfillment finds the r1 receipt recorded by the successful response.
		assertEquals(DONE, call("ReportProductFulfillment", COINS));
	}
}
