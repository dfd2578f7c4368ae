package com.valvivo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app's backend: the reward (wallet) module: reward/*. Data: section "reward" of seed.json:
 * "accounts" (per uid: accounttype, payaccount, contract, tip), "rewards" (uid, title, money, adddate; live
 * answers and sign-ins add to it) and "withdrawals" (uid, price, state 0 review / 1 ok / 2 failed, date).
 * The balance is what the rewards bring minus what the withdrawals that did not fail take, so a new reward
 * raises it and a withdrawal lowers it.
 */
public class RewardApi {

    public static void register(final StubServer server) {

        server.on("reward/getRewardSummary", req -> {
            String uid = uid(req);
            JsonObject account = account(server, uid);
            JsonObject out = new JsonObject();
            out.addProperty("balance", balance(server, uid).toPlainString());
            out.addProperty("count", String.valueOf(byDate(server, "rewards", uid, "adddate").size()));
            out.addProperty("tip", StubServer.str(account, "tip"));
            out.addProperty("accounttype", StubServer.str(account, "accounttype"));
            out.addProperty("payaccount", StubServer.str(account, "payaccount"));
            out.addProperty("contract", StubServer.str(account, "contract"));
            return out;
        });

        server.on("reward/getRewardHistory", req ->
                StubServer.page(req, byDate(server, "rewards", uid(req), "adddate")));

        server.on("reward/rewardGetDetailByMonth", req -> {
            String month = req.need("month");
            JsonArray out = new JsonArray();
            for (JsonElement e : byDate(server, "rewards", uid(req), "adddate")) {
                if (StubServer.str(e.getAsJsonObject(), "adddate").startsWith(month)) {
                    out.add(e);
                }
            }
            return out;
        });

        server.on("reward/rewardGetRecordByMonth", req -> {
            Map<String, BigDecimal> months = new TreeMap<String, BigDecimal>(Collections.reverseOrder());
            for (JsonElement e : byDate(server, "rewards", uid(req), "adddate")) {
                JsonObject r = e.getAsJsonObject();
                String month = StubServer.str(r, "adddate").substring(0, 7);
                BigDecimal sum = months.containsKey(month) ? months.get(month) : BigDecimal.ZERO;
                months.put(month, sum.add(new BigDecimal(StubServer.str(r, "money"))));
            }
            JsonArray out = new JsonArray();
            for (Map.Entry<String, BigDecimal> m : months.entrySet()) {
                JsonObject history = new JsonObject();
                history.addProperty("month", m.getKey());
                history.addProperty("money", m.getValue().setScale(2, RoundingMode.HALF_UP).toPlainString());
                out.add(history);
            }
            return out;
        });

        server.on("reward/getExtractRecord", req ->
                StubServer.page(req, byDate(server, "withdrawals", uid(req), "date")));

        server.on("reward/submitExtractApply", req -> {
            String uid = uid(req);
            BigDecimal price;
            try {
                price = new BigDecimal(req.need("price"));
            } catch (NumberFormatException e) {
                throw new ApiError(ApiError.BAD_PARAM, "您输入的金额格式不合法");
            }
            if (price.compareTo(balance(server, uid)) > 0) {
                throw new ApiError(ApiError.REFUSED, "你的提现金额已经超出额度");
            }
            if (price.compareTo(new BigDecimal(50)) < 0) {
                throw new ApiError(ApiError.REFUSED, "每笔提现不得低于50元");
            }
            JsonObject record = new JsonObject();
            record.addProperty("uid", uid);
            record.addProperty("price", price.setScale(2, RoundingMode.HALF_UP).toPlainString());
            record.addProperty("state", 0);
            record.addProperty("date", StubServer.now());
            server.list("reward", "withdrawals").add(record);
            // The account and phone used last are offered again next time.
            JsonObject account = account(server, uid);
            account.addProperty("accounttype", req.get("type", StubServer.str(account, "accounttype")));
            account.addProperty("payaccount", req.need("content"));
            account.addProperty("contract", req.get("contract", ""));
            return StubServer.reply(null, "提现申请已提交，审核通过后1-3个工作日到账");
        });
    }

    private static String uid(StubServer.Request req) throws ApiError {
        return StubServer.str(req.user(), "uid");
    }

    /** The user's withdrawal account, made (type "1", nothing filled in) on first use */
    private static JsonObject account(StubServer server, String uid) {
        JsonArray accounts = server.list("reward", "accounts");
        JsonObject account = StubServer.find(accounts, "uid", uid);
        if (account == null) {
            account = new JsonObject();
            account.addProperty("uid", uid);
            account.addProperty("accounttype", "1");
            accounts.add(account);
        }
        return account;
    }

    /** The user's rows of a list, newest first by the date field */
    private static JsonArray byDate(StubServer server, String list, String uid, final String dateField) {
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonElement e : StubServer.filter(server.list("reward", list), "uid", uid)) {
            rows.add(e);
        }
        rows.sort((a, b) -> StubServer.str(b.getAsJsonObject(), dateField)
                .compareTo(StubServer.str(a.getAsJsonObject(), dateField)));
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            out.add(e);
        }
        return out;
    }

    /** All rewards minus the withdrawals under review or paid, e.g. "186.50" */
    private static BigDecimal balance(StubServer server, String uid) {
        BigDecimal balance = BigDecimal.ZERO;
        for (JsonElement e : StubServer.filter(server.list("reward", "rewards"), "uid", uid)) {
            balance = balance.add(new BigDecimal(StubServer.str(e.getAsJsonObject(), "money")));
        }
        for (JsonElement e : StubServer.filter(server.list("reward", "withdrawals"), "uid", uid)) {
            JsonObject w = e.getAsJsonObject();
            if (w.get("state").getAsInt() != 2) {
                balance = balance.subtract(new BigDecimal(StubServer.str(w, "price")));
            }
        }
        return balance.setScale(2, RoundingMode.HALF_UP);
    }
}
