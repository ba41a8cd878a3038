package cz.drabevex.libs.config.json;

import java.util.TreeMap;

/**
 * JSON object with sorted keys, written by {@link JsonUtils#serializeObjectValue}.
 */
public class SimpleJsonObject extends TreeMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
