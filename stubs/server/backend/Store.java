// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// the store, loaded from the data file at start, kept in memory and changed by the requests (never written back).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The data file is one JSON object of arrays of plain objects; every id, flag and number is a string unless said.
 * <pre>
 * _comment    what the file is (not read)
 * settings    {version, noTestWarning, poll_seconds (number)}                                   (an object, not an array)
 * majors      {major_id, major_name}
 * subjects    {subject_id, subject_name}                      exam subjects: 专业实务, 实践能力
 * schools     {school_id, school_name, province}              SelSchool2 groups them by province
 * classes     {class_id, class_name, school_id}
 * users       {user_id, login_name, password, user_name, mobile_num, identity_card, qq, sex, education_type,
 *              user_type ("1" student, "2" teacher), role_id, school_id, class_id}
 * cards       {card_id, card_no (16 digits), card_pw, majors [major_id..], school_must "0"/"1", school_id (fixed school or ""),
 *              role_id, user_type, unit_id, resources {testOnline: ["同步练习",...], video: [...], ... any of the 12 login keys},
 *              user_id ("" = not bound yet), major_id and join_school_id (set at binding)}
 *              A user's login resources are the union of the resources of the cards whose user_id is theirs.
 * chapters    {chapter_id, chapter_name, major_id}
 * sections    {section_id, section_name, chapter_id}          ("unit" in the Q&amp;A and video trees)
 * exampoints  {point_id, point_name, section_id, is_free "y"/"n", history_years, ep_analysis}
 * questions   {test_id, chapter_id, section_id, point_id, subject_id, test_type (单选题/多选题/案例分析题),
 *              level (不应该错/必须掌握/继续努力), common_title, topic, options [..], true_answer ("B", "A;;C";
 *              "1".. for 案例分析题), analysis, video_id ("" none)}      exam_dtl_id = test_id
 * papers      {paper_id, paper_name, exam_type ("1" mock, "2" sprint, "3" national, "7" prediction), major_id,
 *              parts [{km_id, subject_id, total_time (minutes), score_each, test_ids [..]}]}
 * answers     {answer_id, user_id, source (practice/qr/video/paper/mistakes), exam_type, paper_id, km_id, section_id,
 *              test_ids [..], answers [..] (one label string per test_id, "" unanswered), submitted "0"/"1",
 *              surplus_time (minutes), score, time ("yyyy-MM-dd HH:mm:ss")}
 * videos      {video_id, kind ("train" training video / "answer" explanation video), video_name, lecturer,
 *              video_time (number, ms), chapter_id, section_id, point_id, file_id, video_answer_desc,
 *              thumbnail_url (path on this server), files [{Name, Value}] (the VIEWGOOD file list)}
 * video_plays {user_id, video_id, play_time (number, ms)}
 * courses     {course_id, course_name, price, intro}          the book list page
 * qa          {qa_id, user_id, major_id, chapter_id, section_id, exam_dtl_id, qa_title, contents, op_date,
 *              status ("q" asked, "a" answered), reply_contents, reply_user_id}
 * votes       {qa_id, user_id}
 * messages    {msg_id, msg_title, msg_content, send_time, user_id ("" = everyone), read_by [user_id..], deleted_by [..]}
 * dialogs     {stid, user_id (the student), question, create_date, answer ("" unanswered), answer_date, teacher_id,
 *              read_by [user_id..], deleted_by [..]}
 * sms         {mobile, code}                                  codes made by the SMS paths
 * </pre>
 * Unread (DialogPolling): a message is unread by a user it is for (user_id "" or theirs) unless in read_by or
 * deleted_by; a dialog is unread by its student when answered, by a teacher (user_type "2") when unanswered,
 * unless in read_by or deleted_by. A missing array reads as empty.
 */
public class Store {

	public final JsonObject root;

	Store(JsonObject root) {
		this.root = root;
	}

	public static Store load(String file) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		return new Store(JsonParser.parseString(text).getAsJsonObject());
	}

	/** The named array of the root, made empty when missing. */
	public JsonArray list(String name) {
		if (!root.has(name) || !root.get(name).isJsonArray()) {
			root.add(name, new JsonArray());
		}
		return root.getAsJsonArray(name);
	}

	public JsonObject settings() {
		if (!root.has("settings")) {
			root.add("settings", new JsonObject());
		}
		return root.getAsJsonObject("settings");
	}

	/** The first object of the list whose field equals value, or null. */
	public JsonObject find(String list, String field, String value) {
		for (JsonElement e : list(list)) {
			if (str(e.getAsJsonObject(), field).equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Every object of the list whose field equals value, in order. */
	public List<JsonObject> filter(String list, String field, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : list(list)) {
			if (str(e.getAsJsonObject(), field).equals(value)) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** One more than the largest numeric id in the list's field, as a string. */
	public String nextId(String list, String idField) {
		long max = 0;
		for (JsonElement e : list(list)) {
			try {
				max = Math.max(max, Long.parseLong(str(e.getAsJsonObject(), idField)));
			} catch (NumberFormatException ignored) {
			}
		}
		return String.valueOf(max + 1);
	}

	public JsonObject add(String list, JsonObject o) {
		list(list).add(o);
		return o;
	}

	/** The time stamp the store's records keep ("yyyy-MM-dd HH:mm:ss"). */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The field as a string; "" when missing or null. */
	public static String str(JsonObject o, String field) {
		JsonElement e = o == null ? null : o.get(field);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** The field as an array; an empty one when missing. */
	public static JsonArray arr(JsonObject o, String field) {
		JsonElement e = o == null ? null : o.get(field);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/** Whether the array holds the string. */
	public static boolean contains(JsonArray a, String s) {
		return a.contains(new JsonPrimitive(s));
	}

	/** An object from key, value pairs: a JsonElement value is kept, a Number or Boolean stays one, anything else is a string ("" for null). */
	public static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			String k = (String) kv[i];
			if (v instanceof JsonElement) {
				o.add(k, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(k, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(k, (Boolean) v);
			} else {
				o.addProperty(k, v == null ? "" : v.toString());
			}
		}
		return o;
	}
}
