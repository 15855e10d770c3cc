// Stands in for the app's backend (accounts, devices, permissions, applications, logs, weather and
// violation look-ups), which can't be had: the state it keeps in memory and the rules of each endpoint.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.*;

class Store {
	/** A business failure: the reply's HTTP status, StatusCode and Msg. */
	static class Fail extends RuntimeException {
		final int http, code;
		Fail(int http, String msg) { this(http, 1, msg); }
		Fail(int http, int code, String msg) { super(msg); this.http = http; this.code = code; }
	}

	static class User { int uid, regType; String phone, email, name, pwd, token, pushId, questionId, answer; }
	static class Machine { int type, money, owner; String mac, name, adminPass, userPass; }
	/** Levels: 0 factory, 1 owner, 2 admin (<=2 administers), 3 user, 4 visitor, 5 none. */
	static class Perm { int uid, level; String mac, start, end; }
	static class Apply { int id, uid, need, status; String mac, start, end, reason; }
	static class Log { int id, uid, action; String mac, machineName, time; }

	static final String[] QUESTIONS = {"您母亲的名字是？", "您父亲的名字是？", "您的出生地是？", "您小学的名字是？", "您最喜欢的颜色是？"};

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Machine> machines = new LinkedHashMap<>();
	final List<Perm> perms = new ArrayList<>();
	final List<Apply> applies = new ArrayList<>();
	final List<Log> logs = new ArrayList<>();
	final Map<String, String> smsCodes = new HashMap<>(), pushTokens = new HashMap<>();
	final Map<Integer, String> moveCars = new HashMap<>();
	final Map<Integer, Integer> moveCarAnswers = new HashMap<>();
	final JsonObject weather, violations;
	final Random random = new Random();
	int nextUid = 1, nextApply = 1, nextLog = 1;

	Store(JsonObject weather, JsonObject violations) {
		this.weather = weather;
		this.violations = violations;
	}

	/** Runs one endpoint; returns the payload (the server adds StatusCode 0 and Msg) or throws Fail. */
	synchronized JsonElement call(String path, JsonObject r) {
		switch (path) {
			case "/api/login": return login(r);
			case "/api/logout": return logout(r);
			case "/api/register": return register(r);
			case "/api/smsCode": return smsCode(r);
			case "/user/getPassWordQuestion": return questions();
			case "/user/setPassWordAnswer": return setAnswer(r);
			case "/user/getMyQuestion": return myQuestion(r);
			case "/user/updatePassword": return updatePassword(r);
			case "/admin/getUserDetailInfo": return userDetail(r);
			case "/admin/getUserLog": return userLog(r);
			case "/admin/addMachines": return addMachines(r);
			case "/api/delMachines": return delMachines(r);
			case "/admin/updateMachineInfo": return updateMachine(r);
			case "/admin/getMachineDetailInfo": return machineDetail(r);
			case "/user/infoUseMachine": return use(r, 1);
			case "/user/infoStopUseMachine": return use(r, 2);
			case "/user/getMyPermissionDetail": return myPerms(auth(r), r);
			case "/admin/getMachinePermissionDetail": return machinePerms(r);
			case "/user/applyPermission": return apply(r);
			case "/user/queryApplyings": return applyings(r);
			case "/admin/getNewRequest": return newRequests(r);
			case "/admin/addUserPermission": return addPerm(r);
			case "/admin/updateShenQingStatus": return applyStatus(r);
			case "/admin/updateUserPermission": return updatePerm(r);
			case "/admin/getMachineLog": return machineLog(r);
			// No trial, licence or merchant acceptance: the app's own trial rules stay in force.
			case "/user/querymac": return msg("not registered");
			case "/user/IsEntity": return msg("not a merchant");
			case "/user/GetChineseDot": return msg("no font data");
			case "/user/PutToken": return putToken(r);
			case "/api/getWeather": return weather(r);
			case "/api/queryViolation": return violation(r);
			case "/api/QRCode_answer": return moveCarAnswer(r);
			default: throw new Fail(404, "no such endpoint: " + path);
		}
	}

	// ---- account and session

