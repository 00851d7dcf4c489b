package com.velrito.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The platform stand-in's endpoints for pay-method list, bind prompt and the Google Play pay server (orders, coins, supplements). */
public class PayEndpoints {

	/** An order of the pay server; googleOrderId is set once the Google Play purchase for it is delivered. */
	public static class Order {
		public String oid, uid, sv, rid, sku, googleOrderId;
	}

	/** The pay methods every server offers (gold codes) and their logo colours. */
	static final String[] METHODS = { "google", "card", "mpoint", "creditcard", "atm" };
	private static final int[] COLORS = { 0x34A853, 0xFBBC05, 0x4285F4, 0xEA4335, 0x9E9E9E };
	private static final String HOST = "http://egdc.gameplatform.example";

	private final PlatformServer s;
	private final AtomicInteger nextOid = new AtomicInteger(100001);

	private PayEndpoints(PlatformServer s) {
		this.s = s;
	}

	static void register(PlatformServer s) {
		PayEndpoints p = new PayEndpoints(s);
		s.route("/jsp/andMgLang.jsp", p::payList);
		s.route("/guessLogin.do?method=popUp", p::popUp);
		s.route("/googlePay/order.do", p::order);
		s.route("/googlePay/coin.do", p::coin);
		s.route("/googlePay/supplement.do", p::supplement);
		for (int i = 0; i < METHODS.length; i++) {
			s.serve("/images/pay_" + METHODS[i] + ".png", "image/png", logo(COLORS[i]));
		}
	}

	private PlatformServer.Account account(String uid) {
		return s.findAccount(a -> a.uid.equals(uid));
	}

	/** VelritoGetPayListAction (91000): each method with its logo and its page for this user and server. */
	private String payList(Map<String, String> p) {
		if (!"BB".equals(p.get("gamecode"))) {
			return PlatformServer.json("code", "11000");
		}
		String sc = p.get("servercode");
		if (account(p.get("userid")) == null || sc == null || sc.isEmpty()) {
			return PlatformServer.json("code", "21000");
		}
		StringBuilder arr = new StringBuilder();
		for (String code : METHODS) {
			arr.append(arr.length() == 0 ? "[" : ",").append(PlatformServer.json("goldcode", code, "goldpic_url",
					HOST + "/images/pay_" + code + ".png", "gold_url", HOST + "/pay/" + code + ".jsp?gamecode=BB&userid="
					+ p.get("userid") + "&servercode=" + sc, "areacode", "TW"));
		}
		return "{\"code\":\"91000\",\"infoArr\":" + arr + "]}";
	}

	/** VelritoPopBindAction: status 1 asks a guest whose account is not bound yet to bind before paying. */
	private String popUp(Map<String, String> p) {
		PlatformServer.Account a = account(p.get("uid"));
		return PlatformServer.json("status", a != null && "1".equals(a.state) ? 1 : 0);
	}

	/** OrdersRequestTask: authorization uid:gameCode:sv:time:signature:velrito; 2000 with the new oid. */
	private String order(Map<String, String> p) {
		String[] f = fields(p, 6);
		String key = s.payKeys[0];
		if (f == null || !token(p, f[0] + f[1] + f[3] + key) || !PlatformServer.md5(f[0] + f[2] + ";" + key + p.get("token") + f[3]).equals(f[4])
				|| account(f[0]) == null) {
			return PlatformServer.json("code", "2001");
		}
		Order o = new Order();
		o.oid = "BB" + nextOid.getAndIncrement();
		o.uid = f[0];
		o.sv = f[2];
		o.rid = p.get("rid");
		s.orders.add(o);
		return PlatformServer.json("code", "2000", "oid", o.oid);
	}

	/**
	 * CoinRequestTask: authorization uid:googleOrderId:oid:gameCode:sv:sku:sku:status:price:time:signature:
	 * signeddata:google_signature:velrito; delivers the order (3000) once.
	 */
	private String coin(Map<String, String> p) throws Exception {
		String[] f = fields(p, 14);
		String key = s.payKeys[1];
		if (f == null || !token(p, f[0] + f[5] + f[9] + f[6] + f[7] + f[8] + f[4] + f[2] + f[1] + key)
				|| !PlatformServer.md5(f[5] + f[1] + f[2] + ";" + f[4] + f[8] + f[7] + key + p.get("token") + f[9] + f[11] + f[12]).equals(f[10])) {
			return PlatformServer.json("code", "3002");
		}
		String purchase = purchase(f[11], f[12], f[1], f[5], f[7]);
		Order o = purchase == null || !f[2].equals(payload(purchase)) ? null : order(f[2], f[0], f[4]);
		if (o == null || !deliver(o, f[5], f[1])) {
			return PlatformServer.json("code", "3002");
		}
		return PlatformServer.json("code", "3000", "epoint", f[8]);
	}

