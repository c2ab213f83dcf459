/*
 * Stand-in for the broker's server (test source root): its state, in memory only. Account-opening
 * flows are kept per phone number (sj, the /wskh paths) and per customer number (khh, the /eckh
 * paths); stored images, video-witness uuids and portal sessions are kept here too.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class State {

    /** One account-opening flow: a phone number's (kind "sj") or a customer number's (kind "khh"). */
    static final class Applicant {
        final String kind;
        final String id;
        /** The data file's customer for this phone number or customer number; null when unknown. */
        final JsonObject customer;
        final JsonObject stepData = new JsonObject();
        String currentStep = "";
        /** yxlx -> stored file path */
        final Map<Integer, String> uploads = new TreeMap<>();
        String htxy = "";
        String yzm;
        long yzmTime;
        boolean verified;
        String actionid = "";
        /** /wskh: the submitted application (null while none). */
        JsonObject application;
        /** /eckh: shareholder-card applications, oldest first. */
        final List<JsonObject> records = new ArrayList<>();

        Applicant(String kind, String id, JsonObject customer) {
            this.kind = kind;
            this.id = id;
            this.customer = customer;
        }

        String owner() {
            return kind + ":" + id;
        }

        JsonObject step(String name) {
            return Reply.child(stepData, name);
        }
    }

    /** An uploaded file kept in memory. */
    static final class StoredFile {
        final String path;
        final byte[] bytes;

        StoredFile(String path, byte[] bytes) {
            this.path = path;
            this.bytes = bytes;
        }
    }

    final Data data;
    final CertAuthority ca = new CertAuthority();
    final Map<String, Applicant> bySj = new HashMap<>();
    final Map<String, Applicant> byKhh = new HashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<String, Applicant> cowork = new HashMap<>();
    /** portal session uuid -> data file customer */
    final Map<String, JsonObject> sessions = new HashMap<>();
    /** login session (actionid, sent by the app with every request) -> its flow */
    final Map<String, Applicant> byAction = new HashMap<>();
    private long seq = 100;

    State(Data data) {
        this.data = data;
    }

    long next() {
        return ++seq;
    }

    /** The flow of a phone number; made on first use, with the data file's opened application if any. */
    Applicant wskh(String sj) {
        Applicant a = bySj.get(sj);
        if (a == null) {
            JsonObject c = data.customerBySj(sj);
            a = new Applicant("sj", sj, c);
            JsonObject app = Reply.child(c, "application");
            if (app != null) {
                a.application = app.deepCopy();
                a.application.add("newAccounts", new JsonObject());
            }
            bySj.put(sj, a);
        }
        return a;
    }

    /** The flow of a customer number, with the data file's earlier applications; null for an unknown customer. */
    Applicant eckh(String khh) {
        Applicant a = byKhh.get(khh);
        if (a == null) {
            JsonObject c = data.customerByKhh(khh);
            if (c == null) {
                return null;
            }
            a = new Applicant("khh", khh, c);
            for (JsonElement e : Reply.arr(c, "gdkhRecords")) {
                a.records.add(e.getAsJsonObject().deepCopy());
            }
            byKhh.put(khh, a);
        }
        return a;
    }

    /** The wskh flow whose application has this customer number. */
    Applicant wskhByGtkhh(String gtkhh) {
        for (Applicant a : bySj.values()) {
            if (a.application != null && !gtkhh.isEmpty() && gtkhh.equals(Reply.str(a.application, "gtkhh"))) {
                return a;
            }
        }
        return null;
    }

    /** The customer's existing accounts (SH, SZ, HJ, SJ) from the data file, "" where none. */
    static JsonObject accounts(JsonObject customer) {
        JsonObject acc = Reply.child(customer, "accounts");
        JsonObject o = new JsonObject();
        for (String k : new String[] {"SH", "SZ", "HJ", "SJ"}) {
            o.addProperty(k, Reply.str(acc, k));
        }
        return o;
    }
}
