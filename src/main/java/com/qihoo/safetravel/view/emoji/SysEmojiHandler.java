/*
 * Attaches SpanEmoji image spans to a Spannable over the characters that resolve to an emoji
 * drawable. The short overload covers the whole text. The long one first removes every existing
 * SpanEmoji, then walks code points from startIndex and resolves each one, first through
 * IOSEmoji.getDrawable and then as a keycap or regional-indicator pair with the next code point. A
 * resolved resource is drawn as itself only if SystemEmoji.isSysEmoji accepts it; any other match
 * is drawn with the emotion_nonono placeholder. With useSystemDefault set, the text is left
 * untouched, including spans added by earlier calls.
 */
package com.qihoo.safetravel.view.emoji;

import android.content.Context;
import android.text.Spannable;

import com.qihoo.magic.R;

/**
 * 表情处理类，在Spannable中加入Emoji表情
 */
public class SysEmojiHandler {

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private SysEmojiHandler() {
    }

    /**
     * 在给定的Spannable对象中加入Emoji表情
     */
    public static void addEmojis(Context context, Spannable spannable,
            int textSizePx, boolean useSystemDefault, int prefixDrawableRes) {
        // A length of -1 makes the range run to the end of the text, because any negative length
        // is clamped to spannable.length().
        addEmojis(context, spannable, textSizePx, 0, -1, useSystemDefault, prefixDrawableRes);
    }

    /**
     * 在给定的Spannable对象中加入指定范围的Emoji表情
     */
    public static void addEmojis(Context context, Spannable spannable,
            int textSizePx, int startIndex, int length, boolean useSystemDefault, int prefixDrawableRes) {
        // This returns before span removal, so SpanEmoji spans left by an earlier call stay in
        // place.
        if (useSystemDefault) {
            return;
        }
        // 当前表情占用的字符数
        int emojiLength;
        // len is the exclusive end index. For example, startIndex 2 and length 3 on a 10-char text
        // give 5, while length 8 (8 >= 10 - 2) or -1 gives 10.
        int len = startIndex + length;
        if (length < 0 || length >= spannable.length() - startIndex) {
            len = spannable.length();
        }
        // 当前位置匹配到的表情资源
        int emojiRes = 0;
        // 移除之前添加过的Span，避免重复添加
        SpanEmoji[] spans = spannable.getSpans(0, spannable.length(), SpanEmoji.class);
        // Removal covers the whole text, not only startIndex..len, so spans outside the requested
        // range are cleared as well.
        for (int i = 0; i < spans.length; i++) {
            spannable.removeSpan(spans[i]);
        }
        // 遍历所有字符加入表情
        for (int i = startIndex; i < len; i += emojiLength) {
            emojiRes = 0;
            // codePointAt joins a surrogate pair into one code point and charCount returns 2 for
            // it, so i never lands in the middle of a pair.
            int unicode = Character.codePointAt(spannable, i);
            emojiLength = Character.charCount(unicode);
            // Code points up to 0xff are never looked up in IOSEmoji; they can only match as the
            // first half of a keycap pair.
            if (unicode > 0xff) {
                emojiRes = IOSEmoji.getDrawable(unicode);
            }
            // 单个字符未匹配时，尝试与下一个字符组合（数字键帽或国旗）
            if (emojiRes == 0 && i + emojiLength < len) {
                int nextUnicode = Character.codePointAt(spannable, i + emojiLength);
                // 0x20E3 after '#' or a digit '0'-'9' forms a keycap, which gets emotion_nonono
                // and covers both code points. After any other character, nextLength is zeroed, so
                // only the first code point is consumed.
                if (nextUnicode == 0x20E3) {
                    int nextLength = Character.charCount(nextUnicode);
                    switch (unicode) {
                        case 0x23:
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                            emojiRes = R.drawable.emotion_nonono;
                            break;
                        default:
                            nextLength = 0;
                            break;
                    }
                    emojiLength += nextLength;
                } else {
                    // For a listed first regional indicator, the step adds the next code point's
                    // length whether or not the second one matches, so both code points are passed
                    // over on a miss. Only 0x1F1E8 followed by 0x1F1F3 has its own resource; the
                    // other listed pairs get emotion_nonono.
                    int nextLength = Character.charCount(nextUnicode);
                    switch (unicode) {
                        case 0x1F1E8:
                            emojiRes = nextUnicode == 0x1F1F3 ? R.drawable.emoji_1f1e8_1f1f3 : 0;
                            break;
                        case 0x1F1E9:
                            emojiRes = nextUnicode == 0x1F1EA ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1EA:
                            emojiRes = nextUnicode == 0x1F1F8 ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1EB:
                            emojiRes = nextUnicode == 0x1F1F7 ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1EC:
                            emojiRes = nextUnicode == 0x1F1E7 ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1EE:
                            emojiRes = nextUnicode == 0x1F1F9 ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1EF:
                            emojiRes = nextUnicode == 0x1F1F5 ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1F0:
                            emojiRes = nextUnicode == 0x1F1F7 ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1F7:
                            emojiRes = nextUnicode == 0x1F1FA ? R.drawable.emotion_nonono : 0;
                            break;
                        case 0x1F1FA:
                            emojiRes = nextUnicode == 0x1F1F8 ? R.drawable.emotion_nonono : 0;
                            break;
                        default:
                            nextLength = 0;
                            break;
                    }
                    emojiLength += nextLength;
                }
            }
            // 0 means neither the single code point nor a pair matched.
            if (emojiRes > 0) {
                // 设置表情，非系统表情使用占位图
                if (SystemEmoji.isSysEmoji(emojiRes)) {
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span,
                    // so the image covers exactly i to i + emojiLength.
                    spannable.setSpan(new SpanEmoji(context, emojiRes, textSizePx, prefixDrawableRes), i,
                            i + emojiLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new SpanEmoji(context, R.drawable.emotion_nonono, textSizePx, prefixDrawableRes), i,
                            i + emojiLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }
}
