/*
 * Tests the in-game payment flow under Robolectric against the shared platform server. game()
 * registers a fresh account, saves it as the logged-in user and starts the game activity on server
 * 3. ObvaNia then leads, through an optional bind prompt, to the five-row pay-method list, and row
 * 0 of that list opens the Google Play screen. The helpers chain in a fixed order: open() waits
 * for the product grid, tap() creates a server order that Play refuses, and paid() adds a purchase
 * whose payload is that order's id in Base64. The billing purchases live in static state that
 * outlives a test, so reset() consumes every owned purchase before each test.
 */
package com.obvania.efunfunpaysdk;

import static com.valvivik.xm.bb.AppTestSupport.idleUntil;
import static com.valvivik.xm.bb.AppTestSupport.lastSent;
import static com.valvivik.xm.bb.AppTestSupport.server;
import static com.valvivik.xm.bb.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.valvivik.xm.bb.R;
import com.valvivik.xm.bb.Unity3DAcitvity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.ui.VelritoBindActivity;
import com.velrito.efunfunplatformbasesdk.ui.VelritoObvaNiaActivity;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.server.PayEndpoints;
import com.velrito.server.PlatformServer;
import com.velrito.trade.util.ObvaNiaException;
import com.velrito.trade.util.ObvaNiaResult;
import com.velrito.trade.util.ObvaNiaUtil;
import com.velrito.trade.util.VelritoPurchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The game's ObvaNia to the pay-method list, the guest bind prompt and the Google Play screen. */
@RunWith(RobolectricTestRunner.class)
public class VelritoPayTest {

	/**
	 * Product ids are this prefix plus an item name, e.g. SKU + "diamond60"; the titles shown on
	 * screen are the id followed by a space, which is why the expected toasts below contain two
	 * spaces.
	 */
	static final String SKU = "com.valvivik.xm.bb.";
	/**
	 * The account made by the latest game() call; tests read its uid and change its server-side
	 * state through it.
	 */
	private PlatformServer.Account account;

	@Before
	public void reset() throws Exception {
		// Calling server() also points the velrito.server property back at the shared server, in
		// case an earlier test moved it.
		server();
		// Cleared so that lastSent only finds messages sent to the game during this test.
		UnityPlayer.sent.clear();
		// Gives the external storage a mounted state and filesystem statistics, because
		// Robolectric provides neither by default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// Purchases added by an earlier test would otherwise show up in owned() and be delivered
		// again on the next screen open.
		consumeAll();
	}

	private static void consumeAll() throws Exception {
		// owned() is read once before the loop, so consuming a purchase does not change the list
		// being iterated.
		for (VelritoPurchase p : owned()) {
			IInAppBillingService.Stub.asInterface(null).consumePurchase(3, "bb", p.getToken());
		}
	}

	/** Logs an account in as the login does, starts the game, picks server 3. */
	private Unity3DAcitvity game(String state) throws Exception {
		// The name is made unique with the current account count, e.g. "payer0" when the server
		// holds no accounts yet.
		account = server().addAccount("payer" + server().accounts.size(), "secret1");
		// The tests below show the effect: state "1" makes ObvaNia ask the guest to bind, while
		// "0" goes straight to the pay list.
		account.state = state;
		account.machineId = "m" + account.uid;
		VelritoUser user = new VelritoUser();
		user.setLoginId(account.uid);
		user.setSessionid(account.sessionId);
		user.setState(state);
		// The key and the saved login must both be in place before the game activity is built, so
		// that it starts as a logged-in user.
		VelritoBasePlatform.getInstance().setKey(account.sessionId);
		VelritoBasePlatform.getInstance().saveLoginInfo(getApplication(), user, false, "velrito");
		Unity3DAcitvity game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
		// Server "3" and the name "Server 3" come back later as the sv and serverName extras of
		// the Google Play intent.
		game.SetServerId("3", account.uid, "Server 3");
		return game;
	}

