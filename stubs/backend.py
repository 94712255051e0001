#!/usr/bin/env python3
"""Stand-in for the app's backend, for local runs and tests. Not the real service.

It answers the requests the app makes (login by one-time code, device and push-token
registration, My Circle, earnings, withdrawals, promotions, referral data, banner
impressions, placeholder images) from stubs/data.json, loaded at start. Every change
(new users, codes, sessions, devices, withdrawals, impression counts) is kept in memory
only, so a restart brings back the starting data and ends every session.

Run (foreground, as root for port 443):   python3 stubs/backend.py
Another port for trials:                  python3 stubs/backend.py 8443   (or BACKEND_PORT=8443)
Each request is printed as "METHOD host/path"; one-time codes are "sent" by printing
"SMS to +91XXXXXXXXXX: your code is 1234" (or "CALL to ..."); all it prints is also appended to stubs/backend.log.

Point the app's JVM at it:
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
Truststore password: changeit.  For curl: --cacert stubs/server.pem

Certificate files were made once (20 years) from the stubs/ folder with:
  openssl req -x509 -newkey rsa:2048 -nodes -days 7300 -keyout server.key -out server.pem \
    -subj "/CN=Raltevo backend stand-in" -addext "extendedKeyUsage=serverAuth" \
    -addext "subjectAltName=DNS:api.example,DNS:api.service.example,DNS:api.circle.example,DNS:node.circle.example,DNS:api.app.example,DNS:node.app.example,DNS:app.example,DNS:policy.app.example,DNS:images.example"
  keytool -importcert -noprompt -alias raltevo-stand-in -file server.pem \
    -keystore truststore.p12 -storetype PKCS12 -storepass changeit

The `session` digest header the app sends is not checked.
"""
import base64, json, os, random, re, ssl, struct, sys, threading, time, uuid, zlib
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("BACKEND_PORT", "443"))
DB = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
S = DB["settings"]
LOCK = threading.Lock()
USERS = {u["id"]: u for u in DB["users"]}
REGIONS = {r["id"]: r for r in DB["regions"]}
SESSIONS = {}      # session id -> user id
CODES = {}         # user id -> pending one-time code {code, expires, tries, recruiter_code}
DEVICES = {}       # registration status id -> device fields
IMPRESSIONS = {}   # promotion id -> count
EXPIRED = {"responseCode": 0, "errorMessage": "Session expired", "errordesc": "Session expired. Please login again."}


def say(line):
    print(line, flush=True)
    with open(os.path.join(HERE, "backend.log"), "a", encoding="utf-8") as log:  # read by the tests (AppHost)
        log.write(line + "\n")


def fail(msg):
    return {"responseCode": 0, "errorMessage": msg}


def ok(**fields):
    return dict(responseCode=1, errorMessage="", **fields)


def base_url(host):
    return "https://" + host + ("" if PORT == 443 else ":%d" % PORT)


def image_url(name):
    return base_url(S["image_host"]) + "/" + name + ".png"


def money(x):
    return str(int(x)) if float(x).is_integer() else "%.2f" % x


