// Stands in for the app's shop server: answers every …/Home request from shop-data.txt plus users, codes, addresses, orders and messages kept in memory.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ShopServer {
	static class Shop {
		String[] f;
		int[][] metrics = new int[2][];
		int metricCount;
		List<String[]> cells = new ArrayList<>();
		List<Group> banners = new ArrayList<>(), categories = new ArrayList<>();
		List<Item> items = new ArrayList<>();
		long a, b;
	}

	static class Group {
		int id;
		String name;
		String[] buttons, ids;
	}

	static class Item {
		Shop shop;
		int id, category, stock, sales, extra;
		String sub, name, brief, detail;
		float price, discount;
	}

	static class Order {
		int id, status, pay;
		String no, phone;
		float freight;
		String[] address;
		List<int[]> goods = new ArrayList<>();
		List<Float> prices = new ArrayList<>();
	}

	private static int port = -1;
	private static long locationVersion;
	private static final Map<String, Shop> shops = new LinkedHashMap<>();
	private static final Map<Integer, Item> items = new HashMap<>();
	private static final Map<Integer, int[]> imageSizes = new HashMap<>();
	private static final Map<String, String> users = new HashMap<>(), codes = new HashMap<>();
	private static final Map<String, Map<Integer, String[]>> addresses = new HashMap<>();
	private static final Map<String, Integer> addressKeys = new HashMap<>();
	private static final List<Order> orders = new ArrayList<>();
	private static final List<String[]> messages = new ArrayList<>();
	private static final Map<String, byte[]> images = new HashMap<>();
	private static final Random random = new Random();
	private static int nextId = 1, keySeq;

	public static synchronized int start() {
		if (port != -1)
			return port;
		try {
			load();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ShopServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "shop-server");
				t.setDaemon(true);
				return t;
			}));
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			port = server.getAddress().getPort();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Sends every plain-HTTP request made in this JVM through this local server as a proxy,
		// except those to local hosts, so the app's calls to its remote shop server are answered
		// here; a remote server could not change these client-side settings.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
		return port;
	}

	public static synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	private static void load() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(ShopServer.class.getResourceAsStream("shop-data.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			Shop s = shops.get(f[f[0].equals("order") ? 2 : 1]);
			switch (f[0]) {
			case "location":
				locationVersion = Long.parseLong(f[1]);
				break;
			case "user":
				users.put(f[1], f[2]);
				break;
			case "shop":
				s = new Shop();
				s.f = f;
				s.a = Long.parseLong(f[14]);
				s.b = Long.parseLong(f[15]);
				shops.put(f[1], s);
				break;
			case "metrics":
				s.metrics[s.metricCount++] = ints(f[2].split(" "));
				break;
			case "cell":
				s.cells.add(f);
				break;
			case "banner":
			case "category":
				Group g = new Group();
				g.id = Integer.parseInt(f[2]);
				g.name = f[3];
				if (f[0].equals("banner")) {
					g.ids = f[4].split(" ");
					s.banners.add(g);
					imageSizes.put(g.id, new int[] {640, 240});
				} else {
					g.buttons = f[4].split(";");
					s.categories.add(g);
					imageSizes.put(g.id, new int[] {640, 200});
				}
				break;
			case "item":
				Item i = new Item();
				i.shop = s;
				i.id = Integer.parseInt(f[2]);
				i.category = Integer.parseInt(f[3]);
				i.sub = f[4];
				i.name = f[5];
				i.brief = f[6];
				i.price = Float.parseFloat(f[7]);
				i.discount = Float.parseFloat(f[8]);
				i.stock = Integer.parseInt(f[9]);
				i.sales = Integer.parseInt(f[10]);
				i.extra = Integer.parseInt(f[11]);
				i.detail = f[12];
				s.items.add(i);
				items.put(i.id, i);
				break;
			case "address":
				addressBook(f[1]).put(nextId++, new String[] {f[2], f[3], f[4], f[5]});
				addressKeys.put(f[1], ++keySeq);
				break;
			case "order":
				Order o = newOrder(f[1], Integer.parseInt(f[4]), Float.parseFloat(f[5]), new String[] {f[6], f[7], f[8], f[9]});
				o.status = Integer.parseInt(f[3]);
				for (String goods : f[10].split(" ")) {
					int[] g2 = ints(goods.split(":"));
					o.goods.add(g2);
					o.prices.add(items.get(g2[0]).discount);
				}
				break;
			}
		}
		in.close();
	}

	private static int[] ints(String[] text) {
		int[] v = new int[text.length];
		for (int i = 0; i < v.length; i++)
			v[i] = Integer.parseInt(text[i].trim());
		return v;
	}

	private static Map<Integer, String[]> addressBook(String phone) {
		return addresses.computeIfAbsent(phone, k -> new LinkedHashMap<>());
	}

	private static Order newOrder(String phone, int pay, float freight, String[] address) {
		Order o = new Order();
		o.id = nextId++;
		o.no = String.format("%ty%<tm%<td%<tH%<tM%<tS%04d", new Date(), o.id);
		o.phone = phone;
		o.pay = pay;
		o.freight = freight;
		o.address = address;
		orders.add(0, o);
		return o;
	}

	private static void handle(HttpExchange x) throws IOException {
		byte[] out;
		try {
			String query = x.getRequestURI().getRawQuery();
			if (x.getRequestMethod().equals("POST") && x.getRequestURI().getPath().endsWith("/Home")) {
				out = answer(decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			} else {
				out = page(query == null ? "" : query).getBytes(StandardCharsets.UTF_8);
				x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			}
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
		} catch (Exception e) {
			x.sendResponseHeaders(500, -1);
		}
		x.close();
	}

	private static Map<String, String> decode(String body) {
		Map<String, String> raw = new HashMap<>(), p = new HashMap<>();
		for (String field : body.split("&")) {
			int e = field.indexOf('=');
			if (e > 0)
				raw.put(field.substring(0, e), field.substring(e + 1));
		}
		int eid = Integer.parseInt(new String(Base64.getMimeDecoder().decode(raw.remove("70")), StandardCharsets.ISO_8859_1).trim());
		byte pad = (byte) (eid ^ eid >> 8 ^ eid >> 16 ^ eid >> 24);
		for (Map.Entry<String, String> e : raw.entrySet()) {
			byte[] b = Base64.getMimeDecoder().decode(e.getValue());
			for (int i = 0; i < b.length; i++)
				b[i] ^= pad;
			p.put(e.getKey(), new String(b));
		}
		return p;
	}

	private static synchronized String page(String query) {
		Map<String, String> p = new HashMap<>();
		for (String field : query.split("&"))
			p.put(field.substring(0, Math.max(0, field.indexOf('='))), field.substring(field.indexOf('=') + 1));
		Item i = p.containsKey("39") ? items.get(num(p.get("39"))) : null;
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		if (i != null)
			sb.append("<h3>").append(i.name).append("</h3><p>").append(i.brief.replace("\\n", "<br>")).append("</p><p>").append(i.detail).append("</p><p>￥").append(i.discount).append("</p>");
		else
			for (Shop s : shops.values())
				sb.append("<p>").append(s.f[1]).append(' ').append(s.f[12]).append('-').append(s.f[13]).append("</p>");
		return sb.append("</body></html>").toString();
	}

	private static int num(String text) {
		return text == null ? 0 : (int) Float.parseFloat(text.trim());
	}

	private static synchronized byte[] answer(Map<String, String> p) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		Shop s = shops.get(p.get("41"));
		String user = p.get("45");
		Item item = p.getOrDefault("39", "").matches("\\d+") ? items.get(num(p.get("39"))) : null;
		if (item != null && s != null && item.shop != s)
			item = null;
		List<Item> list;
		switch (num(p.get("0"))) {
		case 1:
			o.writeFloat(Float.parseFloat(s.f[16]));
			string(o, s.f[17]);
			o.writeLong(s.b);
			o.writeFloat(Float.parseFloat(s.f[10]));
			o.writeFloat(Float.parseFloat(s.f[11]));
			for (int[] m : s.metrics)
				for (int v : m)
					o.writeInt(v);
			o.writeInt(s.banners.size());
			for (Group g : s.banners) {
				o.writeInt(g.id);
				string(o, g.name);
				o.writeLong(s.b);
				o.writeInt(0);
			}
			o.writeInt(s.categories.size());
			for (Group g : s.categories) {
				o.writeInt(g.id);
				string(o, g.name);
				o.writeLong(s.b);
				o.writeInt(g.buttons.length);
				for (String button : g.buttons) {
					String[] b = button.split(",");
					string(o, b[0]);
					for (int i = 1; i < 6; i++)
						o.writeInt(Integer.parseInt(b[i]));
				}
				o.writeInt(0);
			}
			break;
		case 2:
			o.writeLong(s.a);
			o.writeLong(s.b);
			break;
		case 3:
			o.writeLong(locationVersion);
			break;
		case 4:
		case 7:
			o.write(image(p.get("39")));
			break;
		case 6:
			o.writeInt(item == null ? 0 : 1);
			if (item != null)
				item(o, item);
			break;
		case 8:
			String[] ids = p.get("39").trim().split("\\s+");
			o.writeInt(ids.length);
			for (String id : ids) {
				Item i = items.get(num(id));
				o.writeInt(i == null || i.shop != s ? 0 : i.stock);
			}
			break;
		case 9:
			o.writeInt(s.items.size());
			for (Item i : s.items)
				string(o, i.name);
			break;
		case 10:
		case 11:
			list = num(p.get("0")) == 10 ? group(s, num(p.get("39"))) : search(s, p.get("37"));
			if (p.get("42") != null && !p.get("42").equals("全部子类"))
				list.removeIf(i -> !i.sub.equals(p.get("42")));
			if ("30".equals(p.get("28")))
				list.sort(Comparator.comparingInt(i -> -i.sales));
			else if ("31".equals(p.get("28")))
				list.sort("34".equals(p.get("32")) ? Comparator.comparingDouble((Item i) -> i.discount).reversed() : Comparator.comparingDouble((Item i) -> i.discount));
			o.writeLong(s.a);
			o.writeLong(s.b);
			page(o, list, p);
			break;
		case 12:
		case 13:
			list = num(p.get("0")) == 12 ? group(s, num(p.get("39"))) : search(s, p.get("37"));
			Set<String> subs = new LinkedHashSet<>();
			for (Item i : list)
				subs.add(i.sub);
			o.writeInt(subs.size());
			for (String sub : subs)
				string(o, sub);
			break;
		case 14:
			o.writeInt(item == null ? 0 : 1);
			if (item != null) {
				list = new ArrayList<>();
				for (Item i : s.items)
					if (i.category == item.category && i != item)
						list.add(i);
				page(o, list, p);
			}
			break;
		case 15:
			double lat = Double.parseDouble(p.get("43")), lng = Double.parseDouble(p.get("44"));
			List<Shop> near = new ArrayList<>();
			for (Shop n : shops.values())
				if (Math.abs(Double.parseDouble(n.f[2]) - lat) < 0.2 && Math.abs(Double.parseDouble(n.f[3]) - lng) < 0.2)
					near.add(n);
			o.writeLong(locationVersion);
			o.writeInt(near.size());
			for (Shop n : near) {
				string(o, n.f[1]);
				for (int i = 2; i < 8; i++)
					o.writeDouble(Double.parseDouble(n.f[i]));
				o.writeInt(Integer.parseInt(n.f[8]));
				o.writeInt(Integer.parseInt(n.f[9]));
				o.writeInt(n.cells.size());
				for (String[] c : n.cells) {
					o.writeFloat(Float.parseFloat(c[2]));
					o.writeInt(List.of("num", "opt", "text").indexOf(c[3]));
					if (c[3].equals("num")) {
						string(o, c[4]);
						o.writeInt(Integer.parseInt(c[5]));
						o.writeInt(Integer.parseInt(c[6]));
					} else if (c[3].equals("opt")) {
						String[] options = c[4].split(",");
						o.writeInt(options.length);
						for (String option : options)
							string(o, option);
					}
				}
			}
			break;
		case 16:
			if (users.containsKey(user)) {
				o.writeInt(-1);
			} else if (useCode(user, p.get("71"))) {
				users.put(user, p.get("46"));
				o.writeInt(1);
			} else {
				o.writeInt(0);
			}
			break;
		case 17:
			if (user != null && user.matches("\\d{11}")) {
				int low = (int) Math.pow(10, 3 + random.nextInt(3));
				String code = String.valueOf(low + random.nextInt(9 * low));
				codes.put(user, code);
				System.out.println("code for " + user + ": " + code);
				o.writeInt(1);
			} else {
				o.writeInt(0);
			}
			break;
		case 18:
			o.writeInt(user != null && users.containsKey(user) && users.get(user).equals(p.get("46")) ? 1 : 0);
			break;
		case 19:
			if (users.containsKey(user) && useCode(user, p.get("71"))) {
				users.put(user, p.get("46"));
				o.writeInt(1);
			} else {
				o.writeInt(0);
			}
			break;
		case 20:
			int id = num(p.get("39"));
			Map<Integer, String[]> book = users.containsKey(user) ? addressBook(user) : Map.of();
			if (!users.containsKey(user) || !shops.containsKey(p.get("47")) || id != -1 && !book.containsKey(id)) {
				o.writeInt(-1);
				break;
			}
			if (id == -1)
				id = nextId++;
			book.put(id, new String[] {p.get("47"), p.get("48"), p.get("49"), p.get("50")});
			addressKeys.put(user, ++keySeq);
			o.writeInt(id);
			break;
		case 21:
			boolean removed = addresses.getOrDefault(user, new HashMap<>()).remove(num(p.get("39"))) != null;
			if (removed)
				addressKeys.put(user, ++keySeq);
			o.writeInt(removed ? 1 : 0);
			break;
		case 22:
			book = addresses.getOrDefault(user, Map.of());
			o.writeInt(book.size());
			for (Map.Entry<Integer, String[]> e : book.entrySet()) {
				o.writeInt(e.getKey());
				for (String v : e.getValue())
					string(o, v);
			}
			break;
		case 23:
			o.writeInt(users.containsKey(user) ? 1 : 0);
			if (users.containsKey(user))
				string(o, user + "#" + addressKeys.getOrDefault(user, 0));
			break;
		case 24:
			o.writeInt(order(s, user, p));
			break;
		case 25:
		case 26:
			List<Order> mine = new ArrayList<>();
			for (Order r : orders)
				if (r.phone.equals(user) && (r.status < 2) == (num(p.get("0")) == 25))
					mine.add(r);
			o.writeInt(mine.size());
			for (int i = Math.max(0, num(p.get("35"))); i < Math.min(mine.size(), num(p.get("35")) + num(p.get("36"))); i++) {
				Order r = mine.get(i);
				o.writeInt(r.id);
				string(o, r.no);
				o.writeInt(r.status);
				o.writeInt(r.pay);
				o.writeFloat(r.freight);
				o.writeInt(r.goods.size());
				for (int j = 0; j < r.goods.size(); j++) {
					o.writeInt(r.goods.get(j)[0]);
					o.writeInt(r.goods.get(j)[1]);
					o.writeLong(items.get(r.goods.get(j)[0]).shop.a);
					o.writeFloat(r.prices.get(j));
				}
				for (String v : r.address)
					string(o, v);
			}
			break;
		case 27:
			String text = p.get("54");
			if (text != null && !text.isBlank())
				messages.add(new String[] {user, text});
			o.writeInt(text != null && !text.isBlank() ? 1 : 0);
			break;
		default:
			o.writeInt(0);
		}
		return bytes.toByteArray();
	}

	private static boolean useCode(String phone, String code) {
		return code != null && code.equals(codes.get(phone)) && codes.remove(phone) != null;
	}

	private static int order(Shop s, String user, Map<String, String> p) {
		if (s == null || !users.containsKey(user))
			return -1;
		int now = LocalTime.now().toSecondOfDay() / 60;
		if (now < minutes(s.f[12]) || now >= minutes(s.f[13]))
			return -2;
		String[] address = addresses.getOrDefault(user, Map.of()).get(num(p.get("39")));
		String[] goods = p.getOrDefault("53", "").trim().split("\\s+");
		if (address == null || goods.length < 3)
			return -1;
		for (int i = 0; i + 2 < goods.length; i += 3) {
			Item item = items.get(num(goods[i]));
			if (item == null || item.shop != s || num(goods[i + 1]) <= 0 || item.stock < num(goods[i + 1]))
				return -1;
		}
		Order o = newOrder(user, num(p.get("51")), Float.parseFloat(p.getOrDefault("52", "0")), address.clone());
		for (int i = 0; i + 2 < goods.length; i += 3) {
			Item item = items.get(num(goods[i]));
			int count = num(goods[i + 1]);
			item.stock -= count;
			item.sales += count;
			o.goods.add(new int[] {item.id, count});
			o.prices.add(item.discount);
		}
		return o.id;
	}

	private static int minutes(String time) {
		String[] hm = time.split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	private static List<Item> group(Shop s, int id) {
		List<Item> list = new ArrayList<>();
		for (Group g : s.banners)
			if (g.id == id)
				for (String i : g.ids)
					list.add(items.get(Integer.parseInt(i)));
		for (Item i : s.items)
			if (i.category == id)
				list.add(i);
		return list;
	}

	private static List<Item> search(Shop s, String keyword) {
		List<Item> list = new ArrayList<>();
		for (Item i : s.items) {
			boolean match = false;
			for (String word : keyword.split(" ")) {
				if (word.isEmpty())
					continue;
				match = (i.name + " " + i.brief).contains(word);
				if (!match)
					break;
			}
			if (match)
				list.add(i);
		}
		return list;
	}

	private static void page(DataOutputStream o, List<Item> list, Map<String, String> p) throws IOException {
		o.writeInt(list.size());
		int from = Math.max(0, num(p.get("35")));
		for (int i = from; i < Math.min(list.size(), from + num(p.get("36"))); i++)
			item(o, list.get(i));
	}

	private static void item(DataOutputStream o, Item i) throws IOException {
		o.writeInt(i.id);
		string(o, i.name);
		string(o, i.brief);
		o.writeInt(i.detail.isEmpty() ? 0 : 1);
		o.writeFloat(i.price);
		o.writeFloat(i.discount);
		o.writeInt(i.sales);
		o.writeInt(i.stock);
		o.writeInt(1 + i.extra);
		for (int k = 0; k <= i.extra; k++)
			o.writeLong(i.shop.a);
	}

	private static void string(DataOutputStream o, String text) throws IOException {
		byte[] b = text.getBytes("unicode");
		o.writeInt(b.length);
		o.write(b);
	}

	private static byte[] image(String name) throws IOException {
		byte[] png = images.get(name);
		if (png != null)
			return png;
		int[] size = name.contains("_") ? null : imageSizes.get(num(name));
		int w = size == null ? 200 : size[0], h = size == null ? 200 : size[1];
		int rgb = name.hashCode() * 0x9E3779B1 | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + w * 3];
		for (int x = 0; x < w; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		for (int y = 0; y < h; y++)
			z.write(row);
		z.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] {8, 2, 0, 0, 0});
		chunk(o, "IHDR", header.toByteArray());
		chunk(o, "IDAT", raw.toByteArray());
		chunk(o, "IEND", new byte[0]);
		images.put(name, bytes.toByteArray());
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}
}
