// Host part (test scope), stands for a device's SMS stack, which Robolectric lacks: SmsManager's
// divideMessage (on a device it asks the telephony service for the subscription) splits the text as
// a GSM phone does: up to 160 characters in one message and 153 a part when every character is in
// the GSM 7-bit alphabet, else 70 and 67. What is sent is recorded as ShadowSmsManager records it.
package com.qihoo.magic.host;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowDeviceSmsManager extends ShadowSmsManager {
    private static final String GSM_7BIT = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean gsm = true;
        for (int i = 0; i < text.length(); i++) {
            // '[', '{', '€' and other extension-table characters force the 70/67 split here; a
            // device keeps the 7-bit coding and counts each of them as two septets.
            gsm &= GSM_7BIT.indexOf(text.charAt(i)) >= 0;
        }
        int part = text.length() <= (gsm ? 160 : 70) ? Math.max(1, text.length()) : gsm ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length() || parts.isEmpty(); i += part) {
            parts.add(text.substring(i, Math.min(text.length(), i + part)));
        }
        return parts;
    }
}
