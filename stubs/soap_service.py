# Stand-in for the app's SOAP service (PSService.asmx), because the real service can't be had here.
# Answers every method the app calls (docs: SERVICE-CONTRACT.md) from stubs/service-data.json and keeps what
# the app submits in memory. Admin door for tests: GET /state (JSON of what was submitted), POST /reset,
# POST /template?survey=N&version=V (sets a survey's template version until the next reset).
# Run: python3 stubs/soap_service.py [port]   (default 8091, binds 127.0.0.1; standard library only)
import json
import os
import sys
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape

NS = "http://forms-service.example/"
ENV = "http://schemas.xmlsoap.org/soap/envelope/"
XSI = "http://www.w3.org/2001/XMLSchema-instance"
DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "service-data.json")

# fields sent per record (server-side fields such as OrganizationId are left out)
FIELDS = {
    "appResources": ("AppResource", ["Id", "LanguageId", "Key", "Name", "Hint"]),
    "appLanguages": ("AppLanguage", ["Id", "Language", "Identifier", "Picture"]),
    "surveys": ("Survey", ["nId", "strSurveyTitleOne", "strSurveyTitleTwo", "strSurveyTitleThree",
                           "strAbbriviation", "dtStartDate", "dtEndDate", "TemplateVersion"]),
    "surveyLanguages": ("SurveyLanguage", ["Id", "Language", "SurveyId", "Identifier", "Direction"]),
    "tabs": ("Tab", ["nId", "strTitleEn", "strTitlePs", "strTitleSd"]),
    "sections": ("Section", ["nId", "nSurveyId", "strTitleEn", "strTitlePs", "strTitleSd", "bIsGridSection",
                             "strGridType"]),
    "questions": ("Question", ["nId", "nSectionId", "nParentId", "nOptionId", "strTitleEn", "strTitlePs",
                               "strTitleSd", "nSize", "bIsComment", "bIsHidden", "bIsRequired", "bIsParentEnabled",
                               "strControlType"]),
    "questionAttributes": ("QuestionAttribute", ["id", "questionId", "property", "value"]),
    "locationTypes": ("LocationType", ["nId", "strTitle", "nQuestionId", "nSurveyId", "nParentId"]),
    "locations": ("Location", ["nId", "strTitleEn", "strTitlePs", "strTitleSd", "nLocationTypeId", "nParentId"]),
    "settings": ("Setting", ["nId", "strKey", "strValue"]),
    "templateMessages": ("TemplateMessage", ["nId", "strMessage", "strFTPPath", "strFileName"]),
    "categories": ("Category", ["nId", "strCategory", "strCategoryFirstLanguage", "strCategorySecondLanguage"]),
    "pushMessages": ("PushMessage", ["MessageId", "Message"]),
}

lock = threading.Lock()
data = {}
state = {}


def reset():
    global data, state
    with open(DATA_FILE, encoding="utf-8") as f:
        data = json.load(f)
    state = {
        "passwords": {u["Email"]: u["Password"] for u in data["users"]},
        "devices": {},
        "tokens": {},
        "answers": [],
        "coordinates": [],
        "sos": [],
        "forgottenPasswords": [],
    }


class Fault(Exception):
    pass


def value(v):
    if isinstance(v, bool):
        return "true" if v else "false"
    return str(v)


def records(entity, rows):
    tag, fields = FIELDS[entity]
    return "".join("<%s>%s</%s>" % (tag, "".join("<%s>%s</%s>" % (f, escape(value(r[f])), f) for f in fields), tag)
                   for r in rows)


def user(email):
    for u in data["users"]:
        if u["Email"].lower() == (email or "").lower():
            return u
    return None


def survey(survey_id):
    for s in data["surveys"]:
        if s["nId"] == survey_id:
            return s
    raise Fault("Unknown survey id %d" % survey_id)


def section_survey(section_id):
    for s in data["sections"]:
        if s["nId"] == section_id:
            return s["nSurveyId"]
    return None


# Each method: (parameters with their types, function of the parameter dict). A function returns
# ("list", entity, rows) for pattern A, ("xml", text) for a record, or a string: the Result text.
def p_authenticate(p):
    u = user(p["Email"])
    if u is None or state["passwords"][u["Email"]] != p["Password"]:
        return "0"
    if p.get("DeviceAddress") is not None:
        state["devices"][u["Email"]] = p["DeviceAddress"]
    return str(u["OrganizationId"])


def p_update_gcm(p):
    u = user(p["Email"])
    if u is None:
        return "false"
    state["tokens"][u["Email"]] = p["GCMId"]
    return "true"


def p_check_password(p):
    u = user(p["Email"])
    ok = u is not None and state["passwords"][u["Email"]] == p["Password"] and u["OrganizationId"] == p["OrganizationId"]
    return "true" if ok else "false"


