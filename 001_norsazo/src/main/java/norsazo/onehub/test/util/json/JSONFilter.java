package norsazo.onehub.test.util.json;

import java.util.ArrayList;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class JSONFilter {

	/**
	 * Replaces the values given by all system properties starting with "ignore.json" by
	 * '--IGNORED--'. Each property value is a slash-separated path of member names from the root,
	 * eg. props.put("ignore.json.1", "header/created"); arrays on the way are walked element by
	 * element, so "items/id" clears the id of every item.
	 *
	 * @param json
	 * @return json with the ignored values cleared (pretty-printed), or the input unchanged when
	 *         no rule is set
	 */
	public static String clearIgnoredNodes(String json) {
		ArrayList<String> ignoredNodes = new ArrayList<String>();
		for (Map.Entry<Object, Object> configEntry : System.getProperties().entrySet()) {
			if (((String) configEntry.getKey()).startsWith("ignore.json")) {
				ignoredNodes.add((String) configEntry.getValue());
			}
		}
		if (ignoredNodes.isEmpty()) {
			return json;
		}

		JsonElement root = JsonParser.parseString(json);
		for (String ignoredNode : ignoredNodes) {
			clearNode(root, ignoredNode.replaceFirst("^/+", "").split("/"), 0);
		}
		return new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create().toJson(root);
	}

	private static void clearNode(JsonElement element, String[] keys, int index) {
		if (element.isJsonArray()) {
			for (JsonElement item : element.getAsJsonArray()) {
				clearNode(item, keys, index);
			}
		} else if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			if (!object.has(keys[index])) {
				return;
			}
			if (index == keys.length - 1) {
				object.add(keys[index], new JsonPrimitive("--IGNORED--"));
			} else {
				clearNode(object.get(keys[index]), keys, index + 1);
			}
		}
	}
}
