/*
 * Loads a string-array resource of code point strings and turns each into the character it names.
 */
package com.galsanex.screenshot.needmovetobase.utils;

import android.content.Context;

import java.util.ArrayList;

public class EmojiUtils {

    public static ArrayList<String> getEmojis(Context context,int emojiArrayId) {
        String[] emojiStrings = context.getResources().getStringArray(emojiArrayId);
        ArrayList<String> emojiList = new ArrayList<>();
        for (String unicode : emojiStrings) {
            emojiList.add(convertEmoji(unicode));
        }
        return emojiList;
    }

    private static String convertEmoji(String unicode) {
        try {
            // Skips the first two characters and reads the rest as a hex code point, e.g. "0x41"
            // gives 65, the string "A"; non-hex entries become empty strings, so list positions
            // still match the array.
            int i = Integer.parseInt(unicode.substring(2), 16);
            return new String(Character.toChars(i));
        } catch (NumberFormatException e) {
        }
        return "";
    }
}
