package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the integration server's client context. It calls the server over HTTP: a service
 * "folder:name" is invoked with POST http://host:port/invoke/folder:name, the pipeline sent as a
 * JSON object with Basic authentication, and the JSON answer read back into IData (objects become
 * IData, arrays of objects IData[], other arrays Object[]).
 */
public class Context {

	private static final Gson GSON = new Gson();

	private String user;
	private String pass;
	private String hostPort;

	public boolean isConnected() {
		return hostPort != null;
	}

	public void setAuthentication(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}

	/** Checks that "host:port" is reachable and keeps it for later calls. */
	public void connect(String hostPort) throws ServiceException {
		int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
		if (colon < 0) {
			throw new ServiceException("Server address must be host:port: " + hostPort);
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 10000);
		} catch (IOException | NumberFormatException e) {
			throw new ServiceException("Cannot connect to " + hostPort + ": " + e, e);
		}
		this.hostPort = hostPort;
	}

	public IData invoke(NSName service, IData input) throws ServiceException {
		if (!isConnected()) {
			throw new ServiceException("Not connected");
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + hostPort + "/invoke/" + service).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json");
			if (user != null) {
				String credentials = user + ":" + (pass == null ? "" : pass);
				conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(GSON.toJson(toJson(input)).getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = in == null ? "" : readAll(in);
			if (status != 200) {
				throw new ServiceException("Service " + service + " failed: HTTP " + status + " " + conn.getResponseMessage() + " " + body);
			}
			return (IData) fromJson(JsonParser.parseString(body));
		} catch (IOException | RuntimeException e) {
			throw new ServiceException("Service " + service + " failed: " + e, e);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			stream.transferTo(buffer);
			return buffer.toString(StandardCharsets.UTF_8);
		}
	}

	private static JsonElement toJson(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		} else if (value instanceof IData) {
			JsonObject object = new JsonObject();
			IDataCursor cursor = ((IData) value).getCursor();
			while (cursor.next()) {
				object.add(cursor.getKey(), toJson(cursor.getValue()));
			}
			return object;
		} else if (value instanceof Object[]) {
			JsonArray array = new JsonArray();
			for (Object item : (Object[]) value) {
				array.add(toJson(item));
			}
			return array;
		} else if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		} else if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		return new JsonPrimitive(value.toString());
	}

	private static Object fromJson(JsonElement json) {
		if (json == null || json.isJsonNull()) {
			return null;
		} else if (json.isJsonObject()) {
			IData idata = IDataFactory.create();
			IDataCursor cursor = idata.getCursor();
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
				IDataUtil.put(cursor, entry.getKey(), fromJson(entry.getValue()));
			}
			return idata;
		} else if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			boolean allObjects = true;
			for (JsonElement item : array) {
				allObjects &= item.isJsonObject();
			}
			Object[] values = allObjects ? new IData[array.size()] : new Object[array.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = fromJson(array.get(i));
			}
			return values;
		}
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		} else if (primitive.isNumber()) {
			String text = primitive.getAsString();
			if (text.matches("-?\\d{1,9}")) {
				return Integer.valueOf(text);
			}
			return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
		}
		return primitive.getAsString();
	}
}
