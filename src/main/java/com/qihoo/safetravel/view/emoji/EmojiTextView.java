/*
 * Swaps emoji in the text for image spans every time text is set. The constructor reads the size,
 * range and system-default flag from the XML attributes, then sets the current text again so that
 * it passes through the overridden setText with those values in place.
 */
package com.qihoo.safetravel.view.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qihoo.magic.R;

/**
 * A TextView that shows the emoji in its text as the app's images (SysEmojiHandler). Attributes
 * (R.styleable.SnsEmoji): emojiSize (default: the text size), emojiTextStart and emojiTextLength
 * (the part of the text looked at; default all of it), useSystemDefaultEmoji (leave the text as
 * it is).
 */
public class EmojiTextView extends TextView {
    private int mEmojiSize;
    private int mTextStart;
    private int mTextLength = -1;
    private boolean mUseSystemDefault;

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnsEmoji);
        // getDimension gives pixels as a float and the cast truncates, so 20.7 px becomes 20. When
        // the attribute is absent, the emoji are as large as the text.
        mEmojiSize = (int) a.getDimension(R.styleable.SnsEmoji_emojiSize, getTextSize());
        mTextStart = a.getInteger(R.styleable.SnsEmoji_emojiTextStart, 0);
        mTextLength = a.getInteger(R.styleable.SnsEmoji_emojiTextLength, -1);
        mUseSystemDefault = a.getBoolean(R.styleable.SnsEmoji_useSystemDefaultEmoji, false);
        a.recycle();
        // During the super constructor mEmojiSize was still 0, so the guard in setText let the XML
        // text through unchanged; this call converts it.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // the super constructor sets the layout's text before the attributes are read; the
        // constructor sets it again afterwards
        if (!TextUtils.isEmpty(text) && mEmojiSize > 0) {
            // A mutable copy, so SysEmojiHandler can attach spans without touching the caller's
            // CharSequence.
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            SysEmojiHandler.addEmojis(getContext(), builder, mEmojiSize, mTextStart, mTextLength, mUseSystemDefault, 0);
            text = builder;
        }
        super.setText(text, type);
    }
}
