// Stand-in for the AWS services the app's AWS SDK calls, served by StandInServer (under its lock): S3 objects
// (PutObject signed with live session credentials, public GET, the HEAD bucket region probe), STS
// AssumeRoleWithWebIdentity for the identity tokens the uploader hands out, and SNS platform endpoints.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AwsHandler {
    static final String S3 = "http://s3.amazonaws.com/";
    private static final Pattern VIRTUAL_HOST = Pattern.compile("(.+)\\.s3[.-][^/]*amazonaws\\.com");
    private static final Pattern OBJECT_URL = Pattern.compile("https?://(?:([^/]+)\\.)?s3[.-][^/]*amazonaws\\.com/([^?#]+)");
    private static final Pattern ACCESS_KEY = Pattern.compile("(?:Credential=|^AWS )([^/:,\\s]+)");
    private static final String SNS = "http://sns.amazonaws.com/doc/2010-03-31/";

    private static final Map<String, byte[]> objects = new HashMap<>(); // "bucket/key" -> bytes
    private static final Map<String, String> types = new HashMap<>(); // "bucket/key" -> content type
    private static final Map<String, String> identities = new HashMap<>(); // identity id -> user id
    private static final Map<String, String> webTokens = new HashMap<>(); // web identity token -> identity id
    private static final Map<String, String[]> accessKeys = new HashMap<>(); // access key id -> {identity id, expiry ms}
    private static final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>(); // SNS endpoint ARN -> attributes

    private AwsHandler() {}

    static void reset() {
        objects.clear();
        types.clear();
        identities.clear();
        webTokens.clear();
        accessKeys.clear();
        endpoints.clear();
    }

    static String put(String key, byte[] data, String type) {
        objects.put(key, data);
        types.put(key, type);
        return S3 + key;
    }

    static byte[] object(String key) {
        return objects.get(key);
    }

    /** The object at an S3 url, path style (s3.amazonaws.com/bucket/key) or virtual-host style (bucket.s3.amazonaws.com/key). */
    static byte[] objectAt(String url) {
        Matcher m = OBJECT_URL.matcher(url);
        return m.matches() ? objects.get(m.group(1) == null ? m.group(2) : m.group(1) + "/" + m.group(2)) : null;
    }

    static Map<String, Map<String, String>> endpoints() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) copy.put(e.getKey(), new HashMap<>(e.getValue()));
        return copy;
    }

    /** The uploader's answer for a user: its (lasting) identity id and a new web identity token for STS. */
    static JSONObject identity(String userId) throws JSONException {
        String id = null;
        for (Map.Entry<String, String> e : identities.entrySet()) if (e.getValue().equals(userId)) id = e.getKey();
        if (id == null) identities.put(id = "us-east-1:" + UUID.randomUUID(), userId);
        String token = random() + random();
        webTokens.put(token, id);
        return new JSONObject().put("identity_id", id).put("token", token);
    }

    static void handle(HttpExchange ex, String host, byte[] body) throws IOException {
        Map<String, String> p = StandInServer.params(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) p.putAll(StandInServer.params(new String(body, StandardCharsets.UTF_8)));
        if (host.startsWith("sts.")) sts(ex, p);
        else if (host.startsWith("sns.")) sns(ex, p);
        else if (host.startsWith("s3") || VIRTUAL_HOST.matcher(host).matches()) s3(ex, host, body);
        else error(ex, 400, "InvalidAction", "This service is not offered here.", false);
    }

    private static void s3(HttpExchange ex, String host, byte[] body) throws IOException {
        // Any stored object is returned to a GET without credentials, while S3 serves it only when
        // the bucket or object allows public reads.
        Matcher virtual = VIRTUAL_HOST.matcher(host);
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String key = virtual.matches() ? virtual.group(1) + path : path.substring(1);
        if (method.equals("PUT") && key.indexOf('/') > 0 && !key.endsWith("/")) {
            String identity = signer(ex);
            if (identity == null) {
                error(ex, 403, "InvalidAccessKeyId", "The access key is unknown or expired.", true);
                return;
            }
            String url = put(key, body, ex.getRequestHeaders().getFirst("Content-Type"));
            StandInServer.uploaded(url, body, identities.get(identity));
            ex.getResponseHeaders().set("ETag", "\"" + StandInServer.md5(body) + "\"");
            StandInServer.send(ex, 200, null, null);
        } else if (key.indexOf('/') < 0 || key.endsWith("/")) { // the bucket itself: the SDK asks for its region
            // (the JDK server sends the name as "X-amz-...", which the SDK misses: it then signs SigV2 on the global host)
            ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
            StandInServer.send(ex, 200, null, null);
        } else if (!objects.containsKey(key)) error(ex, 404, "NoSuchKey", "The specified key does not exist.", true);
        else StandInServer.send(ex, 200, types.get(key) == null ? "application/octet-stream" : types.get(key), objects.get(key));
    }

    private static void sts(HttpExchange ex, Map<String, String> p) throws IOException {
        // RoleArn and RoleSessionName, which STS requires, are ignored here; only the action and
        // the token are checked.
        String identity = webTokens.get(p.get("WebIdentityToken"));
        if (!"AssumeRoleWithWebIdentity".equals(p.get("Action")) || identity == null) {
            error(ex, 400, "InvalidIdentityToken", "The web identity token is not valid.", false);
            return;
        }
        String key = "ASIA" + random().substring(0, 16).toUpperCase(), secret = random() + random(), session = random() + random();
        // DurationSeconds is taken as given, without the range check STS applies (at least 900
        // seconds, up to the role's maximum).
        long expiry = Instant.now().toEpochMilli() + 1000L * Long.parseLong(p.getOrDefault("DurationSeconds", "3600"));
        accessKeys.put(key, new String[] {identity, String.valueOf(expiry)});
        reply(ex, "AssumeRoleWithWebIdentity", "https://sts.amazonaws.com/doc/2011-06-15/",
                "<SubjectFromWebIdentityToken>" + identity + "</SubjectFromWebIdentityToken><Credentials><AccessKeyId>" + key
                        + "</AccessKeyId><SecretAccessKey>" + secret + "</SecretAccessKey><SessionToken>" + session
                        + "</SessionToken><Expiration>" + Instant.ofEpochSecond(expiry / 1000) + "</Expiration></Credentials>"
                        + "<Provider>cognito-identity.amazonaws.com</Provider>");
    }

    private static void sns(HttpExchange ex, Map<String, String> p) throws IOException {
        if (signer(ex) == null) {
            error(ex, 403, "InvalidClientTokenId", "The security token included in the request is invalid.", false);
            return;
        }
        String action = String.valueOf(p.get("Action")), arn = p.get("EndpointArn");
        Map<String, String> attributes = new LinkedHashMap<>(), endpoint = arn == null ? null : endpoints.get(arn);
        for (int i = 1; p.containsKey("Attributes.entry." + i + ".key"); i++)
            attributes.put(p.get("Attributes.entry." + i + ".key"), p.getOrDefault("Attributes.entry." + i + ".value", ""));
        if (action.equals("CreatePlatformEndpoint")) {
            String application = String.valueOf(p.get("PlatformApplicationArn")), token = p.get("Token");
            if (!application.contains(":app/") || token == null || token.isEmpty()) {
                error(ex, 400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn or Token.", false);
                return;
            }
            String prefix = application.replace(":app/", ":endpoint/") + "/";
            attributes.put("Token", token);
            if (p.containsKey("CustomUserData")) attributes.put("CustomUserData", p.get("CustomUserData"));
            attributes.putIfAbsent("Enabled", "true");
            String found = null;
            for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet())
                if (e.getKey().startsWith(prefix) && token.equals(e.getValue().get("Token"))) found = e.getKey();
            if (found != null && !endpoints.get(found).equals(attributes)) {
                error(ex, 400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + found
                        + " already exists with the same Token, but different attributes.", false);
                return;
            }
            if (found == null) endpoints.put(found = prefix + UUID.randomUUID(), attributes);
            reply(ex, action, SNS, "<EndpointArn>" + found + "</EndpointArn>");
        } else if (action.equals("DeleteEndpoint")) {
            endpoints.remove(arn);
            reply(ex, action, SNS, null);
        } else if (endpoint == null && (action.equals("GetEndpointAttributes") || action.equals("SetEndpointAttributes"))) {
            error(ex, 404, "NotFound", "Endpoint does not exist", false);
        } else if (action.equals("GetEndpointAttributes")) {
            StringBuilder entries = new StringBuilder("<Attributes>");
            for (Map.Entry<String, String> e : endpoint.entrySet())
                entries.append("<entry><key>").append(e.getKey()).append("</key><value>").append(StandInServer.escape(e.getValue())).append("</value></entry>");
            reply(ex, action, SNS, entries.append("</Attributes>").toString());
        } else if (action.equals("SetEndpointAttributes")) {
            endpoint.putAll(attributes);
            reply(ex, action, SNS, null);
        } else error(ex, 400, "InvalidAction", "Unknown action " + action, false);
    }

    /** The identity whose live session credentials signed the request, or null. */
    private static String signer(HttpExchange ex) {
        // Only the access key id is looked up; the request signature and session token are never
        // checked, whereas AWS rejects a request whose signature does not match.
        Matcher m = ACCESS_KEY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String[] key = m.find() ? accessKeys.get(m.group(1)) : null;
        return key == null || Long.parseLong(key[1]) < Instant.now().toEpochMilli() ? null : key[0];
    }

    private static void reply(HttpExchange ex, String action, String namespace, String result) throws IOException {
        String xml = "<" + action + "Response xmlns=\"" + namespace + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
        StandInServer.send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code, String message, boolean s3) throws IOException {
        String error = "<Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + StandInServer.escape(message) + "</Message></Error>";
        String xml = s3 ? error.replace("<Type>Sender</Type>", "").replace("</Error>", "<RequestId>" + UUID.randomUUID() + "</RequestId></Error>")
                : "<ErrorResponse>" + error + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
        StandInServer.send(ex, status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
