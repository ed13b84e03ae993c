/*
 * Immutable holder for the text an emoji key types, made through two factories.
 */
package com.qihoo.safetravel.view.emoji;

/**
 * One key of the emoji pager: the characters it types. An empty one is the pager's delete key.
 */
public class Emoji {
    private final String emoji;

    private Emoji(String emoji) {
        this.emoji = emoji;
    }

    public static Emoji fromCode(int codePoint) {
        // Code points above 0xFFFF become a surrogate pair, so the string can be two chars long;
        // an invalid code point makes toChars throw IllegalArgumentException.
        return new Emoji(new String(Character.toChars(codePoint)));
    }

    public static Emoji fromChars(String chars) {
        return new Emoji(chars);
    }

    public String getEmoji() {
        return emoji;
    }
}
