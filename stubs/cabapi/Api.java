// Part of the stand-in for the operator's server (see CabapiServer): its state and its methods.
// Each method is registered under "<service>.<method>" with the client's spelling and runs under this
// object's lock. Replies are JSON envelopes with an integer code (0 ok, 1 not logged in), except the
// bare-body methods the client reads that way.
package cabapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Api {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final int MAX_TRIES = 5;
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	record Reply(String json, String cookie) {}

	record Page(int status, String location, String html) {}

	interface Method {
		Object run(Call c);
	}

	static class Fail extends RuntimeException { // ends a method with this reply
		final Object reply;

		Fail(Object reply) { this.reply = reply; }
	}

	static class Session {
		String id, login, challenge, user;
		final Map<String, String> tracking = new HashMap<>(); // setPiwikData, setGoogleAnal*, setGATID
	}

	static class Account {
		String id, login, password, firstname = "", lastname = "", phone = "", country = "USA", lang = "en", site = "24";
		List<String> roles = new ArrayList<>(), callerids = new ArrayList<>();
		List<Map<String, Object>> calls = new ArrayList<>(); // call records: starttime, sessiontime, sessionbill, did (an own number's id) …
		List<Map<String, String>> owned = new ArrayList<>(); // numbers held at start: {didid, name, wait: nead_docs|cart} or {private: IMSI}
		boolean locked;
		double opening_balance;
		int demo_days;
		transient String demoEnd, confirmPhone, confirmCode;
		transient int sent, wrong, payments;
		transient List<Object[]> ledger = new ArrayList<>(); // {amount, date, note}
		transient Map<String, String> kv = new TreeMap<>();
		transient Map<String, CallerId> callerIds = new LinkedHashMap<>(); // digits -> caller id
		transient Map<String, Owned> dids = new LinkedHashMap<>(), cart = new LinkedHashMap<>();
		transient Set<String> docs = new HashSet<>(); // inventory ids with an uploaded document
		transient Map<String, Map<String, Object>> forw = new HashMap<>(), simple = new HashMap<>(), push = new LinkedHashMap<>();
		transient Map<String, String[]> sip = new HashMap<>(); // device uuid -> {user, secret}
		transient List<Object> sms = new ArrayList<>(), pending = new ArrayList<>(), contacts = new ArrayList<>();
	}

	static class CallerId {
		long id;
		String callerid, date_update, confirm = "no";
	}

	static class Num { // a number of the inventory
		String didid, did, country_id, area_code, voice_on, sms_on, fax_on, tollfree_on, nead_documents, description;
		double setuprate, fixrate;
		transient String owner;
	}

	static class Owned { // an account's number: active (typeWait null), waiting, or in the cart
		String id, typeWait, name = "", created;
		Num num;
		boolean privat; // a virtual SIM number whose device has not been set up
		int months;
		double paid;
	}

	static class PreEntry {
		transient String pin;
		String confirm = "no", date, email = "", phone = "";
	}

	static class Prereg {
		final Map<String, PreEntry> emails = new LinkedHashMap<>(), phones = new LinkedHashMap<>();
	}

	static class Checkout {
		String id, user, method, ok, fail, state = "open";
		double amount;
	}

	class Call {
		final List<String> args;
		final String uuid, bearer, ctype;
		final byte[] body;
		Session s;
		String newCookie;

		Call(List<String> args, Session s, String uuid, String bearer, byte[] body, String ctype) {
			this.args = args; this.s = s; this.uuid = uuid; this.bearer = bearer; this.body = body; this.ctype = ctype;
		}

		String arg(int i) { return i < args.size() ? args.get(i) : ""; }

		int argInt(int i, int def) {
			try { return Integer.parseInt(arg(i).trim()); } catch (NumberFormatException e) { return def; }
		}

		Account accOrNull() { return s == null || s.user == null ? null : accounts.get(s.user); }

		Account acc() {
			Account a = accOrNull();
			if (a == null) throw new Fail(err(1, "this session is not logged in"));
			return a;
		}

		Owned number() { // arg 0: the id of one of the account's active numbers
			Owned o = acc().dids.get(arg(0));
			if (o == null || o.typeWait != null) throw new Fail(err(2, "no such number"));
			return o;
		}

		Prereg prereg() { // arg 0: the registration session id
			Prereg p = preregs.get(arg(0));
			if (p == null) throw new Fail(err(2, "unknown registration session"));
			return p;
		}

		Session newSession() {
			s = new Session();
			s.id = hex(16);
			sessions.put(s.id, s);
			newCookie = "CABSESS=" + s.id + "; path=/";
			return s;
		}
	}

	final CabapiServer server;
	final JsonObject seed;
	final List<String> outbox = new ArrayList<>();
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, String> refreshTokens = new HashMap<>();
	final Map<String, Prereg> preregs = new HashMap<>();
	final Map<String, Num> numbers = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> threads = new HashMap<>();
	final Map<String, Checkout> checkouts = new HashMap<>();
	final Map<String, Method> methods = new HashMap<>();
	final SecureRandom rnd = new SecureRandom();
	long seq = 5000, nextAccount = 1001, lastMessage;

	Api(CabapiServer server) {
		this.server = server;
		seed = JsonParser.parseReader(new InputStreamReader(CabapiServer.class.getResourceAsStream("seed.json"), UTF_8)).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			Account a = GSON.fromJson(e, Account.class);
			a.demoEnd = demoEnd(a.demo_days);
			if (a.opening_balance != 0) book(a, a.opening_balance, "opening balance");
			for (String p : a.callerids) addCallerId(a, p, true);
			accounts.put(a.id, a);
			nextAccount = Math.max(nextAccount, Long.parseLong(a.id) + 1);
		}
		for (Num n : GSON.<List<Num>>fromJson(seed.get("numbers"), new TypeToken<List<Num>>() {}.getType())) numbers.put(n.didid, n);
		for (Account a : accounts.values())
			for (Map<String, String> m : a.owned) {
				Num n = numbers.get(m.get("didid"));
				if (m.containsKey("private")) {
					n = new Num();
					n.didid = n.country_id = "";
					n.did = m.get("private");
					n.voice_on = "yes";
					n.sms_on = n.fax_on = n.tollfree_on = "no";
				}
				if ("cart".equals(m.get("wait"))) {
					own(a.cart, n, 1, price(n, 1), null);
					continue;
				}
				n.owner = a.id;
				Owned o = own(a.dids, n, 1, 0, m.get("wait"));
				o.name = m.getOrDefault("name", "");
				o.privat = m.containsKey("private");
			}
		register();
	}

	synchronized Reply call(String route, List<String> args, String cookie, String uuid, String bearer, byte[] body, String ctype) {
		Call c = new Call(args, cookie == null ? null : sessions.get(cookie), uuid, bearer, body, ctype);
		Method m = methods.get(route);
		Object out;
		try {
			out = m == null ? Map.of("faultCode", "UNKNOWN_METHOD", "faultString", "no method " + route) : m.run(c);
		} catch (Fail f) {
			out = f.reply;
		} catch (RuntimeException e) {
			e.printStackTrace();
			out = Map.of("faultCode", "SERVER_ERROR", "faultString", String.valueOf(e));
		}
		return new Reply(GSON.toJson(out), c.newCookie);
	}

	private void on(String route, Method m) { methods.put(route, m); }

	private void register() {
		// --- account, session, sign-in
		on("service2.hello", c -> {
			Session s = c.newSession();
			s.login = c.arg(0).trim();
			s.challenge = hex(8);
			return s.challenge;
		});
		on("service2.login2", c -> {
			if (c.s == null || c.s.challenge == null) return err(2, "no login challenge in this session: call hello first");
			String challenge = c.s.challenge;
			c.s.challenge = null;
			Account a = byLogin(c.s.login);
			if (a == null || !md5(a.password + challenge).equalsIgnoreCase(c.arg(0))) return err(1, "wrong login or password");
			if (a.locked) return err(3, "this account is locked");
			c.s.user = a.id;
			return ok();
		});
		on("service2.logout", c -> {
			if (c.s != null) sessions.remove(c.s.id);
			return "ok";
		});
		on("service2.getToken", c -> {
			Account a = c.accOrNull();
			if (a == null) return "";
			String t = hex(16);
			refreshTokens.put(t, a.id);
			return t;
		});
		on("service2.tokenLogin", c -> {
			Account a = accounts.get(refreshTokens.getOrDefault(c.arg(0), ""));
			if (a == null || a.locked) return err(1, "refresh token not valid");
			c.newSession().user = a.id;
			return ok();
		});
		on("service2.whoAmI", c -> ok("roles", "no".equals(c.arg(0)) ? map() : roles(c.acc()), "id", c.acc().id));
		on("service2.getCurrentRoles", c -> ok("roles", roles(c.acc())));
		on("service2.getUserData", c -> {
			Account a = c.acc();
			return ok("id", a.id, "email", a.login, "username", a.login, "useralias", (a.firstname + " " + a.lastname).trim(),
					"firstname", a.firstname, "lastname", a.lastname, "phone", a.phone, "credit", balance(a),
					"country", a.country, "countryid", countryId(a.country), "address", "", "city", "", "state", "", "zipcode", "",
					"fax", "", "pay_control_setted", "no", "pay_control_max_count", 0, "pay_countrol_max_sum", seed.getAsJsonObject("payment").get("max"));
		});
		on("service2.setUserData", c -> { // (lastname, firstname, email, phone, 5 x unused, country ISO3, 1)
			Account a = c.acc();
			if (!c.arg(0).isEmpty()) a.lastname = c.arg(0);
			if (!c.arg(1).isEmpty()) a.firstname = c.arg(1);
			if (!digits(c.arg(3)).isEmpty()) a.phone = digits(c.arg(3));
			if (!c.arg(9).isEmpty()) a.country = c.arg(9);
			return ok();
		});
		on("service2.getCurrentStateUser", c -> ok("states", map("demo", c.acc().demoEnd)));
		on("service2.getSysLangs", c -> seed.get("languages"));
		on("service2.setLang", c -> {
			Account a = c.acc();
			for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("languages").entrySet())
				if (e.getValue().getAsJsonObject().get("code").getAsString().equalsIgnoreCase(c.arg(0))) {
					a.lang = c.arg(0).toLowerCase();
					return ok();
				}
			return err(2, "unknown language " + c.arg(0));
		});
		on("service2.changePass", c -> {
			Account a = c.accOrNull();
			if (a == null || !a.password.equals(c.arg(0)) || c.arg(1).isEmpty()) return 0;
			a.password = c.arg(1);
			return 1;
		});
		on("service2.recoveryPassword", c -> {
			Account a = byLogin(c.arg(0));
			if (a == null) return err(2, "no account with this login");
			note("Mail to " + a.login + ": the password of account " + a.id + " is " + a.password);
			return reply(0, "password reminder written to the server's outbox (this server sends no mail)");
		});
		on("service2.recoveryPasswordTrustApp", c -> { // (login, siteId, oauthToken)
			String email = tokenEmail(c.arg(2));
			if (email == null || !email.equalsIgnoreCase(c.arg(0).trim()))
				return err(2, "sign-in token not accepted for this login", "http_code", 401, "found_users", 0, "count_found_email", 0, "info", map());
			Map<String, Object> info = map();
			for (Account a : accounts.values())
				if (a.login.equalsIgnoreCase(email))
					info.put(a.id, map("siteident", a.site, "blocked", yn(a.locked), "userId", a.id, "email", a.login,
							"useralias", (a.firstname + " " + a.lastname).trim(), "password", a.password, "phone", a.phone));
			return ok("http_code", 200, "found_users", info.size(), "count_found_email", info.size(), "info", info);
		});
		on("service2.registerUserFromTrustApp", c -> { // (first, last, login, -, ISO3, lang, siteId, sign, ...)
			String email = tokenEmail(c.bearer);
			if (email == null || !email.equalsIgnoreCase(c.arg(2).trim())) return err(2, "sign-in token not accepted for this login", "http_code", 401);
			if (byLogin(email) != null) return err(4, "an account with this login exists");
			Account a = newAccount(email, c.arg(0), c.arg(1), "", c.arg(4), c.arg(5), c.arg(6));
			return ok("userId", a.id, "password", a.password, "str", "account created", "bonus_code", "");
		});

		// --- preregistration (sessionless, keyed by sid)
		on("service2.preregGetSid", c -> {
			String sid = hex(12);
			preregs.put(sid, new Prereg());
			return ok("sid", sid);
		});
		on("service2.preregGetAllInfoFromSid", c -> ok("emails", c.prereg().emails, "phones", c.prereg().phones));
		on("service2.preregSendPinToCellPhone", c -> {
			Prereg p = c.prereg();
			String ph = digits(c.arg(2));
			if (ph.length() < 7) return err(3, "not a valid phone number");
			PreEntry e = pin(p.phones, ph);
			e.phone = ph;
			note("SMS to +" + ph + ": Your code activation " + e.pin);
			return reply(0, "PIN written to the server's outbox (this server sends no SMS)");
		});
		on("service2.preregSendPinToEmail", c -> {
			Prereg p = c.prereg();
			String email = c.arg(2).trim().toLowerCase();
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(3, "not a valid email address");
			if (byLogin(email) != null) return err(4, "an account with this email exists");
			PreEntry e = pin(p.emails, email);
			e.email = email;
			note("Mail to " + email + ": your registration PIN is " + e.pin);
			return reply(0, "PIN written to the server's outbox (this server sends no mail)");
		});
		on("service2.preregConfirmCellphone", c -> confirmPin(c, "phones", digits(c.arg(2))));
		on("service2.preregConfirmEmail", c -> confirmPin(c, "emails", c.arg(2).trim().toLowerCase()));
		on("service2.registerUser", c -> { // 20 args: first 0, last 1, email 2, country 6, phone 8, site 12, lang 16, sid 18
			Prereg p = preregs.get(c.arg(18));
			String email = c.arg(2).trim().toLowerCase(), ph = digits(c.arg(8));
			if (p == null) return err(2, "unknown registration session");
			if (!confirmed(p.emails, email) || !confirmed(p.phones, ph)) return err(3, "confirm the phone and the email first");
			if (byLogin(email) != null) return err(4, "an account with this email exists");
			Account a = newAccount(email, c.arg(0), c.arg(1), ph, c.arg(6), c.arg(16), c.arg(12));
			addCallerId(a, ph, true); // its PIN was confirmed
			return ok("result", "ok", "userId", a.id, "password", a.password, "str", "account created");
		});

		// --- per-account key/value data
		on("service2.setAccountUserData", c -> {
			c.acc().kv.put(c.arg(0), c.arg(1));
			return ok();
		});
		on("service2.queryAccountUserData", c -> {
			Account a = c.acc();
			String[] parts = c.arg(0).split("\\*", -1); // "*" matches any run of characters
			StringBuilder re = new StringBuilder(Pattern.quote(parts[0]));
			for (int i = 1; i < parts.length; i++) re.append(".*").append(Pattern.quote(parts[i]));
			Pattern pat = Pattern.compile(re.toString());
			Map<String, Object> data = map();
			a.kv.forEach((k, v) -> { if (pat.matcher(k).matches()) data.put(k, v); });
			return ok("data", data);
		});

		// --- balance, rates, call records
		on("service2.getBalance", c -> balanceReply(c.acc()));
		on("service2.getDestinationCost", c -> { // (type, destination, withCallerId)
			Account a = c.acc();
			String d = digits(c.arg(1));
			JsonObject r = "phone".equals(c.arg(0)) ? rate(d) : null;
			if (r != null && "yes".equals(c.arg(2)) && a.callerIds.values().stream().noneMatch(x -> "yes".equals(x.confirm))) r = null;
			double cost = r == null ? 0 : r.get("voice").getAsDouble();
			return ok("found", r != null, "cost_usd", cost, "cost", cost, "cost_currency", "USD", "name", r == null ? "" : r.get("name").getAsString(),
					"destination", "phone".equals(c.arg(0)) ? d : c.arg(1), "incoming_destination", "", "user_id", a.id);
		});
		on("service2.getCallHistory", c -> { // (yyyyMMdd from, yyyyMMdd until, own number id or "")
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> call : c.acc().calls) {
				String day = ((String) call.get("starttime")).substring(0, 10).replace("-", "");
				if (day.compareTo(c.arg(0)) >= 0 && day.compareTo(c.arg(1)) <= 0 && (c.arg(2).isEmpty() || c.arg(2).equals(call.get("did")))) list.add(call);
			}
			return list;
		});

		// --- caller ids and phone confirmation
		on("droid.getListDroidCallerId", c -> ok("callerids", c.acc().callerIds));
		on("droid.updateDroidCallerId", c -> {
			if (digits(c.arg(0)).length() < 7) return err(2, "not a valid phone number");
			addCallerId(c.acc(), digits(c.arg(0)), false);
			return ok();
		});
		on("droid.removeCallerId", c -> {
			Account a = c.acc();
			if (!a.callerIds.values().removeIf(x -> String.valueOf(x.id).equals(c.arg(0)))) return err(2, "no such caller id");
			callerIdsChanged(a);
			return ok();
		});
		on("service2.getAwailableCallerIdsList", c -> callersReply(c.acc()));
		on("service2.ConfirmCellPhoneSendCode", c -> {
			Account a = c.acc();
			String ph = a.phone;
			if (ph.isEmpty()) return err(2, "no phone number set");
			if (isConfirmed(a, ph)) return err(5, "this phone is already confirmed", "info", map("phone", ph, "phone_setted", "yes"));
			if (!ph.equals(a.confirmPhone)) { a.confirmPhone = ph; a.sent = 0; }
			if (a.sent >= MAX_TRIES) return err(3, "too many codes sent to this phone");
			a.sent++;
			a.wrong = 0;
			a.confirmCode = pin();
			note("SMS to +" + ph + ": Confirmation code " + a.confirmCode + " from the test server");
			return reply(0, "code written to the server's outbox (this server sends no SMS)",
					"info", map("phone", ph, "phone_setted", "yes", "current_attemp", a.sent, "max_attemp", MAX_TRIES));
		});
		on("service2.ConfirmCellPhoneVerifyCode", c -> {
			Account a = c.acc();
			if (a.confirmPhone == null) return err(2, "no confirmation code was sent");
			Map<String, Object> info = map("phone", a.confirmPhone, "phone_setted", "yes", "max_limit", MAX_TRIES, "count_false_code", a.wrong);
			if (isConfirmed(a, a.confirmPhone)) return err(4, "this phone is already confirmed", "info", info);
			if (a.confirmCode == null || a.wrong >= MAX_TRIES) return err(3, "too many wrong codes: ask for a new code", "info", info);
			if (!a.confirmCode.equals(c.arg(0).trim())) {
				info.put("count_false_code", ++a.wrong);
				return err(3, "wrong code (" + a.wrong + " of " + MAX_TRIES + " tries)", "info", info);
			}
			addCallerId(a, a.confirmPhone, true);
			a.confirmCode = null;
			return ok("info", info);
		});
		on("service2.callChekNumber", c -> { // (phone) or, before registration, (phone, siteId, sid)
			String ph = digits(c.arg(0));
			boolean done = c.args.size() >= 3 ? preregs.containsKey(c.arg(2)) && confirmed(preregs.get(c.arg(2)).phones, ph) : isConfirmed(c.acc(), ph);
			return done ? err(12, "this phone is already confirmed", "phone", ph) : err(13, "this server cannot place verification calls", "phone", ph);
		});
		on("service2.getCallCheckNumberInfo", c -> err(13, "this server cannot place verification calls", "phone", digits(c.arg(1)), "status_call", "fail"));

		// --- number inventory, own numbers, cart, documents
		on("service2.getDIDCountry", c -> seed.get("countries"));
		on("service2.getDIDArea", c -> seed.getAsJsonObject("areas").has(c.arg(1)) ? seed.getAsJsonObject("areas").get(c.arg(1)) : map());
		on("service2.getDIDAvaibleList", c -> { // (site, country, area, voice, sms, fax, tollfree)
			Map<String, Object> m = map();
			for (Num n : numbers.values())
				if (n.owner == null && n.country_id.equals(c.arg(1)) && n.area_code.equals(c.arg(2)) && has(c.arg(3), n.voice_on)
						&& has(c.arg(4), n.sms_on) && has(c.arg(5), n.fax_on) && has(c.arg(6), n.tollfree_on))
					m.put(n.didid, buyDid(n));
			return m;
		});
		on("service2.getDIDs", c -> didsReply(c.acc()));
		on("service2.getDidsFromShoppingCart", c -> {
			Map<String, Object> m = map();
			for (Owned o : c.acc().cart.values()) m.put(o.num.didid, put(didBase(o.num), "did_id", o.num.didid, "sum", o.paid, "did_info", buyDid(o.num)));
			return m;
		});
		on("service2.TryBuyDid", c -> { // (site, country, area, did, didId, "phone", source, "no", "email", email, months)
			Account a = c.acc();
			Num n = numbers.get(c.arg(4));
			int months = Math.max(1, c.argInt(10, 1));
			if (n == null || n.owner != null) return err(2, "this number is not available", "where", "fail");
			double price = price(n, months), bal = balance(a);
			a.cart.values().removeIf(o -> o.num == n);
			if (bal < price) {
				own(a.cart, n, months, price, null);
				return reply(0, String.format(Locale.US, "balance %.2f USD is below the price %.2f USD: the number was put in the cart", bal, price), "where", "basket");
			}
			book(a, -price, "number +" + n.did + " for " + months + " month(s)");
			n.owner = a.id;
			Owned o = own(a.dids, n, months, price, "yes".equals(n.nead_documents) && !a.docs.contains(n.didid) ? "nead_docs" : null);
			numbersChanged(a);
			return reply(0, o.typeWait == null ? "number activated" : "number paid; it waits for a document", "where", "buy");
		});
		on("service2.deleteDidFromShoppingCart", c -> c.acc().cart.values().removeIf(o -> o.num.didid.equals(c.arg(0))) ? ok() : err(2, "no such cart item")); // by the number's didid
		on("service2.deletWaitDid", c -> {
			Account a = c.acc();
			Owned o = a.dids.get(c.arg(0));
			if (o == null || o.typeWait == null) return err(2, "no such waiting number");
			a.dids.remove(o.id);
			o.num.owner = null;
			book(a, o.paid, "refund: number +" + o.num.did + " withdrawn before activation");
			numbersChanged(a);
			return ok();
		});
		on("service2.releaseDid", c -> {
			Account a = c.acc();
			Owned o = a.dids.remove(c.number().id);
			o.num.owner = null;
			a.forw.remove(o.id);
			a.simple.remove(o.id);
			numbersChanged(a);
			return ok();
		});
		on("service2.setNameDid", c -> {
			c.number().name = c.arg(1);
			numbersChanged(c.acc());
			return ok();
		});
		on("service2.DocsOnFlyUpload", c -> { // (didId or "wo.<number>", "passport", "document") + multipart file
			Account a = c.acc();
			int size = fileSize(c.body, c.ctype);
			if (size <= 0) return err(2, "no document in the upload");
			if (c.arg(0).startsWith("wo.")) {
				Owned o = a.dids.values().stream().filter(x -> x.typeWait != null && x.num.did.equals(digits(c.arg(0)))).findFirst().orElse(null);
				if (o == null) return err(3, "no number waits for a document");
				o.typeWait = null; // documents are stored, not reviewed: the number is activated
				numbersChanged(a);
			} else {
				a.docs.add(c.arg(0));
			}
			return reply(0, "document stored (" + size + " bytes)");
		});

		// --- forwarding and SMS rules (stored only: this server routes no calls or messages)
		on("service2.getForwRules", c -> ok("forward_rules", forw(c.acc(), c.number())));
		on("service2.setForwRules", c -> { // (id, did, fn1, fn2, ft1, ft2, full 1/0, full number, voicemail 1/0, voice_on, follow, real cid)
			Map<String, Object> r = forw(c.acc(), c.number());
			r.put("voice_on", c.arg(9));
			r.put("voice_forward", map("forward_number_1", c.arg(2), "forward_number_2", c.arg(3), "forward_time_1", c.arg(4), "forward_time_2", c.arg(5),
					"full_forwarding", yn("1".equals(c.arg(6))), "full_forward_number", c.arg(7), "voice_mail", yn("1".equals(c.arg(8))),
					"follow_droid_caller_id", c.arg(10), "show_real_caller_id", c.arg(11)));
			return ok("forward_rules", r);
		});
		on("service2.FR2GetSimpleForwardRules", c -> ok("info", simple(c.acc(), c.number())));
		on("service2.FR2SetSimpleVoiceRulesForDid", c -> { // 19 args, in the order of SetSimpleVoiceRulesForDid
			simple(c.acc(), c.number()).put("voice", map("VoiceHelloEnable", c.arg(1), "VoiceHelloFileName", c.arg(2), "VoiceForwardEnable", c.arg(3),
					"VoiceForwardFolowDroidId", c.arg(4), "VoiceForwardCallToAllDevices", c.arg(5), "VoiceForwardShowRealCallerId", c.arg(6),
					"FirstForwardFullString", c.arg(7) + "::" + c.arg(8), "FirstForwardTimeOut", c.argInt(9, 25), "SecondForwardEnable", c.arg(10),
					"SecondForwardFullString", c.arg(11) + "::" + c.arg(12), "SecondForwardTimeOut", c.argInt(13, 25), "VoiceMailEnable", c.arg(14),
					"VoiceMailFileName", c.arg(15), "VoiceMailBeepAfterFile", c.arg(16), "VoiceMailEmail", c.arg(17)));
			return ok();
		});
		on("service2.setForwRulesSMS", c -> { // (didid, did, sms_on, email on, email, http on, http, sms on, sms number)
			Owned o = c.number();
			if (!"yes".equals(o.num.sms_on)) return err(3, "this number has no SMS");
			Map<String, Object> info = simple(c.acc(), o);
			info.put("sms_on", c.arg(2));
			info.put("sms", map("activated", c.arg(2), "forward_email_activate", c.arg(3), "forward_email", c.arg(4), "forward_http_activate", c.arg(5),
					"forward_http", c.arg(6), "forward_sms_activate", c.arg(7), "forward_sms", digits(c.arg(8)), "real_count_sms", "0"));
			return ok();
		});

		// --- SMS: priced from the rate table; no gateway, so nothing is sent
		on("smsservice.getCostSendSmsNexmo", c -> { // (number, 7|16, base64 text)
			c.acc();
			String d = digits(c.arg(0));
			Object[] t = smsText(c.arg(2), c.arg(1));
			JsonObject r = rate(d);
			if (t == null) return err(2, "the text is not base64");
			if (r == null) return err(3, "no SMS rate for this destination");
			return ok("price_full", round((int) t[1] * r.get("sms").getAsDouble()), "count", t[1], "encoding", c.argInt(1, 7), "phone", d);
		});
		on("smsservice.sendSMSNexmo", c -> { // (number, sender, 7|16, base64 text)
			Account a = c.acc();
			String d = digits(c.arg(0)), id = String.valueOf(seq++);
			Object[] t = smsText(c.arg(3), c.arg(2));
			if (t == null) return err(2, "the text is not base64");
			if (rate(d) == null) return err(3, "no SMS rate for this destination");
			a.sms.add(map("int_id", Integer.parseInt(id), "msg", t[0], "date_start", now(), "cost_full_sms", 0.0, "count_sms", t[1],
					"status_deliver", List.of("not sent"), "status", List.of(99), "http_code", 0, "to_number", d));
			return err(7, "not sent: this server has no SMS gateway", "nexmo_status", "not sent", "phone", d, "count_sms", t[1], "full_sms_cost", 0.0, "id", id);
		});
		on("smsservice.getHistorySmsNexmo", c -> { // (yyyy-MM-dd from, to)
			List<Object> list = new ArrayList<>();
			for (Object o : c.acc().sms) {
				String day = ((String) ((Map<?, ?>) o).get("date_start")).substring(0, 10);
				if (day.compareTo(c.arg(0)) >= 0 && day.compareTo(c.arg(1)) <= 0) list.add(o);
			}
			return ok("list", list);
		});

		// --- payments: checkouts are paid on this server's local test payment page
		on("service2.getPaymentMethods", c -> {
			c.acc();
			JsonObject p = seed.getAsJsonObject("payment");
			double sum = parse(c.arg(0));
			if (!inRange(sum)) return err(2, "amount out of range", "flag", "err", "error_msg", "the amount must be from " + p.get("min") + " to " + p.get("max") + " USD");
			List<Object> list = new ArrayList<>();
			Map<String, Map<String, String>> levels = new TreeMap<>();
			for (JsonElement e : p.getAsJsonArray("methods")) {
				JsonObject m = e.getAsJsonObject();
				list.add(put(GSON.fromJson(m, new TypeToken<Map<String, Object>>() {}.getType()), "id", m.get("id").getAsInt(),
						"full_summ", round(sum * m.get("cours").getAsDouble())));
				String lv = m.get("level").getAsString();
				Map<String, String> l = levels.computeIfAbsent(lv, k -> new LinkedHashMap<>(Map.of("named_normal", p.getAsJsonObject("levels").get(k).getAsString())));
				l.put(String.valueOf(l.size() - 1), m.get("id").getAsString());
			}
			return ok("flag", "ok", "summ_pay", sum, "summ_pay_currency", "USD", "summ_pay_in_usd", sum, "pay_methods", list, "sort_methods", levels);
		});
		on("service2.getPaymentUrlV2", c -> { // (uid, amount, method, success url, fail url)
			Account a = c.acc();
			JsonObject p = seed.getAsJsonObject("payment");
			double amount = parse(c.arg(1));
			if (!a.id.equals(c.arg(0))) return err(3, "user id does not match this session");
			if (!inRange(amount)) return err(2, "amount out of range");
			boolean known = false;
			for (JsonElement e : p.getAsJsonArray("methods")) known |= e.getAsJsonObject().get("request").getAsString().equals(c.arg(2));
			if (!known) return err(4, "unknown payment method " + c.arg(2));
			Checkout k = new Checkout();
			k.id = String.valueOf(seq++);
			k.user = a.id; k.amount = round(amount); k.method = c.arg(2); k.ok = c.arg(3); k.fail = c.arg(4);
			checkouts.put(k.id, k);
			Map<String, Object> form = map("FormAction", server.baseUrl() + "/testpay", "Fields", map("checkout_id", k.id), "encoding", "utf-8", "Summ", k.amount, "payId", Integer.parseInt(k.id));
			if (k.method.startsWith("invo")) // paid later by bank transfer: the page only links the invoice
				form.put("UserContent", "<html><body><h3>TEST INVOICE: no money is moved</h3><p>Checkout " + k.id + "</p><a href='"
						+ server.baseUrl() + "/testpay/invoice?checkout_id=" + k.id + "'>Invoice (PDF)</a></body></html>");
			return ok("checkout_id", k.id, "url", server.baseUrl() + "/testpay?checkout_id=" + k.id, "min_sum", p.get("min"), "max_sum", p.get("max"), "form", form);
		});
		on("service2.getCountPaymentOnUser", c -> c.acc().payments);
		on("droid.GoogWalInPurchaseCheck", c -> err(2, "purchase not verified: this server has no store key to check the signature"));

		// --- push channels, SIP account, calls
		on("service2.getListCurrentPushChannel", c -> ok("info", c.acc().push));
		on("service2.addPushChannel", c -> { // (type, id, device uuid); POST with a form body (channel_name, socket_id) for the pusher type
			Account a = c.acc();
			String type = c.arg(0), id = c.arg(1);
			if (id.isEmpty()) return err(2, "no channel id");
			Map<String, String> f = CabapiServer.form(new String(c.body, UTF_8));
			if ("pusher-privat".equals(type) && (!id.equals(channel(a, c.uuid)) || !id.equals(f.get("channel_name")) || f.get("socket_id") == null))
				return err(4, "not this device's Pusher channel");
			if (!"google".equals(type) && !"pusher-privat".equals(type)) return err(3, "no " + type + " channels here");
			a.push.put(type + "." + id, map("type_channel", type, "uid_channel", id, "phone", a.phone, "date_add", now()));
			return "google".equals(type) ? ok() : ok("auth", server.pusher.auth(f.get("socket_id"), id));
		});
		on("service2.getCurrentPushChannel", c -> {
			Account a = c.acc();
			if (!"pusher-privat".equals(c.arg(0))) return err(3, "no " + c.arg(0) + " channels here");
			return c.uuid == null || c.uuid.isEmpty() ? err(2, "no device id header") : ok("channel", channel(a, c.uuid));
		});
		on("service2.getSipInfo", c -> { // (app|app-crypt, "yes", numbers)
			Account a = c.acc();
			if (c.uuid == null || c.uuid.isEmpty()) return err(2, "no device id header");
			String[] sip = a.sip.computeIfAbsent(c.uuid, k -> new String[]{a.id + "d" + (a.sip.size() + 1), hex(8)});
			boolean secure = "app-crypt".equals(c.arg(0));
			return ok("info", List.of(map("fromuser", sip[0], "secret", sip[1], "host", System.getProperty("cabapi.sip.host", "127.0.0.1") + (secure ? ":5061" : ":5060"),
					"allow", "ulaw,alaw,gsm", "encryption", yn(secure), "canreinvite", "no", "uid_device", c.uuid)));
		});
		on("service2.makeCallBack", c -> {
			c.acc();
			return err(13, "this server cannot place phone calls");
		});
		on("droid.CallThrueGPRS", c -> {
			c.acc();
			return reply(0, "this server has no call-through gateways", "id_request", String.valueOf(seq++), "allowed_dids", List.of());
		});
		on("service2.callCheckPrivatNumFromCall", c -> { // (didId, phone)
			c.acc();
			String id = String.valueOf(seq++);
			threads.put(id, map("did_id", c.arg(0), "number", digits(c.arg(1)), "status", "fail"));
			return reply(0, "this server cannot place calls: the check will fail", "thread", id);
		});
		on("service2.getTrheadStatus", c -> threads.containsKey(c.arg(0))
				? reply(0, "this server cannot place calls", "info", threads.get(c.arg(0))) : err(2, "no such check"));
		on("service2.sendPrivatNumInstall", c -> {
			Account a = c.acc();
			note("Mail to " + a.login + ": how to set up a private number on account " + a.id);
			return reply(0, "instructions written to the server's outbox (this server sends no mail)", "email", a.login);
		});

		// --- recorded only
		for (String m : new String[]{"setPiwikData", "setGoogleAnalV2", "setGoogleAnalV3", "setGATID"})
			on("service2." + m, c -> {
				if (c.s != null) c.s.tracking.put(m, String.join(",", c.args));
				return ok();
			});
		on("service2.ContactsUpload", c -> { // (ISO3, base64 JSON {number: {label, contact, number}})
			Account a = c.acc();
			try {
				JsonObject o = JsonParser.parseString(new String(Base64.getDecoder().decode(c.arg(1).replaceAll("\\s", "")), UTF_8)).getAsJsonObject();
				List<Object> got = new ArrayList<>();
				o.entrySet().forEach(e -> got.add(e.getValue()));
				a.contacts.addAll(got);
				return ok("numbers", got);
			} catch (RuntimeException e) {
				return err(2, "the contacts are not base64 JSON");
			}
		});
		on("service2.addPendingMessage", c -> { // (creation date, text)
			message(c.acc(), c.arg(0), c.arg(1));
			return ok();
		});
		on("service2.requestTestedTime", c -> {
			c.acc();
			return ok();
		});
	}

	// The local test payment page (no money moves): shows the checkout, credits it on "pay",
	// then redirects to the success URL the app passed, or to the fail URL on any other action.
	synchronized Page payPage(String id, String action) {
		Checkout k = id == null ? null : checkouts.get(id);
		if (k == null) return new Page(404, null, "<html><body><h3>Unknown checkout</h3></body></html>");
		if (!"open".equals(k.state) || action == null) {
			String amount = String.format(Locale.US, "%.2f USD", k.amount);
			return new Page(200, null, "<html><body><h3>TEST PAYMENT PAGE: no money is moved</h3><p>Checkout " + k.id + ", account " + k.user
					+ ": " + amount + " (" + k.method + "), " + k.state + ".</p>" + ("open".equals(k.state)
					? "<form method='post' action='/testpay'><input type='hidden' name='checkout_id' value='" + k.id + "'>"
					+ "<button name='action' value='pay'>Pay " + amount + "</button> <button name='action' value='cancel'>Cancel</button></form>" : "")
					+ "</body></html>");
		}
		Account a = accounts.get(k.user);
		boolean pay = "pay".equals(action);
		k.state = pay ? "paid" : "cancelled";
		if (pay) {
			book(a, k.amount, "payment, checkout " + k.id + " (local test payment page)");
			a.payments++;
			note(String.format(Locale.US, "Mail to %s: checkout %s of %.2f USD was paid on the local test payment page", a.login, k.id, k.amount));
		}
		String to = pay ? k.ok : k.fail;
		return to == null || to.isEmpty() ? payPage(id, null) : new Page(303, to, null);
	}

	// The invoice of a checkout: a one-page PDF (plain text content), or null for an unknown checkout.
	synchronized String invoice(String id) {
		Checkout k = id == null ? null : checkouts.get(id);
		if (k == null) return null;
		String text = String.format(Locale.US, "TEST INVOICE %s: %.2f USD, account %s (no money is moved)", k.id, k.amount, k.user);
		String content = "BT /F1 12 Tf 40 760 Td (" + text + ") Tj ET";
		String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		return pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
	}

	private boolean inRange(double amount) {
		JsonObject p = seed.getAsJsonObject("payment");
		return amount >= p.get("min").getAsDouble() && amount <= p.get("max").getAsDouble();
	}

	// --- helpers: accounts and ledger
	Account byLogin(String login) {
		for (Account a : accounts.values()) if (a.login.equalsIgnoreCase(login == null ? "" : login.trim())) return a;
		return null;
	}

	private Account newAccount(String login, String first, String last, String phone, String country, String lang, String site) {
		Account a = new Account();
		a.id = String.valueOf(nextAccount++);
		a.login = login.toLowerCase();
		a.password = hex(5);
		a.firstname = first; a.lastname = last; a.phone = phone; a.roles.add("user");
		if (!country.isEmpty()) a.country = country.toUpperCase();
		if (!lang.isEmpty()) a.lang = lang;
		if (!site.isEmpty()) a.site = site;
		JsonObject n = seed.getAsJsonObject("new_account");
		a.demoEnd = demoEnd(n.get("demo_days").getAsInt());
		if (n.get("bonus").getAsDouble() != 0) book(a, n.get("bonus").getAsDouble(), "registration bonus");
		accounts.put(a.id, a);
		return a;
	}

	private void book(Account a, double amount, String why) {
		a.ledger.add(new Object[]{round(amount), now(), why});
		push(a, "getBalance", balanceReply(a));
	}

	private static Map<String, Object> balanceReply(Account a) {
		Object[] last = a.ledger.isEmpty() ? new Object[]{0.0, "", ""} : a.ledger.get(a.ledger.size() - 1);
		double debit = 0;
		for (Object[] l : a.ledger) debit += Math.min(0, (double) l[0]);
		return ok("balance", map("full", balance(a), "credit_limit", 0.0, "debit", round(-debit),
				"latest_change", last[0], "latest_change_date", last[1]));
	}

	// --- helpers: pushes
	// What the operator's server pushes when an account changes: {targetUserID, push_queue_id, <method>: <its reply as JSON>, ...},
	// to each Firebase token of the account and, as event cabapi_methods, to each Pusher channel it authorised.
	private void push(Account a, Object... methodReplies) {
		Map<String, String> data = new LinkedHashMap<>();
		data.put("targetUserID", a.id);
		data.put("push_queue_id", hex(8));
		for (int i = 0; i < methodReplies.length; i += 2) data.put((String) methodReplies[i], GSON.toJson(methodReplies[i + 1]));
		for (Map<String, Object> ch : a.push.values())
			if ("google".equals(ch.get("type_channel"))) server.fcm.accept((String) ch.get("uid_channel"), data);
			else server.pusher.trigger((String) ch.get("uid_channel"), "cabapi_methods", GSON.toJson(data));
	}

	private void callerIdsChanged(Account a) { push(a, "getListDroidCallerId", ok("callerids", a.callerIds), "getAwailableCallerIdsList", callersReply(a)); }

	private void numbersChanged(Account a) { push(a, "getDIDs", didsReply(a), "getAwailableCallerIdsList", callersReply(a)); }

	// An internal message (getPendingMessage), kept and pushed; it expires a day after it is sent. Its id is above those
	// sent before, also by an earlier run of this server, as the operator's ids are.
	void message(Account a, String created, String text) {
		lastMessage = Math.max(lastMessage + 1, System.currentTimeMillis());
		Map<String, Object> m = map("id", lastMessage, "text", text, "status", "new", "date_create", created, "user_id", a.id,
				"date_expire", UTC.format(Instant.now().plus(1, ChronoUnit.DAYS)));
		a.pending.add(m);
		push(a, "getPendingMessage", ok("info", m));
	}

	// Each device of an account gets its own private Pusher channel.
	private static String channel(Account a, String uuid) { return "private-" + a.id + "-" + md5(a.id + uuid).substring(0, 16); }

	static double balance(Account a) {
		double s = 0;
		for (Object[] l : a.ledger) s += (double) l[0];
		return round(s);
	}

	private CallerId addCallerId(Account a, String digits, boolean confirmed) {
		CallerId x = a.callerIds.computeIfAbsent(digits, k -> new CallerId());
		if (x.id == 0) x.id = seq++;
		x.callerid = digits; // digits only: the client puts the "+" in front
		x.date_update = now();
		if (confirmed) x.confirm = "yes";
		callerIdsChanged(a);
		return x;
	}

	private static Map<String, Object> callersReply(Account a) { // confirmed caller ids and active numbers
		Map<String, Object> m = map();
		for (CallerId x : a.callerIds.values())
			if ("yes".equals(x.confirm)) m.put(String.valueOf(x.id), map("id", String.valueOf(x.id), "caller", x.callerid, "confirm", "yes", "did", x.callerid));
		for (Owned o : a.dids.values())
			if (o.typeWait == null) m.put(o.id, put(didBase(o.num), "id", o.id, "caller", "+" + o.num.did, "confirm", "yes", "name", o.name));
		return ok("callers", m);
	}

	private static boolean isConfirmed(Account a, String digits) {
		CallerId x = a.callerIds.get(digits);
		return x != null && "yes".equals(x.confirm);
	}

	private static Map<String, Object> roles(Account a) {
		Map<String, Object> m = map();
		for (String r : a.roles) m.put(r, r);
		return m;
	}

	private int countryId(String iso3) {
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("countries").entrySet())
			if (e.getValue().getAsJsonObject().get("country_code_iso_3166_alpha3").getAsString().equalsIgnoreCase(iso3)) return Integer.parseInt(e.getKey());
		return 0;
	}

	// --- helpers: preregistration
	private PreEntry pin(Map<String, PreEntry> m, String key) {
		PreEntry e = m.computeIfAbsent(key, k -> new PreEntry());
		e.pin = pin();
		e.date = now();
		e.confirm = "no";
		return e;
	}

	private Object confirmPin(Call c, String what, String key) { // (sid, site, phone|email, pin)
		Prereg p = c.prereg();
		PreEntry e = ("phones".equals(what) ? p.phones : p.emails).get(key);
		if (e == null || e.pin == null) return err(3, "no PIN was sent to " + key);
		if (!e.pin.equals(c.arg(3).trim())) return err(5, "wrong PIN");
		e.confirm = "yes";
		return ok();
	}

	private static boolean confirmed(Map<String, PreEntry> m, String key) {
		return m.containsKey(key) && "yes".equals(m.get(key).confirm);
	}

	// --- helpers: numbers and rules
	private static Map<String, Object> didBase(Num n) {
		return map("did", n.did, "country_id", n.country_id, "voice_on", n.voice_on, "sms_on", n.sms_on, "fax_on", n.fax_on, "tollfree_on", n.tollfree_on,
				"setuprate", n.setuprate, "setupratecurrency", "USD", "setuprateusd", n.setuprate, "fixrate", n.fixrate, "fixrateusd", n.fixrate, "fixratecurrency", "USD");
	}

	private Map<String, Object> buyDid(Num n) {
		Map<String, Object> tiers = map();
		for (JsonElement e : seed.getAsJsonArray("discounts")) {
			int months = e.getAsJsonObject().get("months").getAsInt(), pct = e.getAsJsonObject().get("percent").getAsInt();
			double full = round(n.setuprate + n.fixrate * months), off = round(full * pct / 100);
			tiers.put(String.valueOf(months), map("months", months, "percent", pct, "full_sum", full, "discount", off, "total_pay", round(full - off)));
		}
		return put(didBase(n), "didid", n.didid, "area_code", n.area_code, "nead_documents", n.nead_documents, "curs", 1.0, "discount", tiers, "description", n.description);
	}

	// Setup plus months of the monthly fee, less the percent of the tier with the most months not above the period.
	private double price(Num n, int months) {
		int pct = 0, best = 0;
		for (JsonElement e : seed.getAsJsonArray("discounts")) {
			int m = e.getAsJsonObject().get("months").getAsInt();
			if (m <= months && m >= best) { best = m; pct = e.getAsJsonObject().get("percent").getAsInt(); }
		}
		return round((n.setuprate + n.fixrate * months) * (100 - pct) / 100);
	}

	private static Map<String, Object> didsReply(Account a) {
		Map<String, Object> active = map();
		List<Object> waiting = new ArrayList<>();
		for (Owned o : a.dids.values())
			if (o.typeWait == null) active.put(o.id, put(didBase(o.num), "id", o.id, "name", o.name, "creationdate", o.created, "provider_id", "local",
					"month_payd", o.months, "type_did", o.privat ? "privatedid" : "did", "alias_did", "", "did_id_is_set", yn(!o.privat)));
			else waiting.add(put(didBase(o.num), "wait_did_id", o.id, "type_wait", o.typeWait, "name", o.name, "creationdate", o.created));
		return ok("dids", active, "waiting_dids", waiting);
	}

	private static boolean has(String asked, String flag) { return !"yes".equals(asked) || "yes".equals(flag); }

	private Owned own(Map<String, Owned> into, Num n, int months, double price, String typeWait) {
		Owned o = new Owned();
		o.id = String.valueOf(seq++);
		o.num = n; o.months = months; o.paid = price; o.typeWait = typeWait; o.created = now();
		into.put(o.id, o);
		return o;
	}

	private static Map<String, Object> forw(Account a, Owned o) {
		return a.forw.computeIfAbsent(o.id, k -> map("id", o.id, "did", o.num.did, "voice_on", "yes", "sms_on", o.num.sms_on,
				"voice_forward", map("follow_droid_caller_id", "yes", "forward_number_1", "no-number", "forward_number_2", "no-number",
						"forward_time_1", "25", "forward_time_2", "25", "full_forwarding", "no", "full_forward_number", "", "show_real_caller_id", "no", "voice_mail", "no")));
	}

	private static Map<String, Object> simple(Account a, Owned o) {
		return a.simple.computeIfAbsent(o.id, k -> map("did", o.num.did, "voice_on", "yes", "sms_on", o.num.sms_on,
				"voice", map("VoiceForwardEnable", "yes", "VoiceForwardFolowDroidId", "yes", "VoiceForwardCallToAllDevices", "yes",
						"FirstForwardFullString", "none::", "FirstForwardTimeOut", 25, "SecondForwardEnable", "no", "SecondForwardFullString", "none::",
						"SecondForwardTimeOut", 25, "VoiceHelloEnable", "no", "VoiceMailEnable", "no", "VoiceMailBeepAfterFile", "yes",
						"VoiceForwardShowRealCallerId", "no", "VoiceMailEmail", a.login),
				"sms", map("activated", o.num.sms_on, "forward_email_activate", "no", "forward_email", a.login, "forward_sms_activate", "no",
						"forward_sms", "", "forward_http_activate", "no", "forward_http", "", "real_count_sms", "0")));
	}

	// Longest prefix of the digits in the rate table, or null.
	private JsonObject rate(String digits) {
		JsonObject best = null;
		for (JsonElement e : seed.getAsJsonArray("rates")) {
			String p = e.getAsJsonObject().get("prefix").getAsString();
			if (!digits.isEmpty() && digits.startsWith(p) && (best == null || p.length() > best.get("prefix").getAsString().length())) best = e.getAsJsonObject();
		}
		return best;
	}

	// {text, parts}: one part holds 160 characters in 7-bit encoding, 70 in 16-bit; a longer text goes in parts of
	// 153 / 67, each keeping room for its joining header; null if not base64.
	private static Object[] smsText(String b64, String enc) {
		try {
			String text = new String(Base64.getDecoder().decode(b64.replaceAll("\\s", "")), UTF_8);
			boolean wide = "16".equals(enc);
			int one = wide ? 70 : 160, per = text.length() <= one ? one : wide ? 67 : 153;
			return new Object[]{text, Math.max(1, (text.length() + per - 1) / per)};
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// Size of the file part of a multipart body, or -1.
	private static int fileSize(byte[] body, String ctype) {
		String s = new String(body, ISO_8859_1);
		int i = s.indexOf("filename="), b = ctype == null ? -1 : ctype.indexOf("boundary=");
		if (i < 0 || b < 0) return -1;
		String boundary = "--" + ctype.substring(b + 9).trim();
		int lf = s.indexOf("\n\n", i), crlf = s.indexOf("\r\n\r\n", i);
		int from = crlf >= 0 && (lf < 0 || crlf < lf) ? crlf + 4 : lf + 2;
		int to = s.indexOf(boundary, from);
		if (lf < 0 && crlf < 0 || to < 0) return -1;
		if (s.charAt(to - 1) == '\n') to--;
		if (s.charAt(to - 1) == '\r') to--;
		return to - from;
	}

	// --- helpers: sign-in tokens of the sign-in stand-in: "stub-oauth." + base64url(account name)
	static String tokenEmail(String token) {
		if (token == null || !token.startsWith("stub-oauth.")) return null;
		try {
			String email = new String(Base64.getUrlDecoder().decode(token.substring(11)), UTF_8);
			return email.matches("[^@\\s]+@[^@\\s]+") ? email : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static Map<String, Object> identity(String email) {
		String[] p = email.substring(0, email.indexOf('@')).split("[._+-]+");
		String given = cap(p[0]), family = p.length > 1 ? cap(p[p.length - 1]) : "";
		return map("id", String.valueOf(Math.abs((long) email.toLowerCase().hashCode())), "email", email, "verified_email", true,
				"name", (given + " " + family).trim(), "given_name", given, "family_name", family, "locale", "en");
	}

	// --- helpers: small ones
	void note(String s) {
		outbox.add(s);
		System.out.println("[outbox] " + s);
	}

	static Map<String, Object> map(Object... kv) { return put(new LinkedHashMap<>(), kv); }

	static Map<String, Object> put(Map<String, Object> m, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> reply(int code, String desc, Object... kv) { return put(map("code", code, "desc", desc), kv); }

	static Map<String, Object> ok(Object... kv) { return reply(0, null, kv); }

	static Map<String, Object> err(int code, String desc, Object... kv) { return reply(code, desc, kv); }

	static String yn(boolean b) { return b ? "yes" : "no"; }

	static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

	static double round(double v) { return Math.round(v * 100000d) / 100000d; }

	static double parse(String s) {
		try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
	}

	static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

	static String now() { return UTC.format(Instant.now()); }

	static String demoEnd(int days) { return days > 0 ? UTC.format(Instant.now().plus(days, ChronoUnit.DAYS)) : "1970-01-01 00:00:00"; }

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		rnd.nextBytes(b);
		return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
	}

	String pin() { return String.format("%06d", rnd.nextInt(1_000_000)); }

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
