/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers every endpoint the app calls (shared/API.md) from
 * stubs/server/data.json and the pictures in stubs/server/images. Each reply is computed from the
 * request's parameters and that data; orders that createOrder accepts are kept while it runs.
 * Alone: see README.md.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    static final int PAGE_SIZE = 10;
    static final File HOME = new File("stubs/server");

    private static ApiServer running;

    private final JSONObject data;
    private final JSONArray products;
    private final List<JSONObject> orders = new ArrayList<>();
    private final String base;

    /** Starts the server of apiUrl once in this JVM; one already listening there is used as it is. */
    public static synchronized void ensureRunning(String apiUrl) throws Exception {
        if (running != null)
            return;
        URI uri = URI.create(apiUrl);
        ApiServer api = new ApiServer(apiUrl);
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.createContext("/", api::handle);
            server.start();
        } catch (BindException e) {
            System.out.println("API server: " + apiUrl + " is already in use, taken as running");
        }
        running = api;
    }

    /** Runs the server at the app's R.string.api_url until stopped. */
    public static void main(String[] args) throws Exception {
        String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("name=\"api_url\">([^<]+)<").matcher(strings);
        url.find();
        ensureRunning(url.group(1));
        System.out.println("API server at " + url.group(1));
    }

    ApiServer(String base) throws IOException, JSONException {
        this.base = base;
        data = new JSONObject(new String(Files.readAllBytes(new File(HOME, "data.json").toPath()), StandardCharsets.UTF_8));
        products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++)
            products.getJSONObject(i).put("id", String.valueOf(i + 1));
        JSONArray seeds = data.getJSONArray("orders");
        for (int i = 0; i < seeds.length(); i++)
            orders.add(seeds.getJSONObject(i).put("id", String.valueOf(i + 1)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, List<String>> params = params(exchange);
            if (path.equals("showImage"))
                path = URI.create(one(params, "image")).getPath().substring(1);
            if (path.startsWith("images/")) {
                File file = new File(HOME, path);
                body = Files.readAllBytes(file.toPath());
                type = path.endsWith(".gif") ? "image/gif" : "image/png";
            } else {
                body = String.valueOf(reply(path, params)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 404;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** GET carries the parameters in the query, POST in a form body; the app encodes them as ISO-8859-1. */
    private static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
        String text = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, List<String>> params = new HashMap<>();
        if (text == null || text.isEmpty())
            return params;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "ISO-8859-1") : "";
            params.computeIfAbsent(URLDecoder.decode(kv[0], "ISO-8859-1"), k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String one(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private Object reply(String endpoint, Map<String, List<String>> p) throws JSONException {
        String pltyp = one(p, "PLTYP");
        switch (endpoint) {
            case "login":
                return login(one(p, "user"), one(p, "pass"));
            case "userData":
                JSONObject customer = customerById(one(p, "user"));
                return new JSONObject().put("user_data", customer == null ? new JSONObject() : keys(customer));
            case "carFilters":
                return carFilters();
            case "sectorsFamilies":
                return sectorsFamilies(p);
            case "products":
                return page(priced(select(one(p, "familycode"), p), pltyp), one(p, "pagination"));
            case "searchProducts":
                String keyword = one(p, "keyword").toLowerCase(Locale.ROOT);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject product : select(one(p, "familycode"), p))
                    if (product.getString("name").toLowerCase(Locale.ROOT).contains(keyword)
                            || product.getString("sap_code").toLowerCase(Locale.ROOT).contains(keyword))
                        found.add(product);
                return page(priced(found, pltyp), one(p, "pagination"));
            case "getProductsInfo":
                List<JSONObject> info = new ArrayList<>();
                for (String code : p.getOrDefault("products[]", new ArrayList<>()))
                    if (product(code) != null)
                        info.add(product(code));
                return priced(info, pltyp);
            case "relatedProducts":
                return priced(select(one(p, "familycode"), p), pltyp);
            case "promotions":
                JSONArray promotions = new JSONArray();
                for (int i = 0; i < data.getJSONArray("promotions").length(); i++)
                    promotions.put(base + data.getJSONArray("promotions").getString(i));
                return promotions;
            case "directory":
                return data.getJSONArray("branches");
            case "clientOrders":
                return clientOrders(one(p, "KUNN2"), "");
            case "searchClientOrders":
                return clientOrders(one(p, "KUNN2"), one(p, "keyword"));
            case "clientOrder":
                return clientOrder(one(p, "id"), one(p, "KUNN2"));
            case "createOrder":
                return createOrder(p);
        }
        throw new JSONException("unknown endpoint " + endpoint);
    }

    private Object login(String user, String pass) throws JSONException {
        if ("unsigned".equals(user))
            return new JSONObject().put("response", new JSONObject().put("user_data", keys(data.getJSONObject("unsigned"))));
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            if (c.getString("user").equals(user) && c.getString("pass").equals(pass)) {
                JSONObject userData = keys(c).put("name", c.getString("name")).put("balance", c.getString("balance"))
                        .put("sales_agent", c.getJSONObject("sales_agent")).put("service_center", c.getJSONObject("service_center"));
                return new JSONObject().put("login", true).put("response", new JSONObject()
                        .put("user_data", userData).put("shipping_addresses", c.getJSONArray("shipping_addresses")));
            }
        }
        return new JSONObject().put("login", false);
    }

    private static JSONObject keys(JSONObject customer) throws JSONException {
        JSONObject keys = new JSONObject();
        for (String key : new String[]{"id", "KONDA", "VKORG", "VTWEG", "PLTYP"})
            keys.put(key, customer.getString(key));
        return keys;
    }

    private JSONObject customerById(String id) throws JSONException {
        if (data.getJSONObject("unsigned").getString("id").equals(id))
            return data.getJSONObject("unsigned");
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++)
            if (customers.getJSONObject(i).getString("id").equals(id))
                return customers.getJSONObject(i);
        return null;
    }

    private JSONObject product(String sapCode) throws JSONException {
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("sap_code").equalsIgnoreCase(sapCode))
                return products.getJSONObject(i);
        return null;
    }

    /** Products of the family (all when null) that fit the car filter and, with newproducts=1, are new. */
    private List<JSONObject> select(String family, Map<String, List<String>> p) throws JSONException {
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if ((family == null || family.equals(product.getString("family")))
                    && (!"1".equals(one(p, "newproducts")) || product.optBoolean("new"))
                    && fits(product, one(p, "brand"), one(p, "model"), one(p, "year")))
                selected.add(product);
        }
        return selected;
    }

    private static boolean fits(JSONObject product, String brand, String model, String year) throws JSONException {
        JSONArray models = product.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            JSONArray m = models.getJSONArray(i);
            if ((brand == null || brand.equalsIgnoreCase(m.getString(0)))
                    && (model == null || model.equalsIgnoreCase(m.getString(1)))
                    && (year == null || year.matches("\\d+") && Integer.parseInt(year) >= m.getInt(2) && Integer.parseInt(year) <= m.getInt(3)))
                return true;
        }
        return false;
    }

    /** Brands, their models and each model's years, from the models that the products fit. */
    private JSONArray carFilters() throws JSONException {
        Map<String, Map<String, TreeSet<Integer>>> brands = new TreeMap<>();
        for (int i = 0; i < products.length(); i++) {
            JSONArray models = products.getJSONObject(i).getJSONArray("models");
            for (int j = 0; j < models.length(); j++) {
                JSONArray m = models.getJSONArray(j);
                TreeSet<Integer> years = brands.computeIfAbsent(m.getString(0), k -> new TreeMap<>()).computeIfAbsent(m.getString(1), k -> new TreeSet<>());
                for (int y = m.getInt(2); y <= m.getInt(3); y++)
                    years.add(y);
            }
        }
        JSONArray filters = new JSONArray();
        for (Map.Entry<String, Map<String, TreeSet<Integer>>> brand : brands.entrySet()) {
            JSONArray models = new JSONArray();
            for (Map.Entry<String, TreeSet<Integer>> model : brand.getValue().entrySet()) {
                JSONArray years = new JSONArray();
                for (Integer y : model.getValue())
                    years.put(String.valueOf(y));
                models.put(new JSONObject().put("model", model.getKey()).put("years", years));
            }
            filters.put(new JSONObject().put("brand", brand.getKey()).put("models", models));
        }
        return filters;
    }

    /** Sectors with the families that have products for the car filter; familycode doesn't narrow them. */
    private JSONArray sectorsFamilies(Map<String, List<String>> p) throws JSONException {
        JSONArray sectors = new JSONArray();
        JSONArray all = data.getJSONArray("sectors");
        for (int i = 0; i < all.length(); i++) {
            JSONObject sector = all.getJSONObject(i);
            JSONArray families = new JSONArray();
            for (int j = 0; j < sector.getJSONArray("families").length(); j++) {
                JSONObject family = sector.getJSONArray("families").getJSONObject(j);
                if (!select(family.getString("code"), p).isEmpty())
                    families.put(new JSONObject().put("code", family.getString("code")).put("name", family.getString("name"))
                            .put("image", base + "images/" + family.getString("code") + ".png"));
            }
            if (families.length() > 0)
                sectors.put(new JSONObject().put("id", sector.getString("id")).put("name", sector.getString("name"))
                        .put("image", base + "images/sector" + sector.getString("id") + ".png").put("families", families));
        }
        return sectors;
    }

    private static JSONArray page(JSONArray all, String pagination) throws JSONException {
        int start = (pagination == null ? 0 : Integer.parseInt(pagination)) * PAGE_SIZE;
        JSONArray page = new JSONArray();
        for (int i = start; i < all.length() && i < start + PAGE_SIZE; i++)
            page.put(all.get(i));
        return page;
    }

    private JSONArray priced(List<JSONObject> list, String pltyp) throws JSONException {
        JSONArray priced = new JSONArray();
        for (JSONObject product : list)
            priced.put(priced(product, pltyp));
        return priced;
    }

    /** The product as the app reads it, priced by the price list that the keys name. */
    private JSONObject priced(JSONObject product, String pltyp) throws JSONException {
        JSONArray models = new JSONArray();
        JSONArray modelsStrings = new JSONArray();
        for (int i = 0; i < product.getJSONArray("models").length(); i++) {
            JSONArray m = product.getJSONArray("models").getJSONArray(i);
            models.put(new JSONObject().put("brand", m.getString(0)).put("model", m.getString(1))
                    .put("year_range_start", m.getString(2)).put("year_range_end", m.getString(3)));
            modelsStrings.put(m.getString(0) + " " + m.getString(1) + " " + m.getString(2) + "-" + m.getString(3));
        }
        return new JSONObject().put("id", product.getString("id")).put("sap_code", product.getString("sap_code"))
                .put("name", product.getString("name")).put("price", money(price(product, pltyp)))
                .put("image", base + "images/" + product.getString("family") + ".png").put("stock", product.getString("stock"))
                .put("familycode", product.getString("family")).put("models", models).put("modelsStrings", modelsStrings);
    }

    private double price(JSONObject product, String pltyp) throws JSONException {
        JSONObject lists = data.getJSONObject("price_lists");
        return product.getDouble("price") * lists.optDouble(pltyp, lists.getDouble(data.getJSONObject("unsigned").getString("PLTYP")));
    }

    private static String money(double amount) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    /** The customer's orders whose texts hold the keyword, ignoring case. */
    private JSONArray clientOrders(String customer, String keyword) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject order : orders) {
            String texts = (order.getString("folio") + " " + order.getString("date") + " " + order.getString("custom_reference") + " "
                    + order.getString("responsible") + " " + order.getString("insurance") + " " + order.getString("comments")).toLowerCase(Locale.ROOT);
            if (order.getString("KUNNR").equals(customer) && texts.contains(keyword.toLowerCase(Locale.ROOT))) {
                JSONObject row = new JSONObject().put("amount", money(amount(order)));
                for (String key : new String[]{"id", "folio", "date", "custom_reference", "responsible", "insurance", "comments"})
                    row.put(key, order.getString(key));
                list.put(row);
            }
        }
        return list;
    }

    private double amount(JSONObject order) throws JSONException {
        String pltyp = customerById(order.getString("KUNNR")).getString("PLTYP");
        double amount = 0;
        for (int i = 0; i < order.getJSONArray("products").length(); i++) {
            JSONObject line = order.getJSONArray("products").getJSONObject(i);
            amount += Double.parseDouble(money(price(product(line.getString("sap_code")), pltyp)).replace(",", "")) * line.getInt("quantity");
        }
        return amount;
    }

    private JSONObject clientOrder(String id, String customer) throws JSONException {
        for (JSONObject order : orders) {
            if (order.getString("id").equals(id) && order.getString("KUNNR").equals(customer)) {
                JSONObject reply = new JSONObject();
                for (String key : new String[]{"folio", "date", "status", "KUNN2", "custom_reference", "insurance", "responsible", "comments"})
                    reply.put(key, order.getString(key));
                JSONArray details = new JSONArray();
                String pltyp = customerById(customer).getString("PLTYP");
                for (int i = 0; i < order.getJSONArray("products").length(); i++) {
                    JSONObject line = order.getJSONArray("products").getJSONObject(i);
                    details.put(priced(product(line.getString("sap_code")), pltyp).put("quantity", line.getString("quantity")));
                }
                return reply.put("details", details);
            }
        }
        return new JSONObject();
    }

    private JSONObject createOrder(Map<String, List<String>> p) throws JSONException {
        JSONObject customer = customerById(one(p, "KUNNR"));
        JSONObject refused = new JSONObject().put("status", false);
        if (customer == null || !customer.has("shipping_addresses"))
            return refused.put("msg", "Cliente no válido");
        boolean address = false;
        for (int i = 0; i < customer.getJSONArray("shipping_addresses").length(); i++)
            address |= customer.getJSONArray("shipping_addresses").getJSONObject(i).getString("id").equals(one(p, "KUNN2"));
        if (!address)
            return refused.put("msg", "Dirección de envío no válida");
        JSONArray lines = new JSONArray(String.valueOf(one(p, "products")));
        if (lines.length() == 0)
            return refused.put("msg", "El pedido no tiene productos");
        for (int i = 0; i < lines.length(); i++) {
            if (product(lines.getJSONObject(i).getString("sap_code")) == null)
                return refused.put("msg", "Producto desconocido: " + lines.getJSONObject(i).getString("sap_code"));
            if (!lines.getJSONObject(i).getString("quantity").matches("0*[1-9]\\d{0,5}"))
                return refused.put("msg", "Cantidad no válida: " + lines.getJSONObject(i).getString("quantity"));
        }
        JSONObject order = new JSONObject().put("id", String.valueOf(orders.size() + 1))
                .put("folio", String.format("P-%04d", orders.size() + 1)).put("date", LocalDate.now().toString()).put("status", "Recibido")
                .put("KUNNR", one(p, "KUNNR")).put("KUNN2", one(p, "KUNN2")).put("products", lines);
        for (String key : new String[]{"custom_reference", "insurance", "responsible", "comments"})
            order.put(key, one(p, key) == null ? "" : one(p, key));
        orders.add(order);
        return new JSONObject().put("status", true).put("msg", "Su pedido " + order.getString("folio") + " ha sido registrado");
    }
}