def p_change_password(p):
    u = user(p["username"])
    if u is None:
        return "User not found"
    if state["passwords"][u["Email"]] != p["oldPassword"]:
        return "Old password is incorrect"
    if not p["newPassword"]:
        return "New password must not be empty"
    state["passwords"][u["Email"]] = p["newPassword"]
    return "true"


def p_forgot_password(p):
    u = user(p["username"])
    if u is None:
        return "false"
    state["forgottenPasswords"].append(u["Email"])
    return "true"


def p_submit_answers(p):
    u = user(p["Email"])
    if (u is None or u["OrganizationId"] != p["OrganizationId"]
            or not any(s["nId"] == p["SurveyId"] and s["OrganizationId"] == p["OrganizationId"] for s in data["surveys"])
            or section_survey(p["SectionId"]) != p["SurveyId"]
            or not any(q["nId"] == p["QuestionId"] and q["nSectionId"] == p["SectionId"] for q in data["questions"])):
        return "false"
    answer = dict(p)
    key = (p["QuestionnaireCode"], p["QuestionId"], p["RecordNo"])
    state["answers"] = [a for a in state["answers"]
                        if (a["QuestionnaireCode"], a["QuestionId"], a["RecordNo"]) != key]
    state["answers"].append(answer)
    return "true"


def p_submit_coordinate(p):
    if "Email" in p:
        row = {"Email": p["Email"], "Coordinate": p["Coordinate"], "MobileDateTime": p["MobileDateTime"]}
    elif "userName" in p:
        row = {"Email": p["userName"], "Coordinate": p["coordinate"], "MobileDateTime": p["mobileDateTime"]}
    else:
        raise Fault("Missing parameter Email or userName")
    if None in row.values():
        raise Fault("Missing parameter Coordinate or MobileDateTime")
    if row not in state["coordinates"]:
        state["coordinates"].append(row)
    return "true"


def p_submit_sos(p):
    u = user(p["Email"])
    if u is None or not any(m["nId"] == p["MessageId"] and m["OrganizationId"] == u["OrganizationId"]
                            for m in data["templateMessages"]):
        return "false"
    state["sos"].append(dict(p))
    return "true"


def p_check_template_version(p):
    return ("xml", "<TemplateVersion>%d</TemplateVersion>" % survey(p["nSurveyId"])["TemplateVersion"])


def p_question_attributes(p):
    try:
        ids = {int(i) for i in p["QuestionId"].split(",")}
    except ValueError:
        raise Fault("QuestionId must be a comma-separated list of integers")
    return ("list", "questionAttributes", [a for a in data["questionAttributes"] if a["questionId"] in ids])


def p_db_update_date(p):
    return next(s["strValue"] for s in data["settings"] if s["strKey"] == "dbUpdateDate")


S, I = str, int
METHODS = {
    "GetAppResources": ([], lambda p: ("list", "appResources", data["appResources"])),
    "GetAppLanguages": ([], lambda p: ("list", "appLanguages", data["appLanguages"])),
    "Authenticate": ([("Email", S), ("Password", S)], p_authenticate),
    "UpdateGCMRegisteration": ([("Email", S), ("GCMId", S)], p_update_gcm),
    "GetSurveys": ([("Email", S), ("OrganizationId", I)], lambda p: (
        "list", "surveys", [s for s in data["surveys"] if s["OrganizationId"] == p["OrganizationId"]])),
    "GetCategories": ([("Email", S), ("OrganizationId", I)], lambda p: (
        "list", "categories", [c for c in data["categories"] if c["OrganizationId"] == p["OrganizationId"]])),
    "GetSurveyLanguages": ([("Email", S), ("SurveyId", I)], lambda p: (
        "list", "surveyLanguages", [l for l in data["surveyLanguages"] if l["SurveyId"] == p["SurveyId"]])),
    "GetTabs": ([("Email", S), ("SurveyId", I)], lambda p: (
        "list", "tabs", [t for t in data["tabs"] if t["SurveyId"] == p["SurveyId"]])),
    "GetSections": ([("Email", S), ("SurveyId", I), ("TabId", I)], lambda p: (
        "list", "sections", [s for s in data["sections"]
                             if s["nSurveyId"] == p["SurveyId"] and s["TabId"] == p["TabId"]])),
    "GetQuestions": ([("Email", S), ("SectionId", I)], lambda p: (
        "list", "questions", [q for q in data["questions"] if q["nSectionId"] == p["SectionId"]])),
    "GetQuestionAttributes": ([("QuestionId", S)], p_question_attributes),
    "GetLocationTypes": ([("Email", S), ("SurveyId", I)], lambda p: (
        "list", "locationTypes", [t for t in data["locationTypes"] if t["nSurveyId"] == p["SurveyId"]])),
    "GetLocations": ([("Email", S), ("SurveyId", I)], lambda p: (
        "list", "locations", [l for l in data["locations"] if l["SurveyId"] == p["SurveyId"]])),
    "GetSetting": ([], lambda p: ("list", "settings", data["settings"])),
    "GetTemplateMessages": ([("organizationId", I)], lambda p: (
        "list", "templateMessages", [m for m in data["templateMessages"]
                                     if m["OrganizationId"] == p["organizationId"]])),
    "GetDBUpdateDate": ([], p_db_update_date),
    "GetPushMessages": ([("Email", S)], lambda p: (
        "list", "pushMessages", next((v for k, v in data["pushMessages"].items()
                                      if k.lower() == p["Email"].lower()), []))),
    "CheckTemplateVersion": ([("nSurveyId", I)], p_check_template_version),
    "CheckPasswordChanged": ([("Email", S), ("Password", S), ("OrganizationId", I)], p_check_password),
    "ChangeUserPassword": ([("username", S), ("oldPassword", S), ("newPassword", S)], p_change_password),
    "SendForgottenPassword": ([("username", S)], p_forgot_password),
    "SubmitAnswers": ([("QuestionnaireCode", S), ("Email", S), ("QuestionId", I), ("SectionId", I),
                       ("Answer", None), ("Comment", None), ("bIsGrid", S), ("RecordNo", I), ("ControlType", S),
                       ("SurveyId", I), ("OrganizationId", I)], p_submit_answers),
    # either spelling (userName, coordinate, mobileDateTime) or (Email, Coordinate, MobileDateTime)
    "SubmitUserCoordinate": ([], p_submit_coordinate),
    "SubmitSOSMessage": ([("Email", S), ("MessageId", I), ("Coordinate", S), ("MobileDateTime", S)], p_submit_sos),
}


