/*
 * Stand-in for the operator's HTTP API (MyApp.API_ADDRESS, RateActivity.API_ADDRESS) and the
 * operator API (MyApp.OPERATOR_API_ADDRESS): accounts, resetPassword, rates, callRate, vouchers,
 * balance-transfer, playStoreProducts/list, playStorePurchase/verify, read_configuration and logo,
 * as AccountRestClient, ResetPasswordRestClient, RateRestClient, VoucherRestClient,
 * BalanceTransferService, ProductsManager and OperatorSettingsFetcher call them. The call is found
 * by its path segment, whatever the prefix, so one server answers every API host on its port.
 */
package com.beldenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class ApiServer implements HttpHandler {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final List<String> CALLS = Arrays.asList("accounts", "resetPassword", "rates", "callRate",
            "vouchers", "balance-transfer", "playStoreProducts", "playStorePurchase", "read_configuration", "logo");
    private final Store store;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    ApiServer(Store store, int... ports) throws Exception {
        this.store = store;
        for (int port : ports) {
            // Each port is bound to the loopback address only, so unlike the operator's API hosts
            // this server is reachable from the same machine and nowhere else.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this);
            server.start();
            servers.add(server);
        }
    }

    void stop() {
        for (HttpServer server : servers)
            server.stop(0);
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply message(int status, String message) throws Exception {
        return json(status, new JSONObject().put("message", message));
    }

    @Override
    public void handle(HttpExchange exchange) {
        Reply reply;
        try {
            Map<String, String> p = new HashMap<String, String>();
            parse(exchange.getRequestURI().getRawQuery(), p);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            List<String> path = new ArrayList<String>();
            for (String s : exchange.getRequestURI().getRawPath().split("/"))
                if (s.length() > 0)
                    path.add(URLDecoder.decode(s, "UTF-8"));
            int i = 0;
            while (i < path.size() && !CALLS.contains(path.get(i)))
                i++;
            List<String> args = path.subList(Math.min(i + 1, path.size()), path.size());
            reply = i == path.size() ? message(404, "not_found")
                    : call(path.get(i), exchange.getRequestMethod(), args, p);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static void parse(String form, Map<String, String> to) throws Exception {
        if (form == null || form.length() == 0)
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                to.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String arg(List<String> args, int i) {
        return i < args.size() ? args.get(i) : "";
    }

    private Reply call(String call, String method, List<String> a, Map<String, String> p) throws Exception {
        switch (call) {
            case "accounts":
                return method.equals("POST") ? signUp(p) : account(p);
            case "resetPassword":
                return resetPassword(p.get("email"), p.get("company"));
            case "rates":
                return rates(store.check(arg(a, 0), arg(a, 1), arg(a, 2)), p);
            case "callRate":
                return callRate(store.check(arg(a, 0), arg(a, 1), arg(a, 2)), arg(a, 3));
            case "vouchers":
                return voucher(store.check(p.get("login"), p.get("password"), p.get("company")), p.get("voucher"));
            case "balance-transfer":
                return transfer(p);
            case "playStoreProducts":
                return products(arg(a, 1));
            case "playStorePurchase":
                return verify(store.check(p.get("login"), p.get("password"), p.get("company")),
                        p.get("purchaseData"), p.get("dataSignature"));
            case "read_configuration":
                return configuration(p.get("operatorCode"));
            default:
                return logo(p.get("imageName"));
        }
    }

    private Reply account(Map<String, String> p) throws Exception {
        Store.Account a = store.check(p.get("login"), p.get("password"), p.get("company"));
        if (a == null)
            return message(404, "account_not_found");
        return json(200, new JSONObject().put("id", a.id).put("balance", a.balance.toPlainString())
                .put("currency_code", a.currency).put("did_number", a.did).put("serial", a.serial));
    }

    private Reply signUp(Map<String, String> p) throws Exception {
        String login = p.get("login"), password = p.get("password"), email = p.get("email"), company = p.get("company");
        if (login == null || login.length() == 0 || password == null || password.length() == 0)
            return message(400, "missing_parameter");
        if (company == null || !store.currencies.containsKey(company))
            return message(404, "company_not_found");
        if (email == null || !EMAIL.matcher(email).matches())
            return message(400, "incorrect_email_format");
        synchronized (store) {
            if (store.account(login, company) != null)
                return message(409, "user_already_exists");
            if (store.byEmail(email, company) != null)
                return message(409, "email_already_exists");
            String id = String.valueOf(3000 + store.accounts.size());
            Store.Account a = store.add(id, login, password, company, email, BigDecimal.ZERO,
                    store.currencies.get(company), "", company.substring(0, 3).toUpperCase() + "-" + id);
            a.firstName = p.get("first_name");
            a.lastName = p.get("last_name");
        }
        return message(201, "account_created");
    }

    private Reply resetPassword(String email, String company) throws Exception {
        if (email == null || email.length() == 0)
            return message(400, "missing_email_parameter");
        if (company == null || company.length() == 0)
            return message(400, "missing_company_parameter");
        if (!EMAIL.matcher(email).matches())
            return message(400, "incorrect_email_format");
        if (!store.currencies.containsKey(company))
            return message(404, "company_not_found");
        if (store.byEmail(email, company) == null)
            return message(404, "account_not_found");
        store.resetMails.add(email);
        return message(200, "ok");
    }

    private Reply rates(Store.Account a, Map<String, String> p) throws Exception {
        if (a == null)
            return message(401, "invalid_credentials");
        int max = p.containsKey("max") ? Integer.parseInt(p.get("max")) : 10;
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        String query = p.containsKey("query") ? p.get("query").trim() : "";
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject rate : store.rates)
            if (rate.getString("description").toLowerCase().contains(query.toLowerCase())
                    || rate.getString("code").startsWith(query))
                hits.add(rate);
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(offset + max, hits.size()); i++)
            page.put(hits.get(i));
        return json(200, new JSONObject().put("total_count", hits.size()).put("max", max).put("offset", offset)
                .put("query", query).put("rates", page));
    }

    /** "0" for a registered user, else the price of the longest matching prefix, else null. */
    private Reply callRate(Store.Account a, String to) throws Exception {
        if (a == null)
            return message(401, "invalid_credentials");
        Object rate = JSONObject.NULL;
        if (store.binding(to) != null) {
            rate = "0";
        } else {
            String digits = to.replaceAll("\\D", "").replaceFirst("^(00|011)", "");
            int best = 0;
            for (JSONObject r : store.rates) {
                String code = r.getString("code");
                if (digits.startsWith(code) && code.length() > best) {
                    best = code.length();
                    rate = r.getString("price");
                }
            }
        }
        return json(200, new JSONObject().put("rate", rate));
    }

    private Reply voucher(Store.Account a, String number) throws Exception {
        if (a == null)
            return message(401, "invalid_credentials");
        synchronized (store) {
            for (JSONObject v : store.vouchers) {
                if (!v.getString("number").equals(number))
                    continue;
                if (v.optBoolean("used") || !v.getString("company").equals(a.company))
                    return message(400, "invalid_voucher");
                v.put("used", true);
                a.balance = a.balance.add(new BigDecimal(v.getString("amount")));
                return message(200, "voucher_assigned");
            }
        }
        return message(404, "voucher_not_found");
    }

    private Reply transfer(Map<String, String> p) throws Exception {
        String company = p.get("company");
        Store.Account from = store.check(p.get("from_account"), p.get("from_password"), company);
        if (from == null)
            return message(401, "invalid_credentials");
        Store.Account to = store.account(p.get("to_account"), company);
        if (to == null)
            return message(404, "account_not_found");
        BigDecimal amount;
        try {
            amount = new BigDecimal(p.get("amount"));
        } catch (Exception e) {
            return message(400, "invalid_amount");
        }
        if (amount.signum() <= 0)
            return message(400, "invalid_amount");
        synchronized (store) {
            if (from.balance.compareTo(amount) < 0)
                return message(400, "insufficient_balance");
            from.balance = from.balance.subtract(amount);
            to.balance = to.balance.add(amount);
        }
        return message(200, "ok");
    }

    private Reply products(String company) throws Exception {
        if (!store.currencies.containsKey(company))
            return message(404, "company_not_found");
        JSONArray skus = new JSONArray();
        for (JSONObject product : store.products)
            skus.put(product.getString("sku"));
        return json(200, new JSONObject().put("sku", skus));
    }

    /** Credits the account for a purchase the billing stand-in issued, once. */
    private Reply verify(Store.Account a, String data, String signature) throws Exception {
        if (a == null)
            return message(401, "invalid_credentials");
        JSONObject product = data == null ? null : store.product(new JSONObject(data).optString("productId"));
        if (product == null || !store.takePurchase(data, signature))
            return message(400, "invalid_purchase");
        synchronized (store) {
            a.balance = a.balance.add(new BigDecimal(product.getString("amount")));
        }
        return message(200, "ok");
    }

    private Reply configuration(String code) throws Exception {
        for (JSONObject operator : store.operators) {
            if (operator.getString("code").equals(code)) {
                JSONObject data = new JSONObject(operator.toString());
                data.remove("code");
                return json(200, new JSONObject().put("data", data));
            }
        }
        return message(404, "operator_not_found");
    }

    /** A placeholder logo: one disc, its colour taken from the image name. */
    private Reply logo(String imageName) throws Exception {
        for (JSONObject operator : store.operators) {
            if (operator.optString("imageName").equals(imageName)) {
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(imageName.hashCode() & 0xFFFFFF));
                g.fillOval(4, 4, 40, 40);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return new Reply(200, "image/png", png.toByteArray());
            }
        }
        return message(404, "image_not_found");
    }
}