def png(width, height, color):
    """A solid-colour RGB PNG."""
    rgb = bytes.fromhex(color.lstrip("#"))
    raw = (b"\x00" + rgb * width) * height
    chunk = lambda kind, data: (struct.pack(">I", len(data)) + kind + data
                                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---- login: regions, phone check, devices, one-time codes ---------------------------------

def send_code(user, how):
    code = "%04d" % random.randint(0, 9999)
    CODES[user["id"]] = {"code": code, "expires": time.time() + S["otpValidSeconds"], "tries": 0,
                         "recruiter_code": user.get("recruiterCode")}
    say("%s to %s%s: your code is %s" % (how, REGIONS[user["countryId"]]["extension"], user["phoneNo"], code))


def user_details(u, **extra):
    return dict(id=u["id"], phoneNo=u["phoneNo"], name=u.get("name") or "", signupDate=u.get("signupDate"),
                isUserNew=0 if u.get("verified") else 1, cityId=0, **extra)


def country_list(req):
    return ok(countries=[{k: r[k] for k in ("id", "name", "country_code", "extension", "phone_regex")}
                         | {"image": image_url(r["image"]), "misc": ""} for r in DB["regions"]])


def check_phone(req):
    phone = req.form.get("phone_no", "").strip()
    if not phone:
        return fail("Please enter a phone number")
    known = any(u["phoneNo"] == phone and u.get("verified") for u in USERS.values())
    return ok(status=1, isRegisteredUser=known)


def add_device(req):
    f = req.form
    if not f.get("deviceId"):
        return fail("deviceId is missing")
    found = [i for i, d in DEVICES.items() if d["deviceId"] == f["deviceId"]]
    reg_id = found[0] if found else len(DEVICES) + 1
    DEVICES[reg_id] = dict(DEVICES.get(reg_id, {}), **f)
    return ok(id=reg_id, fbFriendLimit=S["fbFriendLimit"])


def update_device_gcm(req):
    dev = DEVICES.get(int(req.form.get("registrationStatusId", "0") or 0))
    if not dev:
        return fail("Unknown registrationStatusId")
    dev["gcmId"] = req.form.get("gcmId", "")
    return ok()


def request_code(req):
    f = req.form
    phone = f.get("phoneNo", "").strip()
    region = REGIONS.get(int(f.get("countryId", "-1") or -1))
    if not region:
        return fail("Please select your country")
    if not re.fullmatch(region["phone_regex"], phone):
        return fail("Please enter a valid %s phone number" % region["name"])
    code = f.get("access_code", "").strip()
    user = next((u for u in USERS.values() if u["phoneNo"] == phone), None)
    if not (user and user.get("verified")) and code not in DB["access_codes"]:
        return fail("Please enter a valid access code" if code not in ("", "null") else
                    "This number is not registered. Please enter your access code")
    if not user:  # a new number with a valid access code: a user that is not verified yet
        user = {"id": max(USERS) + 1, "phoneNo": phone, "name": "", "verified": False, "circle": [], "earnings": []}
        USERS[user["id"]] = user
    if not user.get("verified"):
        user.update(countryId=region["id"], accessCode=code)
    # Recruiter mode: the app sends the access code itself as the one-time code (verifyOTPApiHit)
    user["recruiterCode"] = code if f.get("isRecruiter") == "true" and code in DB["access_codes"] else None
    send_code(user, "SMS")
    return ok(showSmsOtpBtn=1, showCallOtpBtn=1 if REGIONS[user["countryId"]].get("call_otp") else 0,
              userDetails=user_details(user))


def resend_code(req, uid):
    user = USERS.get(int(uid)) if uid.isdigit() else None
    if not user or "recruiterCode" not in user:  # set by a code request (request_code)
        return fail("Please request a code first")
    how = "CALL" if req.query.get("type") == "call" else "SMS"
    send_code(user, how)
    return ok(message="You will receive a call shortly" if how == "CALL" else "Code sent")


def verify_code(req, uid):
    user = USERS.get(int(uid)) if uid.isdigit() else None
    pending = CODES.get(user["id"]) if user else None
    if not pending:
        return fail("Please request a code first")
    if time.time() > pending["expires"] or pending["tries"] >= S["otpMaxAttempts"]:
        del CODES[user["id"]]
        return fail("This code has expired or was tried too often. Please request a new one")
    otp = req.form.get("otp", "")
    if otp not in (pending["code"], pending["recruiter_code"]):
        pending["tries"] += 1
        return fail("Invalid OTP")
    del CODES[user["id"]]
    if not user.get("verified"):
        user.update(verified=True, signupDate=date.today().isoformat(), referralCode="RC%d" % user["id"])
    if req.form.get("gcmId") not in (None, "", "null"):
        user["gcmId"] = req.form["gcmId"]
    sid = uuid.uuid4().hex
    SESSIONS[sid] = user["id"]
    return ok(userDetails=user_details(user, sessionId=sid))


# ---- signed-in requests: Basic user id : session id -----------------------------------

def update_user_gcm(req, user, uid):
    if str(user["id"]) != uid:
        return fail("Not allowed")
    user.update(gcmId=req.form.get("gcmId", ""), appVerCode=req.form.get("appVerCode", ""))
    return ok()


def circle_info(req, user):
    t = DB["templates"]
    return ok(result=dict(name=user.get("name") or user["phoneNo"], self_link="",
                          user_detail=[{"id": user["id"], "session_id": req.session}],
                          help_link=t["help_link"], tips_tricks_link=t["tips_tricks_link"],
                          invite_text=t["invite_text"], share_text=t["share_text"], share_link=t["share_link"]))


def circle_tasks(req, user):
    # The app filters (MyCircleFragment.filterList) and pages (100 at a time) on its own side and
    # sends only user_id, so the whole circle goes back.
    t, circle = DB["templates"], user["circle"]
    friends = [dict(m, survey_link="%s/s/%s?by=%d" % (base_url("app.example"), m["user_id"], user["id"]))
               for m in circle]
    return ok(result=dict(referralLink=t["referralLink"], notificationMessage=t["notificationMessage"],
                          dailyTask=t["dailyTask"], appInstall=t["appInstall"], total_members=len(circle),
                          current_active_members=sum(m["status"] == "1" for m in circle),
                          add_member_check=int(len(circle) < S["circleLimit"]), friends=friends))


def earning_row(e):
    amount = "Rs.%s" % money(e["amount"])
    sub = {-1: "Not eligible for %s" % amount, 0: "%s under quality check" % amount,
           1: "You earned %s successfully" % amount, 2: "You can withdraw %s" % amount}[e["status"]]
    head = {"survey": "Survey by %s", "refer": "%s joined your circle"}.get(e["type"], "%s") % (e["child_name"] or "Raltevo")
    return dict({k: e[k] for k in ("token", "type", "sub_type", "child_name", "child_contact", "status", "date")},
                is_withdraw=e["status"] == 2, mainHeading=head, subHeading=sub, deepLink=e.get("deepLink"))


def earnings(req, user):
    rows = sorted(user["earnings"], key=lambda e: e["date"], reverse=True)
    total = lambda *st: money(sum(e["amount"] for e in rows if e["status"] in st))
    return ok(result=dict(total_earned=total(1, 2), claimed_rewards=total(1), ready_to_withdraw=total(2),
                          tasks_completed=[earning_row(e) for e in rows]))


def withdraw(req, user):
    token, kind = req.form.get("token", ""), req.form.get("type", "")
    e = next((e for e in user["earnings"] if e["token"] == token and e["type"] == kind), None)
    if not e:
        return fail("No such earning")
    if e["status"] != 2:
        return fail("This earning cannot be withdrawn")
    e.update(status=1, claimedOn=date.today().isoformat())
    say("WITHDRAW user %d: %s Rs.%s" % (user["id"], token, money(e["amount"])))
    return ok(message="Withdraw request submitted", amount=money(e["amount"]))


def promotions(req, user):
    now = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
    live = sorted((p for p in DB["promotions"] if p["placement"] == req.query.get("type")
                   and p.get("endDatetime", "9999") > now), key=lambda p: p.get("priority", 0))

    def row(p):
        img = image_url(p["image"])
        r = {k: v for k, v in p.items() if k not in ("kind", "placement", "image")}
        return dict(r, type=p["kind"], thumbnail=img, image=img, banner=img, banner_type="raltevo",
                    impressionType=1, impressionUrl="%s/impressions/%d" % (base_url(S["image_host"]), p["id"]),
                    bannerElementType=1, showButton="0")
    return ok(promotionsSlideInterval=S["promotionsSlideInterval"],
              promotions=[row(p) for p in live if p["kind"] == "banner"],
              eFlyers=[row(p) for p in live if p["kind"] == "eflyer"])


def referral_data(req, user):
    t, code = DB["templates"], user.get("referralCode", "")
    link = t["share_link"].replace("{token}", code)
    joined = [m for m in user["circle"] if m["referral_status"] == 1]
    ref_amount = sum(e["amount"] for e in user["earnings"]
                     if e["status"] in (1, 2) and (e["type"] == "refer" or e["sub_type"] == "referral_reward"))
    invite = t["inviteMessage"].replace("<Code>", code).replace("<Link>", link)
    return ok(userReferralCode=code, referralCount=len(joined), referralEarning=int(ref_amount),
              myEarning=int(sum(e["amount"] for e in user["earnings"] if e["status"] in (1, 2))),
              referrals=[{"id": int(m["user_id"]), "name": m["name"], "phoneNo": m["phone_no"]} for m in joined],
              referralCodeMessage=t["referralCodeMessage"].replace("<Code>", code), text=invite,
              appInviteMessages=[{"id": 1, "appType": "whatsapp", "type": "invite", "message": invite},
                                 {"id": 2, "appType": "sms", "type": "invite", "message": invite}],
              showPopUp=0, isShowScratchCard=0, voucherAmount=0, referralTicketEarning=0)


# ---- images, impressions, pages ------------------------------------------------------------

def impression(req, pid):
    if not any(str(p["id"]) == pid for p in DB["promotions"]):
        return fail("Unknown promotion")
    IMPRESSIONS[pid] = IMPRESSIONS.get(pid, 0) + 1
    say("IMPRESSION promotion %s: %d so far" % (pid, IMPRESSIONS[pid]))
    return ok()


def image(req, name):
    spec = DB["images"].get(name)
    return ("image/png", png(spec["size"][0], spec["size"][1], spec["color"])) if spec else None


def page(req):
    text = DB["pages"].get(req.path.rstrip("/"))
    return ("text/html; charset=utf-8", ("<html><body><p>%s</p></body></html>" % text).encode()) if text else None


LOGIN, SERVICE, CIRCLE_API, NODE, IMAGES = ("api.example",), ("api.service.example",), ("api.circle.example",), \
    ("node.circle.example",), (S["image_host"],)
# (method, hosts, path pattern, handler, needs a live session)
ROUTES = [
    ("GET", LOGIN, r"/api/validation/getCountryList/?", country_list, False),
    ("POST", LOGIN, r"/misc/user_check_phone", check_phone, False),
    ("POST", LOGIN, r"/api/devices", add_device, False),
    ("PUT", LOGIN, r"/api/devices", update_device_gcm, False),
    ("POST", LOGIN, r"/api/users", request_code, False),
    ("PUT", LOGIN, r"/api/users/([^/]+)/otp", verify_code, False),
    ("GET", LOGIN, r"/api/users/([^/]+)/otp", resend_code, False),
    ("PUT", SERVICE, r"/api/users/([^/]+)/gcm", update_user_gcm, True),
    ("POST", NODE, r"/myCircle/getRaltevoInfo", circle_info, True),
    ("POST", NODE, r"/myCircle/getTasks", circle_tasks, True),
    ("POST", NODE, r"/myCircle/getEarnings", earnings, True),
    ("POST", NODE, r"/myCircle/withdrawReward", withdraw, True),
    ("GET", NODE, r"/api/promotions", promotions, True),
    ("GET", CIRCLE_API, r"/api/referrals-data", referral_data, True),
    ("POST", IMAGES, r"/impressions/(\d+)", impression, False),
    ("GET", IMAGES, r"/([\w-]+)\.png", image, False),
    ("GET", ("app.example",), r"/.*", page, False),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        self.request.settimeout(60)
        self.request.do_handshake()  # TLS handshake here, in the request's own thread
        super().setup()

    def log_message(self, *args):
        pass

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size) if size else b""
                self.rfile.readline()
                if not size:
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def credentials(self):
        auth = self.headers.get("Authorization", "")
        try:  # Android's Base64.DEFAULT adds line breaks; drop all whitespace before decoding
            uid, _, sid = base64.b64decode("".join(auth[6:].split())).decode().partition(":")
        except Exception:
            return None, None
        return uid, sid

    def handle_any(self):
        url = urlsplit(self.path)
        self.host = (self.headers.get("Host") or "").split(":")[0].lower()
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.body().decode("utf-8", "replace")
        self.path = url.path
        say("%s %s%s" % (self.command, self.host, self.path + ("?" + url.query if url.query else "")))
        try:  # JsonObjectRequest bodies are JSON; Volley form bodies are k=v&k=v& (trailing '&')
            self.form = {k: str(v) for k, v in json.loads(raw).items()} if raw.lstrip().startswith("{") \
                else {k: v[-1] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        except ValueError:
            self.form = {}
        for method, hosts, pattern, fn, signed_in in ROUTES:
            m = re.fullmatch(pattern, url.path)
            if m and method == self.command and self.host in hosts:
                with LOCK:
                    try:
                        return self.reply(self.call(fn, signed_in, m.groups()))
                    except Exception as e:  # a malformed request: say so rather than drop the line
                        say("  -> error %r" % e)
                        return self.reply(fail("Bad request"), 400)
        self.reply(fail("Not found"), 404)

    def call(self, fn, signed_in, args):
        if not signed_in:
            return fn(self, *args)
        uid, self.session = self.credentials()
        user = USERS.get(SESSIONS.get(self.session)) if self.session else None
        if not user or str(user["id"]) != uid:
            # 200, not 401: NetworkHelper turns any HTTP error into "", and MyCircleFragment's
            # referral callback logs out only when the body text contains "session expired".
            say("  -> Session expired (user %r)" % uid)
            return EXPIRED
        if self.form.get("user_id", str(user["id"])) != str(user["id"]):
            return fail("user_id does not match the session")
        return fn(self, user, *args)

    def reply(self, result, status=200):
        if result is None:
            result, status = fail("Not found"), 404
        ctype, data = result if isinstance(result, tuple) else \
            ("application/json; charset=utf-8", json.dumps(result).encode("utf-8"))
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = handle_any


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(HERE, "server.pem"), os.path.join(HERE, "server.key"))
    # The handshake happens in Handler.setup, so a slow client does not block accept().
    server.socket = tls.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.handle_error = lambda request, addr: say("  connection from %s failed: %r" % (addr[0], sys.exc_info()[1]))
    say("backend stand-in on https://127.0.0.1:%d (%d users, %d regions)" % (PORT, len(USERS), len(REGIONS)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