def call(body, soap_action):
    """Returns the reply envelope for a request body; raises Fault."""
    try:
        envelope = ET.fromstring(body)
    except ET.ParseError as e:
        raise Fault("Bad request XML: %s" % e)
    request = envelope.find("{%s}Body/*" % ENV)
    if request is None:
        raise Fault("No soap:Body in the request")
    ns, _, name = request.tag[1:].partition("}") if request.tag.startswith("{") else ("", "", request.tag)
    if ns != NS or name not in METHODS:
        raise Fault("Unknown method %s" % (name if ns == NS else request.tag))
    if soap_action is not None and soap_action.strip('"') != NS + name:
        raise Fault("SOAPAction %s does not match the method %s" % (soap_action, name))
    # parameters are in the method's namespace (dotNet) or unqualified
    params = {}
    for child in request:
        key = child.tag.rpartition("}")[2]
        params[key] = None if child.get("{%s}nil" % XSI) == "true" else (child.text or "")
    signature, function = METHODS[name]
    for pname, ptype in signature:
        if pname not in params:
            raise Fault("Missing parameter %s" % pname)
        if ptype is I:
            try:
                params[pname] = int(params[pname])
            except (TypeError, ValueError):
                raise Fault("Parameter %s must be an integer" % pname)
        elif ptype is S and params[pname] is None:
            raise Fault("Parameter %s must not be null" % pname)
    result = function(params)
    if isinstance(result, tuple):
        inner = records(result[1], result[2]) if result[0] == "list" else result[1]
    else:
        inner = escape(result)
    return ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>'
            '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse></soap:Body></soap:Envelope>'
            % (ENV, name, NS, name, inner, name, name))


def fault(message):
    return ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body><soap:Fault>'
            '<faultcode>soap:Client</faultcode><faultstring>%s</faultstring></soap:Fault></soap:Body>'
            '</soap:Envelope>' % (ENV, escape(message)))


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, content_type, text):
        body = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/state":
            with lock:
                text = json.dumps(state, ensure_ascii=False, indent=1)
            self.reply(200, "application/json; charset=utf-8", text)
        else:
            self.reply(404, "text/plain", "not found\n")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        if self.path == "/reset":
            with lock:
                reset()
            self.reply(200, "text/plain", "reset\n")
        elif self.path.startswith("/template?"):
            query = parse_qs(urlparse(self.path).query)
            with lock:
                survey(int(query["survey"][0]))["TemplateVersion"] = int(query["version"][0])
            self.reply(200, "text/plain", "template\n")
        elif self.path == "/PSService.asmx":
            try:
                with lock:
                    text = call(body, self.headers.get("SOAPAction"))
                self.reply(200, "text/xml; charset=utf-8", text)
            except Fault as e:
                self.reply(500, "text/xml; charset=utf-8", fault(str(e)))
        else:
            self.reply(404, "text/plain", "not found\n")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    reset()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("SOAP service ready on http://127.0.0.1:%d/PSService.asmx" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
