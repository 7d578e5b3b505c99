// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// login, the hub's start-up calls, registration, password recovery, card binding and card activation (E1-E4, E6-E19, E34).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static backend.Store.arr;
import static backend.Store.contains;
import static backend.Store.obj;
import static backend.Store.str;

public class AccountApi {

	/** The login resources keys; every one is always sent. */
	static final String[] RESOURCE_KEYS = { "testOnline", "myFalseExam", "scoresRank", "weakKnolodge", "video", "myPlan",
			"message", "userInfo", "index", "examPoint", "qaOnline", "videoAnswer" };

	private static final SecureRandom RANDOM = new SecureRandom();

	public static void register(Server s) {
		s.route("/bus_syrj_security_check", AccountApi::login);
		s.route("/logout.do", r -> {
			r.logout();
			return obj("error_code", "1");
		});
		s.route("/switchInfoPhone/noTestWarning.do",
				r -> obj("error_code", "1", "noTestWarning", str(r.store.settings(), "noTestWarning")));
		s.route("/phone_qaOnline/getUserMajorList.do", AccountApi::userMajors);
		s.route("/phone_mac_check/check.do", r -> obj("status", "0", "msg", "本设备未获授权，不能使用本软件！"));
		s.route("/phoneservice/phoneversion.do", r -> obj("version", str(r.store.settings(), "version")));
		s.route("/Message/DialogPolling.do", AccountApi::dialogPolling);
		s.route("/perInfo/getUserInfo.do", AccountApi::userInfo);

		s.route("/registerphone/sendPhoneMessage.do", AccountApi::sendPhoneMessage);
		s.route("/registerphone/registerUser.do", AccountApi::registerUser);
		s.route("/phoneRetrievePassword/doRetrievepassword.do", AccountApi::retrievePassword);

		s.route("/phoneloginservice/querySchoolAndClass.do", AccountApi::querySchoolAndClass);
		s.route("/phoneloginservice/SelSchool2.do", AccountApi::selSchool);
		s.route("/phoneloginservice/SelClass.do", AccountApi::selClass);
		s.route("/phonePassword/shortmessagesend.do", AccountApi::shortMessageSend);
		s.route("/phoneloginservice/CheckuserInfo.do", AccountApi::checkUserInfo);
		s.route("/phoneloginservice/SaveCardbinding.do", AccountApi::saveCardBinding);

		s.route("/phonecardBinding/phonecheckCardBinding.do", AccountApi::checkCard);
		s.route("/phonecardBinding/phoneCardBindingSava.do", AccountApi::bindCard);
	}

	// ---- login and hub ----

	static Object login(Req r) {
		String name = r.param("loginname");
		String pw = r.param("password");
		JsonObject user = r.store.find("users", "login_name", name);
		if (user == null) {
			JsonObject card = r.store.find("cards", "card_no", name);
			if (card != null && !name.isEmpty() && str(card, "card_pw").equals(pw) && str(card, "user_id").isEmpty()) {
				return obj("status", "91", "majorlist", majorList(r.store, card),
						"cardinfolist", obj("card_id", str(card, "card_id"), "school_must", schoolMust(card),
								"school_id", str(card, "school_id")),
						"role_id", str(card, "role_id"), "unit_id", str(card, "unit_id"),
						"user_type", str(card, "user_type"));
			}
			return obj("status", "90", "msg", "用户名或密码错误");
		}
		if (!str(user, "password").equals(pw)) {
			return obj("status", "90", "msg", "用户名或密码错误");
		}
		String uid = str(user, "user_id");
		for (JsonObject card : r.store.filter("cards", "user_id", uid)) {
			if (schoolMust(card).equals("1") && (str(user, "school_id").isEmpty() || str(user, "class_id").isEmpty())) {
				return obj("status", "93", "msg", "您的信息没有维护正确，请去网站进行维护！");
			}
		}
		r.login(uid);
		return obj("status", "1", "userUID", uid, "resources", resources(r.store, uid));
	}

