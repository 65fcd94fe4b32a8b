/*
 * Stand-in for the operator's virtual-numbers server, which can't be had here. It speaks the
 * app's protocol (POST form fields, JSON replies with the status as text) and keeps its state in
 * memory. The number given at its start stands in for the mobile network, which identifies the
 * phone on a GPRS validation.
 *
 * Start: java stubs/VnServer.java <port> <number of the phone's mobile connection>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class VnServer {

	private static final String OK = "200";
	private static final String BAD_REQUEST = "400";
	private static final String FORBIDDEN = "403";
	private static final String NOT_FOUND = "404";
	private static final String CONFLICT = "409";

	/** Days each product lasts; extending adds one more such period. */
	private static final Map<String, Integer> DAYS = Map.of("VN1", 1, "VN7", 7, "VN30", 30);
	private static final Map<String, String> NAMES = Map.of("VN1", "Day", "VN7", "Week", "VN30", "Month");

	private final HttpServer server;
	private final String connectionMsisdn;
	private final Set<String> validated = new HashSet<>();
	private final Map<String, Map<String, String>> numbers = new LinkedHashMap<>();
	private final Map<String, Integer> lastIssued = new HashMap<>();
	private final Random random = new Random();

	public VnServer(int port, String connectionMsisdn) throws IOException {
		this.connectionMsisdn = connectionMsisdn;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		VnServer vnServer = new VnServer(Integer.parseInt(args[0]), args[1]);
		vnServer.start();
		System.out.println("Virtual-numbers server on 127.0.0.1:" + args[0] + ", phone " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply = "{}";
		} else {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				reply = form.containsKey("method") ? validate(form) : act(form);
			}
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private String validate(Map<String, String> form) {
		String method = form.get("method");
		Map<String, String> reply = reply("method", method, BAD_REQUEST);
		if ("gprsvalidation".equals(method)) {
			validated.add(connectionMsisdn);
			reply.put("status", OK);
			reply.put("msisdn", connectionMsisdn);
		} else if ("smsvalidation".equals(method) && country(form.getOrDefault("msisdn", "")) != null) {
			System.out.printf("SMS to %s: your validation code is %04d%n", form.get("msisdn"), random.nextInt(10000));
			reply.put("status", OK);
		}
		return json(reply);
	}

	private String act(Map<String, String> form) {
		String action = form.getOrDefault("action", "");
		String caller = form.getOrDefault("msisdn", "");
		Map<String, String> reply = reply("action", action, FORBIDDEN);
		if (!validated.contains(caller)) {
			return json(reply);
		}
		if (action.equals("subscribe")) {
			return subscribe(caller, form.getOrDefault("product", ""), reply);
		}
		if (action.equals("interface_active")) {
			return list(caller, reply);
		}
		Map<String, String> number = numbers.get(form.getOrDefault("virtual_number", ""));
		if (number == null || !number.get("owner").equals(caller) || number.get("active").equals("0")) {
			reply.put("status", NOT_FOUND);
			return json(reply);
		}
		String state = number.get("active");
		reply.put("status", CONFLICT);
		switch (action) {
		case "pause_subscription":
			if (state.equals("1")) change(number, "active", "2", reply);
			break;
		case "resume_subscription":
			if (state.equals("2")) change(number, "active", "1", reply);
			break;
		case "cancel_subscription":
			change(number, "active", "0", reply);
			break;
		case "extend_subscription":
			String end = plusDays(number.get("end_date"), DAYS.get(number.get("code")));
			change(number, "end_date", end, reply);
			reply.put("end_date", end);
			break;
		default:
			reply.put("status", BAD_REQUEST);
		}
		return json(reply);
	}

	private String subscribe(String caller, String product, Map<String, String> reply) {
		if (!DAYS.containsKey(product)) {
			reply.put("status", BAD_REQUEST);
			return json(reply);
		}
		String prefix = country(caller);
		// Numbers are issued in turn from the country's range, so none is in use twice
		int next = lastIssued.merge(prefix, 1, Integer::sum);
		String virtualNumber = prefix + (prefix.equals("370") ? "6" : "5") + String.format("%07d", next);
		String start = format(Calendar.getInstance());
		Map<String, String> number = new LinkedHashMap<>();
		number.put("virtual_number", virtualNumber);
		number.put("active", "1");
		number.put("start_date", start);
		number.put("end_date", plusDays(start, DAYS.get(product)));
		number.put("name", NAMES.get(product));
		number.put("code", product);
		number.put("owner", caller);
		numbers.put(virtualNumber, number);
		reply.put("status", OK);
		reply.put("virtual_number", virtualNumber);
		return json(reply);
	}

	private String list(String caller, Map<String, String> reply) {
		List<String> data = new ArrayList<>();
		for (Map<String, String> number : numbers.values()) {
			if (number.get("owner").equals(caller) && !number.get("active").equals("0")) {
				Map<String, String> shown = new LinkedHashMap<>(number);
				shown.remove("owner");
				data.add(json(shown));
			}
		}
		reply.put("status", OK);
		String body = json(reply);
		if (data.isEmpty()) {
			return body;
		}
		return body.substring(0, body.length() - 1) + ",\"data\":[" + String.join(",", data) + "]}";
	}

	private static void change(Map<String, String> number, String field, String value, Map<String, String> reply) {
		number.put(field, value);
		reply.put("status", OK);
		reply.put("virtual_number", number.get("virtual_number"));
	}

	/** "370" or "372" for a well-formed Lithuanian or Estonian number, else null. */
	private static String country(String msisdn) {
		if (msisdn.matches("3706\\d{7}")) return "370";
		if (msisdn.matches("372\\d{7,8}")) return "372";
		return null;
	}

	private static Map<String, String> reply(String kind, String name, String status) {
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put(kind, name);
		reply.put("status", status);
		return reply;
	}

	private static String plusDays(String date, int days) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
		c.add(Calendar.DAY_OF_MONTH, days);
		return format(c);
	}

	private static String format(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	private static String json(Map<String, String> fields) {
		StringBuilder out = new StringBuilder("{");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (out.length() > 1) out.append(',');
			out.append(quote(field.getKey())).append(':').append(quote(field.getValue()));
		}
		return out.append('}').toString();
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
