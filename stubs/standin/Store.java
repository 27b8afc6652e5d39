/*
 * Answers either billing interface through one proxy handler dispatched by method name.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for Google Play's and Nokia X's billing services: sells its caller's catalogue, unpaid
 * until its caller marks a SKU paid, with unsigned purchases.
 */
public class Store implements InvocationHandler {
	private final Context context;
	private final Map<String, String> catalogue = new HashMap<String, String>();
	private final Set<String> paid = new HashSet<String>();

	public Store(Context context, String products) throws JSONException {
		this.context = context;
		JSONArray array = new JSONArray(products);
		for (int i = 0; i < array.length(); i++)
			catalogue.put(array.getJSONObject(i).getString("productId"), array.getString(i));
	}

	public void markPaid(String sku) {
		paid.add(sku);
	}

	public IBinder binder(String service) throws ClassNotFoundException {
		Binder binder = new Binder();
		Class<?> type = Class.forName(service);
		binder.attachInterface((IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this), service);
		return binder;
	}

	/** The purchase screen: puts its answer in data and returns its result code. */
	public int purchaseScreen(Intent request, Intent data) {
		String sku = request.getStringExtra("sku");
		data.putExtra("RESPONSE_CODE", paid.contains(sku) ? 0 : 1);
		if (!paid.contains(sku))
			return Activity.RESULT_CANCELED;
		// Google Play signs purchase data; this empty signature cannot pass IabHelper's RSA check,
		// so Google purchases fail here, while NokiaX, which checks none, accepts them.
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku)).putExtra("INAPP_DATA_SIGNATURE", "");
		return Activity.RESULT_OK;
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		Bundle bundle = new Bundle();
		ArrayList<String> list = new ArrayList<String>();
		switch (method.getName()) {
		case "getSkuDetails":
		case "getProductDetails":
			for (String sku : ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST")) {
				if (catalogue.containsKey(sku))
					list.add(catalogue.get(sku));
			}
			bundle.putStringArrayList("DETAILS_LIST", list);
			return bundle;
		case "getBuyIntent":
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("standin.BUY").putExtra("sku", (String) args[2]), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		case "getPurchases":
			for (String sku : paid)
				list.add(purchaseData(sku));
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(list.size(), "")));
			return bundle;
		case "consumePurchase":
			return paid.remove(((String) args[args.length - 1]).replace("token:", "")) ? 0 : 8;
		default:
			return null;
		}
	}

	private static String purchaseData(String sku) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token:" + sku + "\"}";
	}
}
