/*
 * Wraps Jackson 1 (org.codehaus) to convert between JSON text, beans, maps and lists, sharing one
 * static ObjectMapper and JsonFactory. Every conversion method returns null on any exception
 * instead of throwing, so callers must check for null. beanToMap works by serialising with
 * beanToJson and parsing the text back into a HashMap.
 */
package com.pellenex.medic.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class MyJsonUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		// With this off, parsing rejects unquoted field names such as {a:1}.
		MAPPER.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, false);
	}

	private static final JsonFactory JSONFACTORY = new JsonFactory();

	/**
	 * 对象转json
	 */
	public static String beanToJson(Object data) {
		JsonGenerator gen = null;
		// 300 is only the starting buffer size; the writer grows as needed.
		StringWriter sw = new StringWriter(300);
		try {
			gen = JSONFACTORY.createJsonGenerator(sw);
			MAPPER.writeValue(gen, data);
			return sw.toString();
		} catch (Exception ex) {
			return null;
		} finally {
			if (gen != null) {
				try {
					gen.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * json转对象
	 */
	@SuppressWarnings("rawtypes")
	public static Object jsonToBean(String json, Class clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * bean,array转为map
	 * 
	 * @param obj
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> beanToMap(Object obj) {
		try {
			// If beanToJson fails it returns null, reading that null throws, and the result is
			// null.
			return MAPPER.readValue(beanToJson(obj), HashMap.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * json转map
	 * 
	 * @param json
	 * @param isChild
	 *            是否把子节点手动转成json字符串
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> jsonToMap(String json, boolean isChild) {
		try {
			Map<String, Object> map = MAPPER.readValue(json, HashMap.class);
			// With isChild, nested arrays and objects are replaced by their JSON text, e.g.
			// {"a":[1,2],"b":3} gives a = "[1,2]" while b stays the number 3.
			if (isChild) {
				@SuppressWarnings("rawtypes")
				Iterator it = map.entrySet().iterator();
				Entry item = null;
				while (it.hasNext()) {
					item = (Entry) it.next();
					if (item.getValue() instanceof Collection
							|| item.getValue() instanceof Map) {
						item.setValue(beanToJson(item.getValue()));
					}
				}
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 写Json数组字符串
	 * 
	 * @param data
	 * @return
	 */
	public static String listToJson(List<Map<String, String>> data) {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = null;
		try {
			gen = JSONFACTORY.createJsonGenerator(sw);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(gen, data);
			gen.flush();
			return sw.toString();
		} catch (Exception ex) {
			return null;
		} finally {
			if (gen != null) {
				try {
					gen.flush();
					gen.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * json数组字符串转换为list
	 * 
	 * @param json
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "resource", "rawtypes" })
	public static List<Map<String, String>> jsonToList(String json) {
		try {
			// A null, empty or all-whitespace input returns null before any parsing.
			if (json == null || "".equals(json.trim()))
				return null;

			// 获取 json 解析器
			JsonParser jp = JSONFACTORY.createJsonParser(new StringReader(json));
			ObjectMapper mapper = new ObjectMapper();
			// 解析 list
			return mapper.readValue(jp, ArrayList.class);

		} catch (Exception e) {
			return null;
		}
	}

	public static class jsonParseException extends Exception {
		public jsonParseException(String msg) {
			super(msg);
		}
	}

}
