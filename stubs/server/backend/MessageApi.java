// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// the message centre: system messages and the dialogs between students and teachers (E43-E51), with read and
// deleted flags per user kept by the unread rules of Store's comment (AccountApi's DialogPolling counts by them).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import static backend.Store.arr;
import static backend.Store.contains;
import static backend.Store.obj;
import static backend.Store.str;

public class MessageApi {

	public static void register(Server s) {
		s.route("/Message/SysMessageList.do", MessageApi::sysMessageList);
		s.route("/Message/SysMessageContent.do", MessageApi::sysMessageContent);
		s.route("/Message/ReadAllMessage.do", MessageApi::readAll);
		s.route("/Message/DeleteMessage.do", MessageApi::deleteMessages);
		s.route("/Message/DialogList.do", MessageApi::dialogList);
		s.route("/Message/DialogStudentQuestion.do", MessageApi::studentQuestion);
		s.route("/Message/DialogContent.do", MessageApi::dialogContent);
		s.route("/Message/DialogTeacherAnswer.do", MessageApi::teacherAnswer);
		s.route("/Message/DeleteDialog.do", MessageApi::deleteDialogs);
	}

	/** The answer when the request has no session: error_code "2" (the question screens read it as an expired session). */
	private static JsonObject sessionOut() {
		return obj("error_code", "2", "error_msg", "登录已过期，请重新登录");
	}

	// ---- system messages ----