	/** Waits for the app to ask for an activity, then starts it. */
	private static <T extends Activity> T next(Class<T> type) throws Exception {
		// peek does not consume the intent; startNext then takes it and asserts its type.
		idleUntil(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
		return startNext(type);
	}

	private static ListView payList() throws Exception {
		ListView list = next(VelritoObvaNiaActivity.class).findViewById(R.id.eff_newpay_list);
		// The rows are filled once the server's answer reaches the main looper; five is the number
		// of methods the server lists.
		idleUntil(() -> list.getChildCount() == 5);
		return list;
	}

	/** The Google Play row of a logged-in account's pay list. */
	private VelritoGooglePayActivity googleRow() throws Exception {
		// State "0" skips the bind prompt, so the next started activity is the pay list.
		game("0").ObvaNia("Hero", "r1");
		ListView list = payList();
		// Row 0 is the Google Play row; no wait follows, because the click records the activity
		// start before it returns.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return startNext(VelritoGooglePayActivity.class);
	}

	private VelritoGooglePayActivity googlePay() throws Exception {
		return open(googleRow());
	}

	private static VelritoGooglePayActivity open(VelritoGooglePayActivity pay) throws Exception {
		GridView grid = pay.findViewById(R.id.eff_googlepay_list);
		// The grid holds seven products once Play's details arrive; this assumes that some dialog
		// has already been shown, because getLatestDialog() would otherwise return null.
		idleUntil(() -> grid.getCount() == 7 && !ShadowDialog.getLatestDialog().isShowing());
		return pay;
	}

	private static String toastAfter(Runnable action) throws Exception {
		// Taking the count before the action stops an older toast with the same text from
		// satisfying the wait.
		int shown = ShadowToast.shownToastCount();
		action.run();
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps a product: the pay server makes an order, Play refuses the purchase. */
	private PayEndpoints.Order tap(VelritoGooglePayActivity pay, int i) throws Exception {
		GridView grid = pay.findViewById(R.id.eff_googlepay_list);
		// The billing service holds no purchase for this tap, so Play refuses it; the pay server
		// has already created the order, which is the last one in its list.
		assertEquals("Purchase failed.", toastAfter(() -> grid.performItemClick(grid.getChildAt(i), i, i)));
		return server().orders.get(server().orders.size() - 1);
	}

	/** A test's own purchase in the billing stand-in: Play has been paid for it. */
	private static VelritoPurchase paid(String item, String orderId) throws Exception {
		// The payload is the order id in Base64, which is how a purchase is matched to its order;
		// the new purchase is assumed to come last in owned().
		IInAppBillingService.Stub.addPurchase(SKU + item, b64(orderId));
		List<VelritoPurchase> all = owned();
		return all.get(all.size() - 1);
	}

	private static String b64(String s) {
		// NO_WRAP keeps the encoded text on a single line, with no trailing newline.
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	private static List<VelritoPurchase> owned() throws Exception {
		// The two lists are parallel: data entry i belongs with signature i, and that pairing
		// builds each VelritoPurchase.
		Bundle b = IInAppBillingService.Stub.asInterface(null).getPurchases(3, "bb", "inapp", null);
		List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), signs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		List<VelritoPurchase> list = new ArrayList<VelritoPurchase>();
		for (int i = 0; i < data.size(); i++) {
			list.add(new VelritoPurchase(data.get(i), signs.get(i)));
		}
		return list;
	}

	@Test
	public void payListShowsTheServersMethodsAndOpensThem() throws Exception {
		game("0").ObvaNia("Hero", "r1");
		ListView list = payList();
		// The Google Play row, row 0, shows no name text.
		String[] labels = { "", "Game card", "MPoint", "Credit card", "ATM transfer" };
		for (int i = 0; i < 5; i++) {
			assertEquals(labels[i], ((TextView) list.getChildAt(i).findViewById(R.id.eff_newpay_name)).getText().toString());
		}
		// the card logo, as the server draws it
		ImageView logo = list.getChildAt(1).findViewById(R.id.eff_logo_newpay);
		idleUntil(() -> logo.getBackground() instanceof BitmapDrawable);
		// Pixel (2, 2) of the logo bitmap must match the colour that the server draws.
		assertEquals(0xFFFBBC05, ((BitmapDrawable) logo.getBackground()).getBitmap().getPixel(2, 2));

		// A card-type row opens the server's web page in a browser, with the game code BB, the
		// user id and server code 3 as query parameters.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent page = shadowOf(getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://egdc.gameplatform.example/pay/card.jsp?gamecode=BB&userid=" + account.uid + "&servercode=3",
				page.getDataString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent google = shadowOf(getApplication()).getNextStartedActivity();
		assertEquals(VelritoGooglePayActivity.class.getName(), google.getComponent().getClassName());
		String extras = "";
		// All six extras are joined with ';' so that a single assertion checks them in order; a
		// missing extra would show up as "null".
		for (String key : "sv uid gameCode serverName roleName rid".split(" ")) {
			extras += google.getStringExtra(key) + ";";
		}
		assertEquals("3;" + account.uid + ";BB;Server 3;Hero;r1;", extras);
	}

	@Test
	public void guestBindsWhenAskedAndGoesOnToPay() throws Exception {
		// A guest account: the prompt appears, and its positive button opens the bind screen.
		game("1").ObvaNia("Hero", "r1");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VelritoBindActivity bind = next(VelritoBindActivity.class);
		((TextView) bind.findViewById(R.id.eff_bind_input_name)).setText("guestpayer" + account.uid);
		((TextView) bind.findViewById(R.id.eff_bind_input_pw)).setText("secret22");
		((TextView) bind.findViewById(R.id.eff_bind_input_conpw)).setText("secret22");
		bind.findViewById(R.id.eff_bind_submit).performClick();
		// The bind is complete when the server holds the account as state "0" and the game has
		// been sent a new OnLogin message carrying the same uid.
		idleUntil(() -> "0".equals(account.state) && lastSent("OnLogin") != null);
		assertTrue(lastSent("OnLogin").contains(account.uid));
		// After the bind, the pay list opens without any further call from the game.
		payList();
	}

	@Test
	public void promptIsSkippedOrDeclinedStraightToThePayList() throws Exception {
		// no prompt: the platform holds this guest as bound
		Unity3DAcitvity game = game("1");
		// Only the server's copy is changed, after the local login was saved as "1"; the missing
		// prompt shows that the server's state decides.
		account.state = "0";
		game.ObvaNia("Hero", "r1");
		payList();
		// Robolectric resets its dialog record between tests, so null here means that no prompt
		// was shown in this test.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// asked, and paying as a guest
		game("1").ObvaNia("Hero", "r1");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pay as guest", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		payList();
	}

	@Test
	public void googlePayListsProductsOrdersAndPlayRefuses() throws Exception {
		VelritoGooglePayActivity pay = googlePay();
		GridView grid = pay.findViewById(R.id.eff_googlepay_list);
		// titles from Play's details, the month card first
		assertEquals(SKU + "monthcard30 ", ((TextView) grid.getChildAt(0).findViewById(R.id.eff_google_item_coin)).getText());
		// Row 4 holds the longest price text, and it must fit within its row.
		View wide = grid.getChildAt(4); // "USD 24.99", a single text across its row
		assertTrue(wide.findViewById(R.id.eff_google_item_equal).getWidth() <= wide.findViewById(R.id.eff_google_item_root).getWidth());
		PayEndpoints.Order order = tap(pay, 1);
		// googleOrderId stays null because Play refused the purchase, so no Play order id was ever
		// recorded.
		assertEquals(account.uid + " 3 r1 null", order.uid + " " + order.sv + " " + order.rid + " " + order.googleOrderId);
	}

	@Test
	public void billingThatCannotBeSetUpShowsNotSupported() throws Exception {
		// Binding to the billing service fails, so setup of the Google Play screen fails.
		shadowOf(getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		VelritoGooglePayActivity pay = googleRow();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Google Play billing is not available on this device.", ((TextView) shadowOf(dialog).getView()).getText());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button closes the screen.
		idleUntil(pay::isFinishing);
	}

	@Test
	public void openingTheScreenSupplementsPaidOrdersInOneMessage() throws Exception {
		VelritoGooglePayActivity pay = googlePay();
		// Two orders are tapped, then each is paid in Play with a payload that names it.
		PayEndpoints.Order a = tap(pay, 1), b = tap(pay, 2);
		paid("diamond60", a.oid);
		paid("diamond300", b.oid);
		pay.finish();
		// The reopened screen finds both owned purchases on start and reports them together in one
		// toast.
		String message = toastAfter(() -> Robolectric.buildActivity(VelritoGooglePayActivity.class, pay.getIntent()).setup());
		String one = SKU + "diamond60 ", two = SKU + "diamond300 ";
		// Both titles are joined with a comma, in either order.
		assertTrue(message, message.equals(one + "," + two + " delivered.") || message.equals(two + "," + one + " delivered."));
		// Each delivered order receives its Play order id, and the purchases are consumed, which
		// leaves none owned.
		idleUntil(() -> a.googleOrderId != null && b.googleOrderId != null);
		assertEquals(0, owned().size());
	}

	@Test
	public void aCompletedPurchaseIsDeliveredOnlyWithItsOrdersPayload() throws Exception {
		VelritoGooglePayActivity pay = googlePay();
		PayEndpoints.Order order = tap(pay, 1);
		ObvaNiaResult ok = new ObvaNiaResult(0, "paid");
		// Two payloads that match no order: "BB1" in Base64, and "%%", which is not valid Base64.
		// Neither is delivered.
		for (String payload : new String[] { b64("BB1"), "%%" }) {
			IInAppBillingService.Stub.addPurchase(SKU + "diamond60", payload);
			// consumeAll() at the end of each pass keeps the newly added purchase at index 0.
			VelritoPurchase p = owned().get(0);
			assertEquals("The purchase could not be verified.", toastAfter(() -> pay.mPurchaseFinishedListener.onIabPurchaseFinished(ok, p)));
			consumeAll();
		}
		// Only a payload that carries the tapped order's id is delivered; the purchase is then
		// consumed and its Play order id is stored on the order.
		VelritoPurchase p = paid("diamond60", order.oid);
		assertEquals(SKU + "diamond60  purchased.", toastAfter(() -> pay.mPurchaseFinishedListener.onIabPurchaseFinished(ok, p)));
		assertEquals(p.getOrderId(), order.googleOrderId);
		assertEquals(0, owned().size());
	}

	@Test
	public void payRequestsWithoutTheServersTokenAndSignatureAreRefused() throws Exception {
		VelritoGooglePayActivity pay = googlePay();
		GridView grid = pay.findViewById(R.id.eff_googlepay_list);
		PlatformServer s = server();
		// The server is shared by every test, so the original keys are kept here and put back in
		// the finally block.
		String[] keys = s.payKeys.clone();
		try { // the server checks each request's token and signature with its key
			// Key 0 is checked when the order is created; a wrong key means no order and a
			// different toast.
			s.payKeys[0] = "other";
			assertEquals("Could not create the order.", toastAfter(() -> grid.performItemClick(grid.getChildAt(1), 1, 1)));
			s.payKeys[0] = keys[0];
			PayEndpoints.Order order = tap(pay, 1);
			VelritoPurchase p = paid("diamond60", order.oid);
			// Key 1 is checked when the finished purchase is reported, which fails that report.
			s.payKeys[1] = "other";
			assertEquals(SKU + "diamond60  payment failed.",
					toastAfter(() -> pay.mPurchaseFinishedListener.onIabPurchaseFinished(new ObvaNiaResult(0, "paid"), p)));
			// Key 2 is checked at the delivery made when the screen reopens; the failure leaves
			// the order without a Play order id and the purchase still owned, so delivery can be
			// tried again.
			s.payKeys[2] = "other";
			pay.finish();
			assertEquals(SKU + "diamond60  delivery failed. It will be retried.",
					toastAfter(() -> Robolectric.buildActivity(VelritoGooglePayActivity.class, pay.getIntent()).setup()));
			assertEquals(null, order.googleOrderId);
			assertEquals(1, owned().size());
		} finally {
			System.arraycopy(keys, 0, s.payKeys, 0, 3);
		}
	}

	@Test
	public void billingHelperReportsRefusedAndMalformedAnswers() throws Exception {
		Bundle answer = new Bundle();
		// Both calls return the same Bundle, so each change to answer below alters the next reply.
		shadowOf(getApplication()).setComponentNameAndServiceForBindService(null, new IInAppBillingService.Stub() {
			@Override
			public Bundle getPurchases(int api, String pkg, String type, String token) {
				return answer;
			}

			@Override
			public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(getApplication(), 0, new Intent(), 0));
				return answer;
			}
		});
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ObvaNiaUtil util = new ObvaNiaUtil(act);
		List<Integer> codes = new ArrayList<Integer>();
		// Setup reports 0 through this callback, which is the first code in the list.
		util.startSetup(r -> codes.add(r.getResponse()));
		idleUntil(() -> codes.size() == 1);
		// An inventory query whose reply carries RESPONSE_CODE 6 throws, and the exception holds
		// that code.
		answer.putInt("RESPONSE_CODE", 6);
		codes.add(inventory(util));
		answer.putInt("RESPONSE_CODE", 0);
		// A success code with purchase data that is not JSON fails the query with -1002.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(List.of("{not json")));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(List.of("sig")));
		codes.add(inventory(util));
		// Play hands back a purchase that is not JSON
		util.launchPurchaseFlow(act, "sku", 7, (r, p) -> codes.add(r.getResponse()), "payload");
		// handleActivityResult returns true for its own request code 7 and passes -1002 to the
		// purchase listener.
		assertTrue(util.handleActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{not json")));
		assertEquals(List.of(0, 6, -1002, -1002), codes);
	}

	/**
	 * Maps a successful query to 0 and a failed query to its response code, so both outcomes can
	 * share one list of codes.
	 */
	private static int inventory(ObvaNiaUtil util) {
		try {
			util.queryInventory(false, null, null);
			return 0;
		} catch (ObvaNiaException e) {
			return e.getResult().getResponse();
		}
	}
}
