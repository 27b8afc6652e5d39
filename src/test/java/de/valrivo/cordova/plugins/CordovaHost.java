/*
 * Runs the Cordova plugins headless under Robolectric. start routes both billing bind intents to
 * the Store, loads plugin.xml and builds a PluginManager whose web view is a proxy recording each
 * sendPluginResult. exec makes one plugin call and pumps the main looper until a result arrives,
 * answering any purchase screen through the Store; run feeds it the lines of the calls file and
 * prints each answer.
 */
package de.valrivo.cordova.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xmlpull.v1.XmlPullParser;

import standin.Store;

/**
 * The start: a Cordova app's part under Robolectric. Runs each line of -Dcalls. market: Google, or
 * NokiaX (enabler installed) and/or Amazon (the installer).
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
	public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
	public AppCompatActivity activity;
	public PluginManager pluginManager;
	public Store store;
	private CordovaInterfaceImpl cordova;

	public CordovaHost start(String market, String products) throws Exception {
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		// Empty media info for every source lets the shadow MediaPlayer accept any song path.
		ShadowMediaPlayer.setMediaInfoProvider(song -> new ShadowMediaPlayer.MediaInfo());
		store = new Store(activity, products);
		// Registered before the plugins start, so a bind made while they start already finds its
		// binder.
		bind("com.android.vending.billing", "com.android.vending", "com.android.vending.billing.IInAppBillingService");
		bind("com.nokia.payment.iapenabler", "com.nokia.payment.iapenabler", "com.nokia.payment.iap.aidl.INokiaIAPService");
		PackageInfo enabler = new PackageInfo();
		enabler.packageName = "com.nokia.payment.iapenabler";
		// An installed enabler makes NokiaX.isNokiaNIAPAvailable return true.
		if (market.contains("NokiaX"))
			shadowOf(activity.getPackageManager()).installPackage(enabler);
		if (market.contains("Amazon"))
			activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");

		cordova = new CordovaInterfaceImpl(activity);
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		// Every other web-view method returns null; one with a primitive return type would throw
		// on unboxing.
		pluginManager = new PluginManager((CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CordovaWebView.class },
				(proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult"))
						results.add((PluginResult) args[0]);
					return null;
				}), cordova, config.getPluginEntries());
		cordova.onCordovaInit(pluginManager);
		pluginManager.init();
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	private void bind(String action, String packageName, String service) throws Exception {
		// For action com.android.vending.billing this matches IabHelper's intent,
		// com.android.vending.billing.InAppBillingService.BIND with package com.android.vending.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(action + ".InAppBillingService.BIND").setPackage(packageName),
				new ComponentName(packageName, service), store.binder(service));
	}

	/** The call's first result, or null. */
	public PluginResult exec(String service, String action, String args) throws Exception {
		int before = results.size();
		// The callback id is the service plus the prior count, e.g. InAppPurchasements0 for the
		// first call.
		pluginManager.exec(service, action, service + before, args);
		// Up to 100 rounds with 10 ms sleeps; a call still unanswered after them gives null.
		for (int wait = 0; wait < 100 && results.size() == before; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
			Intent data = new Intent();
			if (screen != null)
				cordova.onActivityResult(screen.requestCode, store.purchaseScreen(screen.intent, data), data);
			Thread.sleep(10);
		}
		return results.size() > before ? results.get(before) : null;
	}

	@Test
	public void run() throws Exception {
		start(System.getProperty("market", "Google"), System.getProperty("products", "[]"));
		for (String call : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Splits off service and action and keeps the rest, spaces included, as arguments,
			// e.g. InAppPurchasements LoadProducts [["coins_3"]]; a line with fewer than three
			// parts throws.
			String[] part = call.split(" ", 3);
			PluginResult result = exec(part[0], part[1], part[2]);
			System.out.println(call + "\n  -> " + (result == null ? "none" : PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()));
		}
	}
}
