/*
 * Stand-in for the operator's database behind its HTTP API, operator API and SIP server: one
 * in-memory store, seeded from stubs/data.json, that every stand-in of StandIns shares. Tests read
 * and change it (balances, the DTMF log, sent reset mails, live SIP bindings).
 */
package com.beldenia.stubs;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

    public static class Account {
        public String id, login, password, company, email, firstName, lastName, currency, did, serial;
        public BigDecimal balance;

        /** The SIP user name MyApp.login builds: "login$company". */
        public String sipUser() {
            return login + "$" + company;
        }
    }

    /** A registrar binding: the contact and the address the REGISTER came from. */
    public static class Binding {
        public final Account account;
        public final String contact;
        public final InetSocketAddress source;
        final long expiresAt;

        Binding(Account account, String contact, InetSocketAddress source, long expiresAt) {
            this.account = account;
            this.contact = contact;
            this.source = source;
            this.expiresAt = expiresAt;
        }
    }

    public final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    public final Map<String, String> currencies = new ConcurrentHashMap<String, String>();
    public final List<JSONObject> rates = new ArrayList<JSONObject>();
    public final List<JSONObject> vouchers = new ArrayList<JSONObject>();
    public final List<JSONObject> products = new ArrayList<JSONObject>();
    public final List<JSONObject> operators = new ArrayList<JSONObject>();
    /** Digits the SIP far end received in INFO requests, in order. */
    public final List<String> dtmf = Collections.synchronizedList(new ArrayList<String>());
    /** Emails a password reset was sent to. */
    public final List<String> resetMails = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, Binding> bindings = new ConcurrentHashMap<String, Binding>();
    /** Purchases the billing stand-in issued and the API has not yet credited: data to signature. */
    final Map<String, String> purchases = new ConcurrentHashMap<String, String>();

    Store(File data) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray a = json.getJSONArray("companies");
        for (int i = 0; i < a.length(); i++)
            currencies.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i).getString("currency"));
        a = json.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            add(o.getString("id"), o.getString("login"), o.getString("password"), o.getString("company"),
                    o.getString("email"), new BigDecimal(o.getString("balance")), o.getString("currency"),
                    o.optString("did", ""), o.optString("serial", ""));
        }
        fill(json.getJSONArray("rates"), rates);
        fill(json.getJSONArray("vouchers"), vouchers);
        fill(json.getJSONArray("products"), products);
        fill(json.getJSONArray("operators"), operators);
    }

    private static void fill(JSONArray from, List<JSONObject> to) throws Exception {
        for (int i = 0; i < from.length(); i++)
            to.add(from.getJSONObject(i));
    }

    Account add(String id, String login, String password, String company, String email, BigDecimal balance,
                String currency, String did, String serial) {
        Account a = new Account();
        a.id = id;
        a.login = login;
        a.password = password;
        a.company = company;
        a.email = email;
        a.balance = balance;
        a.currency = currency;
        a.did = did;
        a.serial = serial;
        accounts.add(a);
        return a;
    }

    public Account account(String login, String company) {
        for (Account a : accounts)
            if (a.login.equals(login) && a.company.equals(company))
                return a;
        return null;
    }

    public Account byEmail(String email, String company) {
        for (Account a : accounts)
            if (a.email.equalsIgnoreCase(email) && a.company.equals(company))
                return a;
        return null;
    }

    /** The account when login, password and company match; null otherwise. */
    public Account check(String login, String password, String company) {
        Account a = account(login, company);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** The account a SIP user name "login$company" names. */
    public Account bySipUser(String user) {
        int i = user == null ? -1 : user.lastIndexOf('$');
        return i < 0 ? null : account(user.substring(0, i), user.substring(i + 1));
    }

    public JSONObject product(String sku) {
        for (JSONObject p : products)
            if (p.optString("sku").equals(sku))
                return p;
        return null;
    }

    /** Called by the billing stand-in for a purchase it completed paid. */
    public void issuePurchase(String purchaseData, String signature) {
        purchases.put(purchaseData, signature);
    }

    /** Takes an issued purchase once; false when it was not issued or the signature differs. */
    boolean takePurchase(String purchaseData, String signature) {
        return signature != null && purchaseData != null && purchases.remove(purchaseData, signature);
    }

    void bind(Account account, String contact, InetSocketAddress source, int seconds) {
        if (seconds <= 0)
            bindings.remove(account.sipUser());
        else
            bindings.put(account.sipUser(),
                    new Binding(account, contact, source, System.currentTimeMillis() + seconds * 1000L));
    }

    /** The live binding of a number: "login$company", a login or a DID number; null when none. */
    public Binding binding(String number) {
        for (Binding b : bindings.values()) {
            if (b.expiresAt <= System.currentTimeMillis()) {
                bindings.remove(b.account.sipUser(), b);
                continue;
            }
            Account a = b.account;
            if (number.equals(a.sipUser()) || number.equals(a.login) || number.equals(a.did))
                return b;
        }
        return null;
    }
}