	JsonObject login(JsonObject r) {
		User u = find(str(r, "Account", "Phone", "Email", "UserName", "LoginName"));
		if (u == null) throw new Fail(404, "account not registered");
		if (!u.pwd.equals(str(r, "PassWord", "Pwd"))) throw new Fail(401, "wrong password");
		u.token = UUID.randomUUID().toString().replace("-", "");
		u.pushId = or(str(r, "PushToken", "ClientId", "Cid", "PushId"), u.pushId);
		return put(put(put(msg("login ok"), u.uid, "UserId"), u.token, "Token"), jUser(u, true), "UserInfo", "Data");
	}

	JsonObject logout(JsonObject r) {
		User u = users.get(num(r, "UserId"));
		if (u != null && u.token != null && u.token.equals(str(r, "Token"))) u.token = null;
		return msg("logged out");
	}

	JsonObject register(JsonObject r) {
		String phone = null, email = str(r, "Email");
		for (String v : new String[]{str(r, "Phone"), str(r, "Account")}) {
			if (v != null && v.contains("@")) email = or(email, v);
			else if (v != null) phone = or(phone, v);
		}
		String pwd = str(r, "PassWord", "Pwd"), code = str(r, "Code", "SmsCode", "VerifyCode");
		if (phone == null && email == null || pwd == null) throw new Fail(400, "phone or email and password are required");
		if (find(phone) != null || find(email) != null) throw new Fail(409, "account already registered");
		if (code != null && !code.equals(smsCodes.get(phone))) throw new Fail(400, "wrong verification code");
		User u = new User();
		u.uid = nextUid++;
		u.phone = phone;
		u.email = email;
		u.pwd = pwd;
		u.regType = or(num(r, "RegisterType"), phone == null ? 1 : 0);
		u.name = or(str(r, "Name", "UserName", "NickName"), or(phone, email));
		users.put(u.uid, u);
		return put(put(msg("registered"), u.uid, "UserId"), jUser(u, false), "UserInfo", "Data");
	}

	JsonObject smsCode(JsonObject r) {
		String phone = str(r, "Phone");
		if (phone == null) throw new Fail(400, "phone number required");
		smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return msg("verification code sent");
	}

	JsonArray questions() {
		JsonArray a = new JsonArray();
		for (int i = 1; i <= QUESTIONS.length; i++) a.add(jQuestion("" + i));
		return a;
	}

	JsonObject setAnswer(JsonObject r) {
		User u = auth(r);
		String q = str(r, "QuestionId"), a = str(r, "QuestionAnswer");
		if (!validQuestion(q) || a == null) throw new Fail(400, "choose a question and give an answer");
		u.questionId = q;
		u.answer = a;
		return msg("answer saved");
	}

	JsonObject myQuestion(JsonObject r) {
		User u = find(str(r, "Phone"));
		if (u == null) throw new Fail(404, "account not registered");
		if (u.questionId == null) throw new Fail(404, "no security question set");
		return put(new JsonObject(), jQuestion(u.questionId), "MyQuestion", "Data");
	}

	JsonObject updatePassword(JsonObject r) {
		User u = find(str(r, "Phone"));
		if (u == null) throw new Fail(404, "account not registered");
		if (u.questionId == null || !u.questionId.equals(str(r, "QuestionId")) || !u.answer.equals(str(r, "QuestionAnswer")))
			throw new Fail(403, "wrong answer");
		String pwd = str(r, "NewPassWord");
		if (pwd == null) throw new Fail(400, "new password required");
		u.pwd = pwd;
		u.token = null;
		return msg("password changed");
	}

	JsonObject userDetail(JsonObject r) {
		User u = auth(r), t = users.get(num(obj(r, "UserList"), "UserId"));
		if (t == null) throw new Fail(404, "user not found");
		boolean related = t == u;
		for (Perm p : perms) related |= p.uid == t.uid && isAdmin(u, p.mac);
		for (Apply a : applies) related |= a.uid == t.uid && isAdmin(u, a.mac);
		if (!related) throw new Fail(403, "no right to see this user");
		return put(new JsonObject(), jUser(t, t == u), "UserInfo", "Data");
	}

	JsonObject userLog(JsonObject r) {
		User u = auth(r);
		JsonArray a = new JsonArray();
		for (int i = logs.size() - 1; i >= 0; i--) if (logs.get(i).uid == u.uid) a.add(jLog(logs.get(i)));
		return put(new JsonObject(), a, "UserLog", "DataList");
	}

	// ---- machines