	/** Every resources key, each the union (in card order) of the arrays of the cards bound to the user. */
	static JsonObject resources(Store store, String userId) {
		JsonObject res = new JsonObject();
		for (String key : RESOURCE_KEYS) {
			JsonArray all = new JsonArray();
			for (JsonObject card : store.filter("cards", "user_id", userId)) {
				JsonElement granted = card.has("resources") ? card.getAsJsonObject("resources").get(key) : null;
				if (granted != null && granted.isJsonArray()) {
					for (JsonElement e : granted.getAsJsonArray()) {
						if (!all.contains(e)) {
							all.add(e);
						}
					}
				}
			}
			res.add(key, all);
		}
		return res;
	}

	/** The refusal to send when there is no user or their bound cards don't grant the login resource key, else null. */
	static JsonObject refusal(Store store, JsonObject user, String key) {
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		if (resources(store, str(user, "user_id")).getAsJsonArray(key).size() == 0) {
			return obj("status", "0", "msg", "您还没有开通该功能");
		}
		return null;
	}

	/** The majors of every card bound to the user. */
	static Set<String> majors(Store store, JsonObject user) {
		return majors(store, user, null, null);
	}

	/**
	 * The majors of the cards bound to the user; with a resources key, only of the cards whose own array under
	 * that key holds value (with a null value: holds anything).
	 */
	static Set<String> majors(Store store, JsonObject user, String key, String value) {
		Set<String> out = new HashSet<>();
		for (JsonObject card : store.filter("cards", "user_id", str(user, "user_id"))) {
			JsonArray granted = key == null ? null : arr(card.has("resources") ? card.getAsJsonObject("resources") : null, key);
			if (key == null || (value == null ? granted.size() > 0 : contains(granted, value))) {
				out.add(str(card, "major_id"));
			}
		}
		return out;
	}

	static Object userMajors(Req r) {
		JsonObject user = r.user("user_id");
		if (user == null) {
			return obj("status", "0", "msg", "用户不存在");
		}
		JsonArray data = new JsonArray();
		for (JsonObject card : r.store.filter("cards", "user_id", str(user, "user_id"))) {
			JsonObject major = r.store.find("majors", "major_id", str(card, "major_id"));
			JsonObject row = major == null ? null : obj("major_id", str(major, "major_id"), "major_name", str(major, "major_name"));
			if (row != null && !data.contains(row)) {
				data.add(row);
			}
		}
		if (data.size() == 0) {
			return obj("status", "0", "msg", "您还没有开通专业");
		}
		return obj("status", "1", "data", data);
	}

