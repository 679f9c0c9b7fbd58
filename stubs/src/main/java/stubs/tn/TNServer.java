/*
 * Serves HTTP requests on the loopback address through handle, which first compares the
 * Authorization header with the Basic value built from the table and then dispatches on the
 * request path. Received documents pass through the synchronized receive, which picks a doctype by
 * content type, creates bizdoc JSON objects with register and keeps them in the docs map, where
 * viewAs later looks them up by InternalID. Identifiers from newId join the start time and a
 * shared counter, both in hex. Because receive changes bizdocs under the server's lock, viewAs
 * copies them and reply serializes them under that same lock.
 */
package stubs.tn;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the integration server's TN (document exchange) component, for onehub-test's
 * regression runs. It listens on 127.0.0.1 only and, like the server, challenges every request
 * without Basic credentials with 401 and answers JSON (Content-Type application/json).
 *
 * <ul>
 * <li>POST on the receive URL (url.receive) with an XML, JSON or EDI document, or on the flat-file
 * URL (url.flatfile) with Sender, Receiver and DocumentType query parameters: registers the
 * document with a new InternalID, recognises its document type, sender and receiver, and delivers
 * it unchanged, as the processed output, into the output folder as InternalID plus an extension
 * (set as Attributes.ci_OutputFilename). An EDI interchange becomes an envelope document related
 * to its payload (X12: envelope, group, transaction set; UN/EDIFACT: envelope, message). Answers
 * {"bizdoc": ...}; an unrecognised document ends DONE W/ ERRORS with $errorInfo.</li>
 * <li>/invoke/oh.dev.tn:getDoctypeType {doctypeName}: {doctypeType} from the doctype table.</li>
 * <li>/invoke/wm.tn.doc:viewAs {internalId, getRelated}: {bizdoc[, relatedDocs]}.</li>
 * </ul>
 *
 * The doctype table is a properties file: "doctype.NAME = TYPE|MATCH|SENDER|RECEIVER|DOCID" with
 * TYPE 1 XML (MATCH, SENDER, RECEIVER, DOCID are XPaths), 2 flat file (nothing more), 3 EDI (MATCH
 * is the X12 transaction set or UN/EDIFACT message type; partners come from the envelope) or 4
 * JSON (slash-separated member paths); "partners = ID,ID,..." are the known partners' external
 * IDs (others get the unknown partner ID); optional url.receive, url.flatfile, user, pass.
 *
 * Usage: java -cp onehub-test.jar stubs.tn.TNServer PORT DOCTYPE-TABLE OUTPUT-DIR
 */
public class TNServer {

	static final String UNKNOWN_PARTNER = "000000000000000000000000";

	private final Gson gson = new Gson();
	private final long started = System.currentTimeMillis();
	private final AtomicLong counter = new AtomicLong();
	private final Map<String, String[]> doctypes = new LinkedHashMap<>();
	private final Map<String, String> doctypeIds = new HashMap<>();
	private final Map<String, String> partnerIds = new HashMap<>();
	private final Map<String, JsonObject> docs = new ConcurrentHashMap<>();
	private final File outputDir;
	private final String receiveUrl;
	private final String flatFileUrl;
	private final String authorization;