	JsonObject addMachines(JsonObject r) {
		User u = auth(r);
		for (JsonObject o : objs(r, "Machines")) {
			String mac = mac(o);
			if (mac == null) throw new Fail(400, "device mac required");
			Machine m = machines.get(mac);
			if (m == null) {
				m = new Machine();
				m.mac = m.name = mac;
				m.owner = u.uid;
				update(m, o);
				machines.put(mac, m);
				grant(null, u.uid, mac, 1, "", "");
			} else if (!isAdmin(u, mac)) throw new Fail(409, "device belongs to another user; apply for permission");
		}
		return msg("device added");
	}

	JsonObject delMachines(JsonObject r) {
		User u = auth(r);
		Set<String> del = new LinkedHashSet<>();
		for (JsonObject o : objs(r, "Machines")) {
			if ("ALL".equals(mac(o))) del.addAll(adminMacs(u, null));
			else del.add(adminOf(u, mac(o)).mac);
		}
		for (String mac : del) {
			machines.remove(mac);
			perms.removeIf(p -> p.mac.equals(mac));
			applies.removeIf(a -> a.mac.equals(mac));
		}
		return msg("device deleted");
	}

	JsonObject updateMachine(JsonObject r) {
		User u = auth(r);
		JsonObject o = obj(r, "MachineInfo");
		update(adminOf(u, mac(o)), o);
		return msg("device updated");
	}

	/** Partial update: only the keys present (any case, so "machineType" too). */
	void update(Machine m, JsonObject o) {
		m.name = or(str(o, "MachineName"), m.name);
		m.type = or(num(o, "MachineType"), m.type);
		m.money = or(num(o, "MachineMoney"), m.money);
		m.adminPass = or(str(o, "AdminPass"), m.adminPass);
		m.userPass = or(str(o, "UserPass"), m.userPass);
	}

	JsonObject machineDetail(JsonObject r) {
		auth(r);
		Machine m = machines.get(mac(obj(r, "MacList")));
		if (m == null) throw new Fail(404, "device not registered");
		return put(new JsonObject(), jMachine(m), "MachineInfo", "Data");
	}

	JsonObject use(JsonObject r, int action) {
		User u = auth(r);
		Machine m = machine(mac(r));
		Perm p = perm(u.uid, m.mac);
		if (p == null || p.level >= 5 || !inWindow(p)) throw new Fail(403, "no valid permission for this device");
		Log l = new Log();
		l.id = nextLog++;
		l.uid = u.uid;
		l.mac = m.mac;
		l.machineName = m.name;
		l.action = action;
		l.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		logs.add(l);
		return msg("recorded");
	}

	JsonObject machineLog(JsonObject r) {
		User u = auth(r);
		Set<String> macs = adminMacs(u, macs(r));
		JsonArray a = new JsonArray();
		for (int i = logs.size() - 1; i >= 0; i--) if (macs.contains(logs.get(i).mac)) a.add(jLog(logs.get(i)));
		return put(new JsonObject(), a, "MachineLog", "DataList");
	}

	// ---- permissions and applications

	/** The caller's own rows with a permission (level < 5), all macs or those in MacList. */
	JsonObject myPerms(User u, JsonObject r) {
		Set<String> macs = macs(r);
		JsonArray a = new JsonArray();
		for (Perm p : perms) if (p.uid == u.uid && p.level < 5 && (macs == null || macs.contains(p.mac))) a.add(jPerm(p));
		return put(new JsonObject(), a, "PermissionDetail", "DataList");
	}

	/** With PhoneList: every user's row (revoked ones too) on macs the caller administers; without: myPerms. */
	JsonObject machinePerms(JsonObject r) {
		User u = auth(r);
		if (get(r, "PhoneList") == null) return myPerms(u, r);
		String phone = str(obj(r, "PhoneList"), "Phone");
		Set<String> macs = adminMacs(u, macs(r));
		JsonArray a = new JsonArray();
		for (Perm p : perms) {
			User t = users.get(p.uid);
			if (macs.contains(p.mac) && (phone == null || phone.equalsIgnoreCase("All") || phone.equals(t.phone) || phone.equalsIgnoreCase(t.email))) a.add(jPerm(p));
		}
		return put(new JsonObject(), a, "PermissionDetail", "DataList");
	}