	/**
	 * SupplementOrdersRequestTask: authorization uid:googleOrderId:gameCode:sv:sku:sku:status:price:time:signature:
	 * signeddata:google_signature:velrito; the order is the purchase's payload: 3001 when delivered now, 3000 when
	 * this purchase was delivered before (it only needs consuming).
	 */
	private String supplement(Map<String, String> p) throws Exception {
		String[] f = fields(p, 13);
		String key = s.payKeys[2];
		if (f == null || !token(p, f[0] + f[3] + f[4] + f[5] + f[7] + f[6] + f[8] + f[1] + key)
				|| !PlatformServer.md5(f[0] + f[3] + f[1] + f[4] + ";" + f[6] + f[7] + key + p.get("token") + f[8] + f[10] + f[11]).equals(f[9])) {
			return PlatformServer.json("code", "3002");
		}
		String purchase = purchase(f[10], f[11], f[1], f[4], f[6]);
		Order o = purchase == null ? null : order(payload(purchase), f[0], f[3]);
		if (o != null && f[1].equals(o.googleOrderId)) {
			return PlatformServer.json("code", "3000");
		}
		if (o == null || !deliver(o, f[4], f[1])) {
			return PlatformServer.json("code", "3002");
		}
		return PlatformServer.json("code", "3001");
	}

	private Order order(String oid, String uid, String sv) {
		for (Order o : s.orders) {
			if (o.oid.equals(oid) && o.uid.equals(uid) && o.sv.equals(sv)) {
				return o;
			}
		}
		return null;
	}

	/** Delivers an order once: false when it was delivered before. */
	private static synchronized boolean deliver(Order o, String sku, String googleOrderId) {
		if (o.googleOrderId != null) {
			return false;
		}
		o.sku = sku;
		o.googleOrderId = googleOrderId;
		return true;
	}

	/** The decoded authorization's fields, or null when it is not n fields ending in "velrito". */
	private static String[] fields(Map<String, String> p, int n) {
		try {
			String[] f = new String(Base64.getDecoder().decode(p.get("authorization")), StandardCharsets.UTF_8).split(":", -1);
			return f.length == n && "velrito".equals(f[n - 1]) ? f : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The token is characters 7 to 23 of the MD5 of its source, in lower case. */
	private static boolean token(Map<String, String> p, String source) {
		return PlatformServer.md5(source).substring(7, 23).toLowerCase().equals(p.get("token"));
	}

	/**
	 * The Google Play purchase data when its signature (Base64 of the SHA-256 of the data, as the billing stand-in
	 * signs) holds and it is the purchased item and order named; null otherwise.
	 */
	private static String purchase(String signedData, String googleSignature, String googleOrderId, String sku, String status)
			throws Exception {
		byte[] data = Base64.getDecoder().decode(signedData);
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
		if (!expected.equals(new String(Base64.getDecoder().decode(googleSignature), StandardCharsets.UTF_8))) {
			return null;
		}
		String o = new String(data, StandardCharsets.UTF_8);
		boolean ok = googleOrderId.equals(field(o, "orderId")) && sku.equals(field(o, "productId"))
				&& "0".equals(field(o, "purchaseState")) && "1".equals(status);
		return ok ? o : null;
	}

	/** A string or number field of a flat JSON object, or "". */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
		return !m.find() ? "" : m.group(2) != null ? m.group(2).replace("\\/", "/") : m.group(3);
	}

	/** The order id carried in the purchase's developer payload (Base64), or "". */
	private static String payload(String purchase) {
		try {
			return new String(Base64.getDecoder().decode(field(purchase, "developerPayload")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** A plain square logo of one colour, as PNG. */
	private static byte[] logo(int rgb) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