	public TNServer(Properties table, File outputDir) {
		this.outputDir = outputDir;
		for (String key : table.stringPropertyNames()) {
			if (key.startsWith("doctype.")) {
				String name = key.substring("doctype.".length());
				doctypes.put(name, (table.getProperty(key) + "|||||").split("\\|", -1));
				doctypeIds.put(name, newId());
			}
		}
		for (String partner : table.getProperty("partners", "").split(",")) {
			if (!partner.trim().isEmpty()) {
				partnerIds.put(partner.trim(), newId());
			}
		}
		receiveUrl = table.getProperty("url.receive", "/invoke/oh.runtime.pub.services:receive");
		flatFileUrl = table.getProperty("url.flatfile", "/invoke/oh.runtime.pub.services:receiveFlatFile");
		String credentials = table.getProperty("user", "Administrator") + ":" + table.getProperty("pass", "manage");
		authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: java -cp onehub-test.jar stubs.tn.TNServer PORT DOCTYPE-TABLE OUTPUT-DIR");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("TN stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts a server on 127.0.0.1 (port 0 picks a free port). */
	public static HttpServer start(int port, File table, File outputDir) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(table)) {
			props.load(in);
		}
		outputDir.mkdirs();
		TNServer tn = new TNServer(props, outputDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", tn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private String newId() {
		return String.format("%011x%013x", started, counter.incrementAndGet());
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Integration Server\"");
				reply(exchange, 401, error("Access denied"));
			} else if (path.equals(receiveUrl)) {
				String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
				reply(exchange, 200, receive(new String(body, StandardCharsets.UTF_8), contentType, null));
			} else if (path.equals(flatFileUrl)) {
				reply(exchange, 200, receive(new String(body, StandardCharsets.UTF_8), "text/plain", query(exchange.getRequestURI().getRawQuery())));
			} else if (path.equals("/invoke/oh.dev.tn:getDoctypeType")) {
				JsonObject output = new JsonObject();
				String[] doctype = doctypes.get(string(pipeline(body), "doctypeName"));
				if (doctype != null) {
					output.addProperty("doctypeType", doctype[0].trim());
				}
				reply(exchange, 200, output);
			} else if (path.equals("/invoke/wm.tn.doc:viewAs")) {
				JsonObject input = pipeline(body);
				String internalId = string(input, "internalId");
				JsonObject bizdoc = internalId == null ? null : docs.get(internalId);
				if (bizdoc == null) {
					reply(exchange, 500, error("No document with InternalID " + internalId));
					return;
				}
				JsonObject output = new JsonObject();
				synchronized (this) {
					output.add("bizdoc", bizdoc.deepCopy());
					if ("true".equalsIgnoreCase(string(input, "getRelated"))) {
						output.add("relatedDocs", bizdoc.get("Relationships").deepCopy());
					}
				}
				reply(exchange, 200, output);
			} else {
				reply(exchange, 404, error("Service not found: " + path));
			}
		} catch (Exception e) {
			reply(exchange, 500, error(e.toString()));
		}
	}

	/** Registers, recognises and delivers one document; returns the receive pipeline. */
	private synchronized JsonObject receive(String content, String contentType, Map<String, String> params) throws Exception {
		JsonObject output = new JsonObject();
		JsonObject bizdoc;
		String ext;
		String error = null;
		JsonObject payload;
		if (params != null) {
			ext = ".txt";
			String[] doctype = doctypes.get(params.get("DocumentType"));
			boolean known = doctype != null && doctype[0].trim().equals("2");
			bizdoc = payload = register(known ? params.get("DocumentType") : null, params.get("Sender"), params.get("Receiver"), null);
			if (!known) {
				error = "Unknown flat file document type: " + params.get("DocumentType");
			}
		} else if (contentType.contains("xml")) {
			ext = ".xml";
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			XPath xpath = XPathFactory.newInstance().newXPath();
			String name = null;
			for (Map.Entry<String, String[]> doctype : doctypes.entrySet()) {
				String[] d = doctype.getValue();
				if (d[0].trim().equals("1") && (Boolean) xpath.evaluate("boolean(" + d[1] + ")", xml, XPathConstants.BOOLEAN)) {
					name = doctype.getKey();
					break;
				}
			}
			String[] d = name == null ? new String[5] : doctypes.get(name);
			bizdoc = payload = register(name, xpathValue(xpath, d[2], xml), xpathValue(xpath, d[3], xml), xpathValue(xpath, d[4], xml));
		} else if (contentType.contains("json")) {
			ext = ".json";
			JsonElement json = JsonParser.parseString(content);
			String name = null;
			for (Map.Entry<String, String[]> doctype : doctypes.entrySet()) {
				if (doctype.getValue()[0].trim().equals("4") && jsonValue(json, doctype.getValue()[1]) != null) {
					name = doctype.getKey();
					break;
				}
			}
			String[] d = name == null ? new String[5] : doctypes.get(name);
			bizdoc = payload = register(name, jsonValue(json, d[2]), jsonValue(json, d[3]), jsonValue(json, d[4]));
		} else if (contentType.contains("edi")) {
			ext = ".edi";
			Edi edi = new Edi(content);
			String name = null;
			for (Map.Entry<String, String[]> doctype : doctypes.entrySet()) {
				if (doctype.getValue()[0].trim().equals("3") && doctype.getValue()[1].trim().equals(edi.messageType)) {
					name = doctype.getKey();
				}
			}
			bizdoc = register(edi.x12 ? "X12 Envelope" : "UN/EDIFACT Envelope", edi.sender, edi.receiver, edi.controlNumber);
			JsonObject parent = bizdoc;
			if (edi.x12) {
				parent = register("X12 Group", edi.sender, edi.receiver, edi.groupNumber);
				relate(bizdoc, parent);
			}
			payload = register(name, edi.sender, edi.receiver, edi.messageNumber);
			relate(parent, payload);
			bizdoc.addProperty("SystemStatus", "DONE");
			if (parent != bizdoc) {
				parent.addProperty("SystemStatus", "DONE");
			}
		} else {
			ext = "";
			bizdoc = payload = register(null, null, null, null);
			error = "Unsupported content type: " + contentType;
		}

		if (error == null && payload.getAsJsonObject("DocType").get("TypeName").getAsString().equals("Unknown")) {
			error = "Document type not recognized";
		}
		if (error == null) {
			String outputFilename = payload.get("InternalID").getAsString() + ext;
			Files.write(new File(outputDir, outputFilename).toPath(), content.getBytes(StandardCharsets.UTF_8));
			payload.getAsJsonObject("Attributes").addProperty("ci_OutputFilename", outputFilename);
			payload.addProperty("SystemStatus", "DONE");
			payload.addProperty("UserStatus", "DELIVERED");
			output.add("bizdoc", bizdoc.deepCopy());
		} else {
			payload.addProperty("SystemStatus", "DONE W/ ERRORS");
			payload.addProperty("UserStatus", "ERROR");
			JsonObject errorPipeline = new JsonObject();
			errorPipeline.add("lastError", error(error));
			errorPipeline.add("bizdoc", bizdoc.deepCopy());
			JsonObject errorInfo = error(error);
			errorInfo.add("$pipeline", errorPipeline);
			output.add("$errorInfo", errorInfo);
		}
		return output;
	}

	private JsonObject register(String doctypeName, String sender, String receiver, String documentId) {
		JsonObject bizdoc = new JsonObject();
		String internalId = newId();
		bizdoc.addProperty("InternalID", internalId);
		bizdoc.addProperty("DocumentID", documentId == null || documentId.isEmpty() ? internalId : documentId);
		bizdoc.addProperty("SenderID", sender == null ? UNKNOWN_PARTNER : partnerIds.getOrDefault(sender.trim(), UNKNOWN_PARTNER));
		bizdoc.addProperty("ReceiverID", receiver == null ? UNKNOWN_PARTNER : partnerIds.getOrDefault(receiver.trim(), UNKNOWN_PARTNER));
		JsonObject doctype = new JsonObject();
		doctype.addProperty("TypeName", doctypeName == null ? "Unknown" : doctypeName);
		doctype.addProperty("TypeID", doctypeName == null ? UNKNOWN_PARTNER : doctypeIds.computeIfAbsent(doctypeName, n -> newId()));
		bizdoc.add("DocType", doctype);
		bizdoc.addProperty("SystemStatus", "NEW");
		bizdoc.addProperty("UserStatus", "");
		bizdoc.add("Attributes", new JsonObject());
		bizdoc.add("Relationships", new JsonArray());
		docs.put(internalId, bizdoc);
		return bizdoc;
	}

	private void relate(JsonObject from, JsonObject to) {
		JsonObject relationship = new JsonObject();
		relationship.add("from", from.get("InternalID"));
		relationship.add("to", to.get("InternalID"));
		relationship.addProperty("relationship", from.getAsJsonObject("DocType").get("TypeName").getAsString());
		from.getAsJsonArray("Relationships").add(relationship);
		to.getAsJsonArray("Relationships").add(relationship);
	}

	private static String xpathValue(XPath xpath, String expression, Document xml) throws Exception {
		return expression == null || expression.trim().isEmpty() ? null : xpath.evaluate(expression, xml);
	}

	private static String jsonValue(JsonElement json, String path) {
		if (path == null || path.trim().isEmpty()) {
			return null;
		}
		for (String key : path.trim().split("/")) {
			if (json == null || !json.isJsonObject()) {
				return null;
			}
			json = json.getAsJsonObject().get(key);
		}
		return json == null || json.isJsonNull() ? null : json.isJsonPrimitive() ? json.getAsString() : json.toString();
	}

	/** The interchange parts the stand-in reads from an X12 or UN/EDIFACT document. */
	private static class Edi {
		boolean x12;
		String sender, receiver, controlNumber, groupNumber, messageType, messageNumber;

		Edi(String content) {
			String text = content.trim();
			x12 = text.startsWith("ISA");
			String element = x12 ? String.valueOf(text.charAt(3)) : "+";
			String component = ":";
			String segment = x12 ? String.valueOf(text.charAt(105)) : "'";
			if (text.startsWith("UNA")) {
				component = String.valueOf(text.charAt(3));
				element = String.valueOf(text.charAt(4));
				segment = String.valueOf(text.charAt(8));
				text = text.substring(9);
			}
			for (String seg : text.split(java.util.regex.Pattern.quote(segment))) {
				String[] e = seg.trim().split(java.util.regex.Pattern.quote(element), -1);
				if (x12 && e[0].equals("ISA")) {
					sender = e[6].trim();
					receiver = e[8].trim();
					controlNumber = e[13].trim();
				} else if (x12 && e[0].equals("GS") && groupNumber == null) {
					groupNumber = e[6];
				} else if (x12 && e[0].equals("ST") && messageType == null) {
					messageType = e[1];
					messageNumber = e[2];
				} else if (e[0].equals("UNB")) {
					sender = e[2].split(java.util.regex.Pattern.quote(component))[0];
					receiver = e[3].split(java.util.regex.Pattern.quote(component))[0];
					controlNumber = e[5];
				} else if (e[0].equals("UNH") && messageType == null) {
					messageNumber = e[1];
					messageType = e[2].split(java.util.regex.Pattern.quote(component))[0];
				}
			}
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static JsonObject pipeline(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
	}

	private static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}

	private void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes;
		synchronized (this) {
			bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