	JsonObject apply(JsonObject r) {
		User u = auth(r);
		JsonObject d = obj(r, "ApplyDetail");
		Machine m = machine(mac(d));
		Apply a = null;
		for (Apply x : applies) if (x.uid == u.uid && x.mac.equals(m.mac) && x.status == 0) a = x;
		if (a == null) {
			a = new Apply();
			a.id = nextApply++;
			a.uid = u.uid;
			a.mac = m.mac;
			applies.add(a);
		}
		a.need = or(num(d, "Permission"), 3);
		a.start = or(str(d, "StartTime"), "");
		a.end = or(str(d, "EndTime"), "");
		a.reason = or(str(d, "Reason"), "");
		return put(msg("application sent"), a.id, "ShenQingId");
	}

	JsonObject applyings(JsonObject r) {
		User u = auth(r);
		JsonArray a = new JsonArray();
		for (int i = applies.size() - 1; i >= 0; i--) if (applies.get(i).uid == u.uid) a.add(jApply(applies.get(i)));
		return put(new JsonObject(), a, "Applyings", "DataList");
	}

	JsonObject newRequests(JsonObject r) {
		User u = auth(r);
		JsonArray a = new JsonArray();
		for (Apply x : applies) if (x.status == 0 && isAdmin(u, x.mac)) a.add(jApply(x));
		return put(new JsonObject(), a, "Request", "DataList");
	}

	JsonObject addPerm(JsonObject r) {
		User u = auth(r);
		for (JsonObject o : objs(r, "UserList")) {
			Machine m = adminOf(u, mac(o));
			grant(u, target(o).uid, m.mac, or(num(o, "Permission"), 3), str(o, "StartTime"), str(o, "EndTime"));
		}
		return msg("permission granted");
	}

	JsonObject updatePerm(JsonObject r) {
		User u = auth(r);
		JsonObject o = obj(r, "UserPermissionList");
		Machine m = adminOf(u, mac(o));
		User t = target(o);
		if (perm(t.uid, m.mac) == null) throw new Fail(404, "this user has no permission on the device");
		grant(u, t.uid, m.mac, or(num(o, "Permission"), 5), str(o, "StartTime"), str(o, "EndTime"));
		return msg("permission updated");
	}

	JsonObject applyStatus(JsonObject r) {
		User u = auth(r);
		Integer id = num(r, "ShenQingId"), status = num(r, "Status");
		if (status == null || status != 1 && status != -1) throw new Fail(400, "status must be 1 or -1");
		Apply a = null;
		for (Apply x : applies) if (id != null && x.id == id) a = x;
		if (a == null) throw new Fail(404, "application not found");
		adminOf(u, a.mac);
		if (a.status != 0) throw new Fail(409, "application already handled");
		if (status == 1) grant(u, a.uid, a.mac, a.need, a.start, a.end);
		a.status = status;
		return msg("application updated");
	}

	/** Upserts (uid, mac); by (null = the system) may not give or change a rank above its own. A null time keeps the old one. */
	void grant(User by, int uid, String mac, int level, String start, String end) {
		Perm own = by == null ? null : perm(by.uid, mac), p = perm(uid, mac);
		if (own != null && (level < own.level || p != null && p != own && p.level < own.level))
			throw new Fail(403, "cannot give a permission above your own");
		if (level < 0 || level > 5) throw new Fail(400, "permission must be 0..5");
		if (p == null) {
			p = new Perm();
			p.uid = uid;
			p.mac = mac;
			perms.add(p);
		}
		p.level = level;
		p.start = start != null ? start : or(p.start, "");
		p.end = end != null ? end : or(p.end, "");
	}

	User target(JsonObject o) {
		Integer id = num(o, "UserId");
		User t = id != null && id != 0 ? users.get(id) : find(str(o, "Phone", "Email"));
		if (t == null) throw new Fail(404, "user not found");
		return t;
	}

	// ---- push token, outside data, move-car

	JsonObject putToken(JsonObject r) {
		String mac = str(r, "mac"), token = str(r, "token");
		if (mac != null && token != null) pushTokens.put(mac.toUpperCase(Locale.ROOT), token);
		return msg("ok");
	}

	JsonObject weather(JsonObject r) {
		String city = str(r, "City");
		JsonElement w = city == null ? null : get(weather, city, city.replaceAll("市$", ""));
		if (w != null && w.isJsonPrimitive()) w = get(weather, w.getAsString());
		if (w == null) throw new Fail(404, "no weather for " + (city == null ? "an unknown city" : city));
		return put(msg("ok"), w, "result");
	}

