package com.motorola.internal.telephony;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Stand-in for the phone platform's number formatting class: hands on to
 * android.telephony.PhoneNumberUtils, and gives the number back as it is when that cannot format it.
 */
public class PhoneNumberUtilsExt {
    public static String formatNumber(Context context, String number) {
        String formatted = number == null ? null
                : PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted == null ? number : formatted;
    }
}
