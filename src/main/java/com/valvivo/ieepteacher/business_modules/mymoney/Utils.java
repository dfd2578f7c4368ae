/*
 * Checks money text typed in the wallet module against one precompiled regex that every call
 * shares.
 */
package com.valvivo.ieepteacher.business_modules.mymoney;

import java.util.regex.Pattern;

/**
 * 钱包模块工具类
 */
public class Utils {

    /**
     * Whole yuan without leading zeros, optionally followed by one or two decimals, e.g. "50",
     * "120.5", "0.05". Anything it accepts parses with Float.valueOf.
     */
    private static final Pattern MONEY_PATTERN = Pattern.compile("^(0|[1-9]\\d*)(\\.\\d{1,2})?$");

    /**
     * 判断是否为合法的金额格式
     */
    public static boolean isMoneyFormat(String money) {
        // Null counts as invalid, and matches() must cover the whole string: "0.5" passes, while
        // "01" and "1.234" fail.
        return money != null && MONEY_PATTERN.matcher(money).matches();
    }
}