	JsonObject violation(JsonObject r) {
		String plate = str(r, "PlateNo");
		JsonElement list = plate == null ? null : get(violations, plate);
		if (list == null) throw new Fail(404, "no vehicle found with plate " + plate);
		return put(msg("ok"), put(put(new JsonObject(), plate, "hphm"), list, "lists"), "result");
	}

	synchronized int createMoveCarRequest(String pushToken) {
		int code;
		do code = 100000 + random.nextInt(900000); while (moveCars.containsKey(code));
		moveCars.put(code, pushToken);
		return code;
	}

	synchronized Integer moveCarAnswer(int checkCode) {
		return moveCarAnswers.get(checkCode);
	}

	synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	JsonObject moveCarAnswer(JsonObject r) {
		Integer code = num(r, "Check_Code");
		if (code == null || !moveCars.containsKey(code) || moveCarAnswers.containsKey(code)) throw new Fail(404, "no pending move-car request");
		moveCarAnswers.put(code, or(num(r, "AnswerCode"), 0));
		return msg("answer recorded");
	}

	// ---- rules

	User auth(JsonObject r) {
		User u = users.get(num(r, "UserId"));
		if (u == null || u.token == null || !u.token.equals(str(r, "Token"))) throw new Fail(401, -1, "login expired, please log in again");
		return u;
	}

	User find(String account) {
		if (account != null) for (User u : users.values()) if (account.equals(u.phone) || account.equalsIgnoreCase(u.email)) return u;
		return null;
	}

	Perm perm(int uid, String mac) {
		for (Perm p : perms) if (p.uid == uid && p.mac.equals(mac)) return p;
		return null;
	}

	boolean isAdmin(User u, String mac) {
		Perm p = perm(u.uid, mac);
		return p != null && p.level <= 2;
	}

	Machine machine(String mac) {
		Machine m = mac == null ? null : machines.get(mac);
		if (m == null) throw new Fail(404, "device not found");
		return m;
	}

	Machine adminOf(User u, String mac) {
		Machine m = machine(mac);
		if (!isAdmin(u, m.mac)) throw new Fail(403, "you do not administer this device");
		return m;
	}

	/** The given macs, each checked to be administered by u; null = every mac u administers. */
	Set<String> adminMacs(User u, Set<String> macs) {
		if (macs != null) for (String m : macs) adminOf(u, m);
		else {
			macs = new LinkedHashSet<>();
			for (Perm p : perms) if (p.uid == u.uid && p.level <= 2) macs.add(p.mac);
		}
		return macs;
	}

	/** The macs of MacList (array or object); null when absent or "All". */
	static Set<String> macs(JsonObject r) {
		Set<String> s = new LinkedHashSet<>();
		for (JsonObject o : objs(r, "MacList")) {
			String m = mac(o);
			if (m == null || m.equals("ALL")) return null;
			s.add(m);
		}
		return s.isEmpty() ? null : s;
	}

	/** As the app's SessionManager: ""/"" is unlimited, else start <= now < end ("yyyy-MM-dd HH:mm"). */
	static boolean inWindow(Perm p) {
		long s = time(p.start), e = time(p.end), now = System.currentTimeMillis();
		return s == 0 && e == 0 || s <= now && e > now;
	}

