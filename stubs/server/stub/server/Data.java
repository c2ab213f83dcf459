/*
 * Stand-in for the broker's server (test source root): its fixed data, read from the one data file
 * stubs/server/server-data.json (path relative to the project root; the system property
 * stub.server.data overrides it). Versions, customers, branches, dictionaries, agreements, banks,
 * questionnaires and weak passwords live there.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads the data file into one JSON object and answers lookups over it: sections (empty when
 * absent), lists, and first-match searches on a string field, where a null or empty value finds
 * nothing; unknown dictionary codes and step names come back unchanged.
 */
final class Data {

    static final String DEFAULT_PATH = "stubs/server/server-data.json";

    final JsonObject root;

    Data(JsonObject root) {
        this.root = root;
    }

    static Data load() throws IOException {
        Path p = Paths.get(System.getProperty("stub.server.data", DEFAULT_PATH));
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        JsonObject o = Reply.parseObject(text);
        if (o == null) {
            throw new IOException("not a JSON object: " + p.toAbsolutePath());
        }
        return new Data(o);
    }

    JsonObject section(String name) {
        JsonObject o = Reply.child(root, name);
        return o == null ? new JsonObject() : o;
    }

    JsonArray list(String name) {
        return Reply.arr(root, name);
    }

    JsonObject config() {
        return section("config");
    }

    private JsonObject findIn(JsonArray a, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonElement e : a) {
            if (e.isJsonObject() && value.equals(Reply.str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject customerBySj(String sj) {
        return findIn(list("customers"), "SJ", sj);
    }

    JsonObject customerByKhh(String khh) {
        return findIn(list("customers"), "khh", khh);
    }

    JsonObject customerByZjbh(String zjbh) {
        return findIn(list("customers"), "ZJBH", zjbh == null ? null : zjbh.toUpperCase());
    }

    JsonObject agreement(String id) {
        return findIn(list("agreements"), "ID", id);
    }

    JsonObject bank(String yhdm) {
        return findIn(list("banks"), "YHDM", yhdm);
    }

    /** The name of a dictionary entry, or the code itself when unknown. */
    String dictNote(String fldm, String ibm) {
        JsonObject e = findIn(Reply.arr(section("dicts"), fldm), "IBM", ibm);
        return e == null ? ibm : Reply.str(e, "NOTE");
    }

    String branchName(String id) {
        JsonObject e = findIn(list("branches"), "ID", id);
        return e == null ? "" : Reply.str(e, "NAME");
    }

    String stepName(String step) {
        String n = Reply.str(section("stepNames"), step);
        return n.isEmpty() ? step : n;
    }

    /** CERTSKIP for a customer: its own certSkip flag, else the data file's config. */
    boolean certSkip(JsonObject customer) {
        if (customer != null && customer.has("certSkip")) {
            return Reply.bool(customer, "certSkip");
        }
        return Reply.bool(config(), "CERTSKIP");
    }

    int zszjCode() {
        return Reply.num(config(), "ZSZJCODE", -4);
    }
}