	static Object dialogPolling(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return obj("error_code", "0", "error_msg", "登录已过期，请重新登录");
		}
		String uid = str(user, "user_id");
		boolean teacher = str(user, "user_type").equals("2");
		int messages = 0;
		for (JsonElement e : r.store.list("messages")) {
			JsonObject m = e.getAsJsonObject();
			String to = str(m, "user_id");
			if ((to.isEmpty() || to.equals(uid)) && unseen(m, uid)) {
				messages++;
			}
		}
		int dialogs = 0;
		for (JsonElement e : r.store.list("dialogs")) {
			JsonObject d = e.getAsJsonObject();
			boolean answered = !str(d, "answer").isEmpty();
			boolean mine = teacher ? !answered : answered && str(d, "user_id").equals(uid);
			if (mine && unseen(d, uid)) {
				dialogs++;
			}
		}
		Object seconds = r.store.settings().has("poll_seconds") ? r.store.settings().get("poll_seconds") : 60;
		return obj("error_code", "1", "dialog_unread", dialogs, "message_unread", messages, "msgtime", seconds);
	}

	private static boolean unseen(JsonObject o, String uid) {
		return !contains(arr(o, "read_by"), uid) && !contains(arr(o, "deleted_by"), uid);
	}

	static Object userInfo(Req r) {
		JsonObject user = r.user("userUID");
		if (user == null) {
			return obj("status", "0", "msg", "用户不存在");
		}
		JsonObject school = r.store.find("schools", "school_id", str(user, "school_id"));
		return obj("status", "1", "name", str(user, "user_name"), "school", str(school, "school_name"),
				"phone", str(user, "mobile_num"), "idCard", str(user, "identity_card"));
	}

	// ---- registration and password recovery ----

	/** Makes a code for the phone and "sends" it: the SMS gateway is outside, so the text goes to standard output. */
	static String sendCode(Store store, String mobile) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		JsonObject sms = store.find("sms", "mobile", mobile);
		if (sms == null) {
			sms = store.add("sms", obj("mobile", mobile));
		}
		sms.addProperty("code", code);
		System.out.println("SMS to " + mobile + ": 您的验证码是 " + code);
		return code;
	}

	static boolean codeMatches(Store store, String mobile, String code) {
		JsonObject sms = store.find("sms", "mobile", mobile);
		return sms != null && !code.isEmpty() && str(sms, "code").equals(code);
	}

	static void useCode(Store store, String mobile) {
		store.list("sms").remove(store.find("sms", "mobile", mobile));
	}

	static Object sendPhoneMessage(Req r) {
		String mobile = r.param("phoneMessage").trim();
		if (!mobile.matches("1\\d{10}")) {
			return obj("error_code", "1", "error_msg", "请输入正确的手机号码");
		}
		sendCode(r.store, mobile);
		return obj("error_code", "0");
	}

	static Object registerUser(Req r) {
		String mobile = r.param("mobile_num").trim();
		String pw = r.param("pw");
		if (mobile.isEmpty()) {
			return obj("error_code", "0", "error_msg", "请输入手机号码");
		}
		if (pw.isEmpty() || !pw.equals(r.param("qupw"))) {
			return obj("error_code", "0", "error_msg", "密码与确认密码不一致");
		}
		if (r.store.find("users", "mobile_num", mobile) != null || r.store.find("users", "login_name", mobile) != null) {
			return obj("error_code", "0", "error_msg", "该手机号已注册");
		}
		if (!codeMatches(r.store, mobile, r.param("check_code"))) {
			return obj("error_code", "0", "error_msg", "验证码错误");
		}
		useCode(r.store, mobile);
		r.store.add("users", obj("user_id", r.store.nextId("users", "user_id"), "login_name", mobile, "password", pw,
				"user_name", r.param("user_name"), "mobile_num", mobile, "identity_card", r.param("identity_card"),
				"qq", "", "sex", "", "education_type", "", "user_type", "1", "role_id", "", "school_id", "", "class_id", ""));
		return obj("error_code", "1", "error_msg", "注册成功");
	}

	static Object retrievePassword(Req r) {
		String mobile = r.param("mobile_num").trim();
		String pw = r.param("pw");
		JsonObject user = r.store.find("users", "mobile_num", mobile);
		if (user == null || mobile.isEmpty()) {
			return obj("error_code", "0", "error_msg", "该手机号未注册");
		}
		if (!codeMatches(r.store, mobile, r.param("check_code"))) {
			return obj("error_code", "0", "error_msg", "验证码错误");
		}
		if (!str(user, "identity_card").equalsIgnoreCase(r.param("identity_card").trim())) {
			return obj("error_code", "0", "error_msg", "身份证号与手机号不符");
		}
		if (pw.isEmpty() || !pw.equals(r.param("checkpassword"))) {
			return obj("error_code", "0", "error_msg", "两次输入的密码不一致");
		}
		useCode(r.store, mobile);
		user.addProperty("password", pw);
		return obj("error_code", "1", "error_msg", "密码已重置");
	}

	// ---- binding a card at first login (BindAccountActivity) ----

	static Object querySchoolAndClass(Req r) {
		JsonObject user = r.store.find("users", "login_name", r.param("relationName"));
		if (user == null || !str(user, "password").equals(r.param("relationPassword"))) {
			return new JsonObject();
		}
		JsonObject cls = r.store.find("classes", "class_id", str(user, "class_id"));
		if (cls == null) {
			return new JsonObject();
		}
		JsonObject school = r.store.find("schools", "school_id", str(cls, "school_id"));
		return obj("class_id", str(cls, "class_id"), "class_name", str(cls, "class_name"),
				"school_id", str(school, "school_id"), "school_name", str(school, "school_name"));
	}

	/** Schools grouped by province: {"error_code":"1","data":[{"unit_name":province,"list":[{"unit_id","unit_name"}]}]}. */
	static Object selSchool(Req r) {
		Map<String, JsonArray> byProvince = new LinkedHashMap<>();
		for (JsonElement e : r.store.list("schools")) {
			JsonObject s = e.getAsJsonObject();
			byProvince.computeIfAbsent(str(s, "province"), k -> new JsonArray())
					.add(obj("unit_id", str(s, "school_id"), "unit_name", str(s, "school_name")));
		}
		JsonArray data = new JsonArray();
		for (Map.Entry<String, JsonArray> p : byProvince.entrySet()) {
			data.add(obj("unit_name", p.getKey(), "list", p.getValue()));
		}
		return obj("error_code", "1", "error_msg", "", "data", data);
	}

	/** The school's classes as a bare array [{"unit_id","unit_name"}] (BindAccountActivity reads it with asJsonArray). */
	static Object selClass(Req r) {
		JsonArray out = new JsonArray();
		for (JsonObject c : r.store.filter("classes", "school_id", r.param("schoolid"))) {
			out.add(obj("unit_id", str(c, "class_id"), "unit_name", str(c, "class_name")));
		}
		return out;
	}

	static Object shortMessageSend(Req r) {
		String mobile = r.param("mobile_num").trim();
		if (!mobile.matches("1\\d{10}")) {
			return obj("status", "2");
		}
		if (r.store.find("users", "mobile_num", mobile) != null) {
			return obj("status", "3");
		}
		sendCode(r.store, mobile);
		return obj("status", "1");
	}

	static Object checkUserInfo(Req r) {
		return obj("loginnamedata", used(r.store, "login_name", r.param("loginname")),
				"mobildata", used(r.store, "mobile_num", r.param("mobil")),
				"qqdata", used(r.store, "qq", r.param("qq")),
				"idcarddata", used(r.store, "identity_card", r.param("idcard")));
	}

	/** "" when no user has the value (or it is empty), else "1". */
	private static String used(Store store, String field, String value) {
		return !value.trim().isEmpty() && store.find("users", field, value.trim()) != null ? "1" : "";
	}

	static Object saveCardBinding(Req r) {
		JsonObject p = r.json("param");
		if (p == null) {
			return obj("state", "error");
		}
		JsonObject card = r.store.find("cards", "card_id", str(p, "card_id"));
		if (card == null || !str(card, "user_id").isEmpty() || !contains(arr(card, "majors"), str(p, "major_id"))) {
			return obj("flag", "error");
		}
		String schoolId = str(card, "school_id").isEmpty() ? str(p, "join_school_id") : str(card, "school_id");
		if (schoolMust(card).equals("1") && (schoolId.isEmpty() || str(p, "unit_id").isEmpty())) {
			return obj("flag", "error");
		}
		JsonObject user;
		if (str(p, "binding_type").equals("1")) {
			user = r.store.find("users", "login_name", str(p, "relation_name"));
			if (user == null || !str(user, "password").equals(str(p, "relation_password"))) {
				return obj("flag", "0");
			}
		} else {
			String name = str(p, "logname");
			String mobile = str(p, "mobile_num");
			if (name.isEmpty() || str(p, "pw").isEmpty() || r.store.find("users", "login_name", name) != null
					|| r.store.find("users", "mobile_num", mobile) != null) {
				return obj("flag", "error");
			}
			if (!codeMatches(r.store, mobile, str(p, "check_code"))) {
				return obj("flag", "2");
			}
			useCode(r.store, mobile);
			String type = str(p, "user_type").isEmpty() ? "1" : str(p, "user_type");
			user = r.store.add("users", obj("user_id", r.store.nextId("users", "user_id"), "login_name", name,
					"password", str(p, "pw"), "user_name", str(p, "user_name"), "mobile_num", mobile,
					"identity_card", str(p, "identity_card"), "qq", str(p, "qq"), "sex", str(p, "sex"),
					"education_type", str(p, "education_type"), "user_type", type, "role_id", str(p, "role_id"),
					"school_id", "", "class_id", ""));
		}
		if (schoolMust(card).equals("1")) {
			user.addProperty("school_id", schoolId);
			user.addProperty("class_id", str(p, "unit_id"));
		}
		bind(card, user, str(p, "major_id"), schoolId);
		return obj("flag", "1");
	}

	// ---- activating another card (CardActivationActivity) ----

	/** The unbound card named by card_no and card_passpw, or the refusal to send (it has error_code). */
	private static JsonObject usableCard(Req r) {
		if (r.sessionUser() == null) {
			return obj("error_code", "2", "error_msg", "登录已过期，请重新登录");
		}
		JsonObject card = r.store.find("cards", "card_no", r.param("card_no").trim());
		if (card == null || r.param("card_no").trim().isEmpty() || !str(card, "card_pw").equals(r.param("card_passpw"))) {
			return obj("error_code", "0", "error_msg", "卡号或密码错误");
		}
		if (!str(card, "user_id").isEmpty()) {
			return obj("error_code", "0", "error_msg", "该卡已被绑定");
		}
		return card;
	}

	static Object checkCard(Req r) {
		JsonObject card = usableCard(r);
		if (card.has("error_code")) {
			return card;
		}
		JsonObject school = r.store.find("schools", "school_id", str(card, "school_id"));
		return obj("error_code", "1", "card_id", str(card, "card_id"), "shcool_must", schoolMust(card),
				"school_id", str(card, "school_id"), "school_name", str(school, "school_name"),
				"user_name", str(r.sessionUser(), "user_name"), "majorlist", majorList(r.store, card));
	}

	static Object bindCard(Req r) {
		JsonObject card = usableCard(r);
		if (card.has("error_code")) {
			return card;
		}
		JsonObject user = r.sessionUser();
		if (!contains(arr(card, "majors"), r.param("major_id"))) {
			return obj("error_code", "0", "error_msg", "请选择专业");
		}
		String schoolId = str(card, "school_id").isEmpty() ? r.param("join_school_id") : str(card, "school_id");
		if (schoolMust(card).equals("1")) {
			if (r.store.find("schools", "school_id", schoolId) == null) {
				return obj("error_code", "0", "error_msg", "请选择所在学校");
			}
			user.addProperty("school_id", schoolId);
		}
		if (str(user, "user_name").isEmpty()) {
			user.addProperty("user_name", r.param("user_name"));
		}
		bind(card, user, r.param("major_id"), schoolId);
		String uid = str(user, "user_id");
		return obj("error_code", "1", "error_msg", "激活成功", "userUID", uid, "resources", resources(r.store, uid));
	}

	// ---- shared ----

	private static void bind(JsonObject card, JsonObject user, String majorId, String schoolId) {
		card.addProperty("user_id", str(user, "user_id"));
		card.addProperty("major_id", majorId);
		card.addProperty("join_school_id", schoolId);
	}

	private static String schoolMust(JsonObject card) {
		return str(card, "school_must").equals("1") ? "1" : "0";
	}

	private static JsonArray majorList(Store store, JsonObject card) {
		JsonArray out = new JsonArray();
		for (JsonElement id : arr(card, "majors")) {
			JsonObject m = store.find("majors", "major_id", id.getAsString());
			if (m != null) {
				out.add(obj("major_id", str(m, "major_id"), "major_name", str(m, "major_name")));
			}
		}
		return out;
	}
}