	/** The messages for the user (user_id "" or theirs) that they have not deleted, newest first. */
	private static List<JsonObject> messagesOf(Store store, String uid) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : store.list("messages")) {
			JsonObject m = e.getAsJsonObject();
			String to = str(m, "user_id");
			if ((to.isEmpty() || to.equals(uid)) && !contains(arr(m, "deleted_by"), uid)) {
				out.add(m);
			}
		}
		newestFirst(out, "send_time", "msg_id");
		return out;
	}

	private static JsonObject messageOf(Store store, String uid, String msgId) {
		for (JsonObject m : messagesOf(store, uid)) {
			if (str(m, "msg_id").equals(msgId)) {
				return m;
			}
		}
		return null;
	}

	static Object sysMessageList(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		String uid = str(user, "user_id");
		JsonArray data = new JsonArray();
		for (JsonObject m : page(r, messagesOf(r.store, uid))) {
			data.add(obj("msg_id", str(m, "msg_id"), "msg_title", str(m, "msg_title"), "send_time", str(m, "send_time"),
					"msg_status", contains(arr(m, "read_by"), uid) ? "1" : "0"));
		}
		return obj("error_code", "1", "data", data);
	}

	static Object sysMessageContent(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		JsonObject m = messageOf(r.store, str(user, "user_id"), r.param("msg_id"));
		if (m == null) {
			return obj("error_code", "0", "error_msg", "消息不存在");
		}
		markRead(m, str(user, "user_id"));
		JsonArray data = new JsonArray();
		data.add(obj("msg_id", str(m, "msg_id"), "msg_title", str(m, "msg_title"), "msg_content", str(m, "msg_content"),
				"send_time", str(m, "send_time")));
		return obj("error_code", "1", "data", data);
	}

	static Object deleteMessages(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		String uid = str(user, "user_id");
		for (String id : ids(r.param("msgIds"))) {
			JsonObject m = messageOf(r.store, uid, id);
			if (m != null) {
				flag(m, "deleted_by", uid);
			}
		}
		return obj("error_code", "1", "error_msg", "删除成功");
	}

	/** type "1": every system message of the user's list; type "2": every dialog of it. */
	static Object readAll(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		String uid = str(user, "user_id");
		List<JsonObject> all;
		if (r.param("type").equals("1")) {
			all = messagesOf(r.store, uid);
		} else if (r.param("type").equals("2")) {
			all = dialogsOf(r.store, user);
		} else {
			return obj("error_code", "0", "error_msg", "未知的消息类型");
		}
		for (JsonObject o : all) {
			markRead(o, uid);
		}
		return obj("error_code", "1", "error_msg", "已全部标为已读");
	}

	// ---- dialogs ----

	private static boolean isTeacher(JsonObject user) {
		return str(user, "user_type").equals("2");
	}

	/** A student's own dialogs, or every dialog for a teacher; less the ones the user deleted; newest first. */
	private static List<JsonObject> dialogsOf(Store store, JsonObject user) {
		String uid = str(user, "user_id");
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : store.list("dialogs")) {
			JsonObject d = e.getAsJsonObject();
			if ((isTeacher(user) || str(d, "user_id").equals(uid)) && !contains(arr(d, "deleted_by"), uid)) {
				out.add(d);
			}
		}
		newestFirst(out, "create_date", "stid");
		return out;
	}

	private static JsonObject dialogOf(Store store, JsonObject user, String stid) {
		for (JsonObject d : dialogsOf(store, user)) {
			if (str(d, "stid").equals(stid)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * "0" unanswered and unread, "1" unanswered and read, "2" answered and unread, "3" answered and read; unread as
	 * DialogPolling counts it (a teacher's unanswered ones, a student's answered ones, not in read_by).
	 */
	private static String status(JsonObject d, JsonObject user) {
		boolean answered = !str(d, "answer").isEmpty();
		boolean unread = answered != isTeacher(user) && !contains(arr(d, "read_by"), str(user, "user_id"));
		return answered ? (unread ? "2" : "3") : (unread ? "0" : "1");
	}

	static Object dialogList(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		JsonArray data = new JsonArray();
		for (JsonObject d : page(r, dialogsOf(r.store, user))) {
			data.add(obj("stid", str(d, "stid"), "status", status(d, user), "question", str(d, "question"),
					"answer", str(d, "answer"), "create_date", str(d, "create_date")));
		}
		return obj("error_code", "1", "user_type", str(user, "user_type"), "data", data);
	}

	static Object dialogContent(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		JsonObject d = dialogOf(r.store, user, r.param("stid"));
		if (d == null) {
			return obj("error_code", "0", "error_msg", "该交流不存在");
		}
		markRead(d, str(user, "user_id"));
		return obj("error_code", "1", "data", obj("stid", str(d, "stid"), "question", str(d, "question"),
				"answer", str(d, "answer"), "create_date", str(d, "create_date")));
	}

	static Object studentQuestion(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		if (isTeacher(user)) {
			return obj("error_code", "0", "error_msg", "只有学生可以提问");
		}
		String question = r.param("msg_question").trim();
		if (question.isEmpty()) {
			return obj("error_code", "0", "error_msg", "问题不能为空！");
		}
		r.store.add("dialogs", obj("stid", r.store.nextId("dialogs", "stid"), "user_id", str(user, "user_id"),
				"question", question, "create_date", Store.now(), "answer", "", "answer_date", "", "teacher_id", "",
				"read_by", new JsonArray(), "deleted_by", new JsonArray()));
		return obj("error_code", "1", "error_msg", "提问成功");
	}

	/** Saves the answer; read_by becomes the teacher alone, so the answer is unread by the student again. */
	static Object teacherAnswer(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		if (!isTeacher(user)) {
			return obj("error_code", "0", "error_msg", "只有老师可以回复");
		}
		JsonObject d = dialogOf(r.store, user, r.param("stid"));
		if (d == null) {
			return obj("error_code", "0", "error_msg", "该交流不存在");
		}
		if (!str(d, "answer").isEmpty()) {
			return obj("error_code", "0", "error_msg", "该问题已回复");
		}
		String answer = r.param("answer").trim();
		if (answer.isEmpty()) {
			return obj("error_code", "0", "error_msg", "回复不能为空！");
		}
		d.addProperty("answer", answer);
		d.addProperty("answer_date", Store.now());
		d.addProperty("teacher_id", str(user, "user_id"));
		JsonArray readBy = new JsonArray();
		readBy.add(str(user, "user_id"));
		d.add("read_by", readBy);
		return obj("error_code", "1", "error_msg", "回复成功");
	}

	static Object deleteDialogs(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return sessionOut();
		}
		for (String id : ids(r.param("msg_ids"))) {
			JsonObject d = dialogOf(r.store, user, id);
			if (d != null) {
				flag(d, "deleted_by", str(user, "user_id"));
			}
		}
		return obj("error_code", "1", "error_msg", "删除成功");
	}

	// ---- shared ----

	private static void markRead(JsonObject o, String uid) {
		flag(o, "read_by", uid);
	}

	/** Adds the user to the object's array (made when missing) once. */
	private static void flag(JsonObject o, String field, String uid) {
		JsonArray a = arr(o, field);
		if (!contains(a, uid)) {
			a.add(new JsonPrimitive(uid));
		}
		o.add(field, a);
	}

	/** The comma-joined ids, blanks dropped. */
	private static List<String> ids(String joined) {
		List<String> out = new ArrayList<>();
		for (String id : joined.split(",")) {
			if (!id.trim().isEmpty()) {
				out.add(id.trim());
			}
		}
		return out;
	}

	/** The page_num'th (from 1) slice of page_size (default 10) rows; a page below 1 is empty. */
	private static List<JsonObject> page(Req r, List<JsonObject> all) {
		int num;
		int size;
		try {
			num = Integer.parseInt(r.param("page_num"));
		} catch (NumberFormatException e) {
			num = 1;
		}
		try {
			size = Integer.parseInt(r.param("page_size"));
		} catch (NumberFormatException e) {
			size = 10;
		}
		if (num < 1 || size < 1) {
			return new ArrayList<>();
		}
		long from = (long) (num - 1) * size;
		return from >= all.size() ? new ArrayList<>() : all.subList((int) from, (int) Math.min(all.size(), from + size));
	}

	/** Sorts by the time field ("yyyy-MM-dd HH:mm:ss"), newest first, then by the numeric id, largest first. */
	private static void newestFirst(List<JsonObject> list, String timeField, String idField) {
		list.sort((a, b) -> {
			int c = str(b, timeField).compareTo(str(a, timeField));
			return c != 0 ? c : Long.compare(num(str(b, idField)), num(str(a, idField)));
		});
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
