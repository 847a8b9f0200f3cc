/*
 * Logging helpers for the accounts code. Each call prefixes the tag with "AccountsLog:", appends
 * the caller stack string and hands both to Log.println, with a fixed priority number for each
 * method. The Throwable overloads also call printStackTrace on the error. getAccountInfo builds a
 * multi-line report of one account's name, id, identifier, registration state, every channel's
 * state and error, and every setting. logAccountInfo writes that report at the same priority as i.
 */
package com.lanvino.common.controller.accounts.core.utils;

import android.content.Context;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccountError;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;

import java.util.Map;

// Prefixes the tag and forwards log calls to Log.println with the caller stack appended
public class AccountsLog {
	public static final int DEBUG_LOG_LEVEL = 2;
	public static final int DEBUG_LOG_LEVEL_BASIC = 1;
	public static final int DEBUG_LOG_LEVEL_NONE = 0;
	public static final int DEBUG_LOG_LEVEL_VERBOSE = 2;
	private static final String TAG = "AccountsLog";

	

	public static void d(String tag, String message) {
		Log.println(3, TAG + ":" + tag, message + Log.getCallerStackStr(0));
	}

	/**
	 * The Throwable is printed by printStackTrace rather than through Log.println, so it does not
	 * carry the prefixed tag. A null error throws NullPointerException after the message is
	 * logged.
	 */
	public static void d(String tag, String message, Throwable error) {
        Log.println(3, TAG + ":" + tag, message + Log.getCallerStackStr(0));
        error.printStackTrace();
	}

	/**
	 * Writes with the same priority and text as d, so output from d and dv looks the same.
	 */
	public static void dv(String tag, String message) {
        Log.println(3, TAG + ":" + tag, message + Log.getCallerStackStr(0));
	}

	public static void dv(String tag, String message, Throwable error) {
        Log.println(3, TAG + ":" + tag, message + Log.getCallerStackStr(0));
        error.printStackTrace();
    }
    
    public static void i(String tag, String message) {
        Log.println(4, TAG + ":" + tag, message + Log.getCallerStackStr(0));
    }

    public static void w(String tag, String message) {
        Log.println(5, TAG + ":" + tag, message + Log.getCallerStackStr(0));
    }

    public static void w(String tag, String message, Throwable error) {
        Log.println(5, TAG + ":" + tag, message + Log.getCallerStackStr(0));
        error.printStackTrace();
    }

	public static void e(String tag, String message) {
		Log.println(6, TAG + ":" + tag, message + Log.getCallerStackStr(0));
	}

    public static void e(String tag, String message, Throwable error) {
        Log.println(6, TAG + ":" + tag, message + Log.getCallerStackStr(0));
        error.printStackTrace();
    }

    public static void logAccountInfo(String tag, Account account, Context context) {
        Log.println(4, TAG + ":" + tag, getAccountInfo(account, context) + Log.getCallerStackStr(0));
    }

    public static String getAccountInfo(Account account, Context context) {
        StringBuilder builder = new StringBuilder();
        // Every report line starts with a newline and this marker, e.g. "\n[Account3] " for id 3,
        // so lines stay tied to their account when logs interleave.
        String nl = "\n[Account" + account.getId() + "] ";

        builder.append(nl);
        builder.append(account.getStr(EAccountSetting.AccountName)); builder.append(" "); builder.append("( id: "); builder.append(account.getId()); builder.append(", identifier: "); builder.append(account.getIdentifier()); builder.append(" )");

        builder.append(nl);
        builder.append("Registration state: ");
        builder.append(account.getState().name());

        // Each channel id gets one indented line with its state name, plus the error message when
        // the channel has one; the context is used only to render that message.
        for (AbstractRegistrationManager.RegistrationChannelId channelId : account.getChannels()) {
            builder.append(nl);
            builder.append("    ");
            builder.append(channelId.toString());
            builder.append(": ");
            builder.append(account.getChannelState(channelId.getChannel(), channelId.getId()).getName());
            IAccountError error = account.getError(channelId.getChannel(), channelId.getId());
            if (error != null) {
                builder.append(" error: ");
                builder.append(error.getMessage(context, account.getData()));
            }
        }

        builder.append(nl);
        builder.append("Account settings:");
        for (Map.Entry<EAccountSetting, AbstractSettingValue> setting : account.getData().getAccountSettings().entrySet()) {
            builder.append(nl);    builder.append("    ");    builder.append(setting.getKey().name());    builder.append(": ");
            // String settings are masked: null prints null, empty prints "" and anything else
            // prints *****, so string values are not written out. Other types print their
            // serialized form through prettifyJsonValue. An ESTR value that is not a
            // SettingEncryptedString would make the cast throw.
            if (setting.getKey().getType().getBaseType() == SettingType.EBaseType.ESTR) {
                String value = ((SettingEncryptedString) setting.getValue()).getValue();
                if (value == null)
                    builder.append("null");
                else if ("".equals(value))
                    builder.append("\"\"");
                else
                    builder.append("*****");
            }
            else {
                builder.append(LogUtils.prettifyJsonValue(setting.getValue().serialize()));
            }
        }

        return builder.toString();
    }
}
