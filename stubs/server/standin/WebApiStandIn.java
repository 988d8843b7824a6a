// Stand-in for the game's web API, which can't be reached here: a small HTTP server on 127.0.0.1
// that serves one account, kept in memory from a data file (account.json beside this file). It
// answers the memberships and profile requests and really moves and equips items, with the game's
// rules: moves go between a character and the vault only, an equipped item can't move, a character
// bucket holds 10 items, and an item is equipped only on the character that holds it. It also
// serves the manifest database (the shipped one unless another is given) zipped under a path made
// from its md5, and the advisory config JSON.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebApiStandIn {
    public static final Path DEFAULT_ACCOUNT = Paths.get("stubs/server/account.json");
    public static final String CONFIG_PATH = "/lightspeed/configD2.json";
    private static final String MANIFEST_PATH = "/common/destiny2_content/sqlite/en/world_sql_content_";
    private static final long VAULT_BUCKET = 138197802L;
    private static final int BUCKET_CAPACITY = 10;
    private static final int NOT_FOUND = 2102;

    private final HttpServer server;
    private final JSONObject account;
    private final List<Item> items = new ArrayList<>();
    public Path manifestDatabase = Paths.get("src/main/assets/Manifest.sqlite");
    public Path advisoryConfig = Paths.get("src/main/assets/configD2.json");

    private static class Item {
        long hash;
        long bucket;
        String instanceId;
        JSONObject instance;
        String owner;
        boolean equipped;
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String status) {
            super(status);
            this.code = code;
        }
    }

    public WebApiStandIn(Path accountFile) throws IOException, JSONException {
        account = new JSONObject(new String(Files.readAllBytes(accountFile), StandardCharsets.UTF_8));
        JSONArray characters = account.getJSONArray("characters");
        for (int i = 0; i < characters.length(); i++) {
            JSONObject character = characters.getJSONObject(i);
            addItems(character.getJSONArray("equipment"), character.getString("characterId"), true);
            addItems(character.getJSONArray("inventory"), character.getString("characterId"), false);
        }
        addItems(account.getJSONArray("vault"), null, false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request reaches this one handler with no check of headers, whereas the real web
        // API rejects requests without an X-API-Key header and needs an OAuth token for calls on
        // the current user.
        server.createContext("/", this::handle);
    }

    private void addItems(JSONArray list, String owner, boolean equipped) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Item item = new Item();
            item.hash = json.getLong("itemHash");
            item.instanceId = json.getString("itemInstanceId");
            item.bucket = account.getJSONObject("itemBuckets").getLong(String.valueOf(item.hash));
            // An instance here carries only these fields plus the equip flags added in profile(),
            // far fewer than the instance component the real API returns.
            item.instance = new JSONObject().put("primaryStat", new JSONObject().put("value", json.getInt("light")))
                    .put("equipRequiredLevel", 1)
                    .putOpt("damageTypeHash", json.opt("damageTypeHash"));
            item.owner = owner;
            item.equipped = equipped;
            items.add(item);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The host to give the app, e.g. http://127.0.0.1:40123
     */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(CONFIG_PATH)) {
            send(exchange, 200, "application/json", Files.readAllBytes(advisoryConfig));
            return;
        }
        if (path.startsWith(MANIFEST_PATH) && path.equals(manifestPath())) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(zipped);
            zip.putNextEntry(new ZipEntry(path.substring(path.lastIndexOf('/') + 1)));
            zip.write(Files.readAllBytes(manifestDatabase));
            zip.close();
            send(exchange, 200, "application/zip", zipped.toByteArray());
            return;
        }
        String reply;
        int status = 200;
        try {
            JSONObject json = reply(exchange);
            reply = json.toString();
            // An unknown path is the only reply that is not HTTP 200.
            if (json.getInt("ErrorCode") == NOT_FOUND) {
                status = 404;
            }
        } catch (JSONException e) {
            reply = "{\"ErrorCode\": 18, \"ErrorStatus\": \"InvalidParameters\", \"Message\": \"InvalidParameters\"}";
        }
        send(exchange, status, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private String manifestPath() throws IOException {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(manifestDatabase));
            return MANIFEST_PATH + String.format("%032x", new BigInteger(1, md5)) + ".content";
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private JSONObject reply(HttpExchange exchange) throws JSONException, IOException {
        try {
            Object response;
            synchronized (this) {
                response = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
            }
            // The real API's envelope also has ThrottleSeconds and MessageData, which this reply
            // leaves out.
            return new JSONObject().put("Response", response).put("ErrorCode", 1).put("ErrorStatus", "Success").put("Message", "Ok");
        } catch (ApiError e) {
            return new JSONObject().put("ErrorCode", e.code).put("ErrorStatus", e.getMessage()).put("Message", e.getMessage());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object route(String method, String path, HttpExchange exchange) throws ApiError, JSONException, IOException {
        if (path.equals("/Platform/User/GetMembershipsForCurrentUser/")) {
            return new JSONObject().put("destinyMemberships", new JSONArray().put(new JSONObject()
                    .put("membershipType", account.getInt("membershipType"))
                    .put("membershipId", account.getString("membershipId"))));
        }
        if (path.equals("/Platform/Destiny2/Manifest/")) {
            return new JSONObject().put("mobileWorldContentPaths", new JSONObject().put("en", manifestPath()));
        }
        // The query string is never read, so every profile reply holds all five blocks built in
        // profile(), whereas the real endpoint returns only the components named in its components
        // parameter.
        if (path.equals("/Platform/Destiny2/" + account.getInt("membershipType") + "/Profile/" + account.getString("membershipId") + "/")) {
            return profile();
        }
        // Of the real TransferItem body, which also carries itemReferenceHash, stackSize and
        // membershipType, transfer() reads only itemId, characterId and transferToVault.
        if (method.equals("POST") && path.equals("/Platform/Destiny2/Actions/Items/TransferItem/")) {
            return transfer(body(exchange));
        }
        if (method.equals("POST") && path.equals("/Platform/Destiny2/Actions/Items/EquipItems/")) {
            return equip(body(exchange));
        }
        throw new ApiError(NOT_FOUND, "NotFound");
    }

    private static JSONObject body(HttpExchange exchange) throws JSONException {
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
    }

    private JSONObject profile() throws JSONException {
        JSONObject characters = new JSONObject();
        JSONObject inventories = new JSONObject();
        JSONObject equipment = new JSONObject();
        JSONObject instances = new JSONObject();
        JSONArray vault = new JSONArray();
        JSONArray list = account.getJSONArray("characters");
        for (int i = 0; i < list.length(); i++) {
            JSONObject character = new JSONObject(list.getJSONObject(i).toString());
            character.remove("equipment");
            character.remove("inventory");
            String id = character.getString("characterId");
            characters.put(id, character);
            inventories.put(id, new JSONObject().put("items", new JSONArray()));
            equipment.put(id, new JSONObject().put("items", new JSONArray()));
        }
        for (Item item : items) {
            JSONObject json = new JSONObject().put("itemHash", item.hash).put("itemInstanceId", item.instanceId)
                    .put("bucketHash", item.owner == null ? VAULT_BUCKET : item.bucket)
                    .put("transferStatus", item.equipped ? 1 : 0).put("quantity", 1);
            instances.put(item.instanceId, new JSONObject(item.instance.toString())
                    .put("isEquipped", item.equipped).put("canEquip", item.owner != null));
            if (item.owner == null) {
                vault.put(json);
            } else {
                (item.equipped ? equipment : inventories).getJSONObject(item.owner).getJSONArray("items").put(json);
            }
        }
        return new JSONObject()
                .put("characters", new JSONObject().put("data", characters))
                .put("characterInventories", new JSONObject().put("data", inventories))
                .put("characterEquipment", new JSONObject().put("data", equipment))
                .put("profileInventory", new JSONObject().put("data", new JSONObject().put("items", vault)))
                .put("itemComponents", new JSONObject().put("instances", new JSONObject().put("data", instances)));
    }

    private Item find(String instanceId) throws ApiError {
        for (Item item : items) {
            if (item.instanceId.equals(instanceId)) {
                return item;
            }
        }
        throw new ApiError(1623, "DestinyItemNotFound");
    }

    private void checkCharacter(String characterId) throws ApiError, JSONException {
        JSONArray list = account.getJSONArray("characters");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("characterId").equals(characterId)) {
                return;
            }
        }
        throw new ApiError(1620, "DestinyCharacterNotFound");
    }

    private int transfer(JSONObject body) throws ApiError, JSONException {
        Item item = find(body.getString("itemId"));
        String characterId = body.getString("characterId");
        checkCharacter(characterId);
        if (body.getBoolean("transferToVault")) {
            if (!characterId.equals(item.owner)) {
                throw new ApiError(1623, "DestinyItemNotFound");
            }
            if (item.equipped) {
                throw new ApiError(1641, "DestinyItemCannotTransferEquipped");
            }
            item.owner = null;
        } else {
            if (item.owner != null) {
                throw new ApiError(1623, "DestinyItemNotFound");
            }
            int held = 0;
            for (Item other : items) {
                if (characterId.equals(other.owner) && other.bucket == item.bucket) {
                    held++;
                }
            }
            if (held >= BUCKET_CAPACITY) {
                throw new ApiError(1642, "DestinyNoRoomInDestination");
            }
            item.owner = characterId;
        }
        return 0;
    }

    private JSONObject equip(JSONObject body) throws ApiError, JSONException {
        String characterId = body.getString("characterId");
        checkCharacter(characterId);
        JSONArray ids = body.getJSONArray("itemIds");
        JSONArray results = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Item item = find(ids.getString(i));
            boolean onCharacter = characterId.equals(item.owner);
            if (onCharacter) {
                for (Item other : items) {
                    if (characterId.equals(other.owner) && other.bucket == item.bucket) {
                        other.equipped = false;
                    }
                }
                item.equipped = true;
            }
            results.put(new JSONObject().put("itemInstanceId", item.instanceId).put("equipStatus", onCharacter ? 1 : 1623));
        }
        return new JSONObject().put("equipResults", results);
    }
}
