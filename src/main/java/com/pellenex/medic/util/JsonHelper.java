/*
 * Converts between beans, maps and org.json objects by reflection over the methods a class
 * declares itself (getDeclaredMethods, so inherited getters and setters are skipped). Getter and
 * setter names map to keys by dropping the three-letter prefix and lower-casing the next letter,
 * e.g. getUserName gives "userName". The String overloads parse the JSON first and then delegate
 * to the map versions.
 */
package com.pellenex.medic.util;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	/**
	 * JavaBean转换成Map
	 * 
	 * @param object
	 * @return
	 */
	public static Map toMap(Object object) {
		Map map = new HashMap();
		Object value = null;
		for (Method m : object.getClass().getDeclaredMethods()) {
			try {
				// Any failing method, such as a private or argument-taking getter, or a method
				// named just "get" (whose empty remainder makes charAt(0) throw), is printed and
				// skipped.
				if (m.getName().startsWith("get")) {
					String field = m.getName();
					field = field.substring(field.indexOf("get") + 3);
					field = field.toLowerCase().charAt(0) + field.substring(1);
					value = m.invoke(object, (Object[]) null);

					if (value == null) {
						value = "";
					}
					// Values are stored as their toString text, and a null becomes "", so the
					// result holds only strings.
					map.put(field, value.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * JSON转换成Map
	 * 
	 * @param str
	 * @return
	 * @throws JSONException
	 */
	public static Map toMap(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		@SuppressWarnings("rawtypes")
		Map map = new HashMap();
		@SuppressWarnings("rawtypes")
		Iterator it = json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			map.put(key, json.getString(key));
		}
		return map;
	}

	/**
	 * JavaBean转换成JSONObject
	 * 
	 * @param object
	 * @return
	 */
	public static JSONObject toJSON(Object object) {
		return new JSONObject(toMap(object));
	}

	/**
	 * Map转换成Object
	 * 
	 * @param object
	 * @param data
	 * @return
	 */
	public static Object toJavaBean(Object object, Map data) {
		for (Method m : object.getClass().getDeclaredMethods()) {
			try {
				if (m.getName().startsWith("set")) {
					String field = m.getName();
					field = field.substring(field.indexOf("set") + 3);
					field = field.toLowerCase().charAt(0) + field.substring(1);

					// A missing key passes null; a setter with a primitive or mismatched parameter
					// type then throws, and the catch below silently leaves that property unset.
					m.invoke(object, new Object[] { data.get(field) });
				}
			} catch (Exception e) {
			}
		}
		return object;
	}

	public static void toJavaBean(Object object, String str)
			throws ParseException, JSONException {
		JSONObject json = new JSONObject(str);
		toJavaBean(object, toMap(json.toString()));
	}
}