	static long time(String t) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(t).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean validQuestion(String q) {
		try {
			int i = Integer.parseInt(q);
			return i >= 1 && i <= QUESTIONS.length;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// ---- replies (both spellings of each bean field, as the app's Gson beans may use either)

	JsonObject jUser(User u, boolean token) {
		JsonObject o = new JsonObject();
		put(o, u.uid, "UserId", "uid", "Uid", "userId");
		if (token) put(o, u.token, "Token", "token");
		put(o, u.phone, "Phone", "phone");
		put(o, u.email, "Email", "email");
		put(o, u.name, "Name", "name", "UserName", "userName");
		return put(o, u.regType, "RegisterType", "registerType");
	}

	JsonObject jMachine(Machine m) {
		JsonObject o = new JsonObject();
		put(o, m.mac, "Mac", "mac");
		put(o, m.name, "MachineName", "machineName", "Name", "name");
		put(o, m.type, "MachineType", "machineType");
		put(o, m.money, "MachineMoney", "machineMoney");
		put(o, m.adminPass, "AdminPass", "adminPass", "AdminPwd", "adminPwd");
		return put(o, m.userPass, "UserPass", "userPass", "UserPwd", "userPwd");
	}

	JsonObject jPerm(Perm p) {
		JsonObject o = new JsonObject();
		put(o, p.level, "Permission", "permission");
		put(o, p.start, "StartTime", "startTime");
		put(o, p.end, "EndTime", "endTime");
		put(o, p.mac, "Mac", "mac");
		put(o, p.uid, "UserId", "userId");
		put(o, jMachine(machines.get(p.mac)), "DeviceInfo", "deviceInfo", "MachineInfo", "machineInfo");
		return put(o, jUser(users.get(p.uid), false), "UserInfo", "userInfo");
	}

	JsonObject jApply(Apply a) {
		JsonObject o = new JsonObject();
		put(o, a.id, "id", "Id", "ShenQingId", "shenQingId");
		put(o, a.uid, "userId", "UserId");
		put(o, a.mac, "deviceMac", "DeviceMac", "Mac", "mac");
		put(o, a.need, "needPermission", "NeedPermission", "Permission", "permission");
		put(o, a.start, "startTime", "StartTime");
		put(o, a.end, "endTime", "EndTime");
		put(o, a.reason, "reason", "Reason");
		put(o, a.status, "status", "Status");
		put(o, jUser(users.get(a.uid), false), "userInfo", "UserInfo");
		return put(o, jMachine(machines.get(a.mac)), "deviceInfo", "DeviceInfo", "MachineInfo", "machineInfo");
	}

	/** Action is a numeric string: "1" start use, "2" stop use. */
	JsonObject jLog(Log l) {
		User u = users.get(l.uid);
		JsonObject o = new JsonObject();
		put(o, l.id, "Id", "id");
		put(o, l.uid, "UserId", "userId");
		put(o, u.phone, "Phone", "phone");
		put(o, u.name, "Name", "name", "UserName", "userName");
		put(o, l.mac, "Mac", "mac");
		put(o, l.machineName, "MachineName", "machineName", "DeviceName", "deviceName");
		put(o, "" + l.action, "Action", "action");
		put(o, l.action == 1 ? "开始使用" : "停止使用", "ActionName", "actionName");
		return put(o, l.time, "Time", "time");
	}

	static JsonObject jQuestion(String id) {
		JsonObject o = put(new JsonObject(), id, "id", "QuestionId");
		return put(o, QUESTIONS[Integer.parseInt(id) - 1], "question", "Question");
	}

	// ---- JSON helpers (request keys are matched ignoring case)

	static JsonObject msg(String msg) {
		return put(new JsonObject(), msg, "Msg");
	}

	/** Puts v under every key; a null v is left out. */
	static JsonObject put(JsonObject o, Object v, String... keys) {
		if (v == null) return o;
		JsonElement e = v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString());
		for (String k : keys) o.add(k, e);
		return o;
	}

	static JsonElement get(JsonObject o, String... keys) {
		if (o != null) for (String k : keys) for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (e.getKey().equalsIgnoreCase(k) && !e.getValue().isJsonNull()) return e.getValue();
		return null;
	}

	/** The first of keys holding a non-empty value, trimmed. */
	static String str(JsonObject o, String... keys) {
		for (String k : keys) {
			JsonElement e = get(o, k);
			if (e != null && e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) return e.getAsString().trim();
		}
		return null;
	}

	static Integer num(JsonObject o, String... keys) {
		String s = str(o, keys);
		try {
			return s == null ? null : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new Fail(400, "not a number: " + keys[0]);
		}
	}

	static String mac(JsonObject o) {
		String m = str(o, "Mac");
		return m == null ? null : m.toUpperCase(Locale.ROOT);
	}

	/** The object under key, or the first object of an array there. */
	static JsonObject obj(JsonObject o, String key) {
		List<JsonObject> l = objs(o, key);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The objects under key: an array's objects, or a single object. */
	static List<JsonObject> objs(JsonObject o, String key) {
		List<JsonObject> l = new ArrayList<>();
		JsonElement e = get(o, key);
		if (e != null && e.isJsonObject()) l.add(e.getAsJsonObject());
		if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) l.add(x.getAsJsonObject());
		return l;
	}

	static <T> T or(T a, T b) {
		return a != null ? a : b;
	}
}
