/*
 * Edit text that hands its whole text to SysEmojiHandler.addEmojis after every change, using the
 * size and system-default flag read from attributes in the constructor.
 */
package com.qihoo.safetravel.view.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.qihoo.magic.R;

/**
 * An EditText that shows the emoji typed or inserted (EmojiGridFragment) as the app's images, each
 * emojiSize square (R.styleable.SnsEmoji; default: the text size).
 */
public class EmojiEditText extends EditText {
    private int mEmojiSize;
    private boolean mUseSystemDefault;

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnsEmoji);
        // The default is the text size in pixels, truncated to an int.
        mEmojiSize = (int) a.getDimension(R.styleable.SnsEmoji_emojiSize, getTextSize());
        mUseSystemDefault = a.getBoolean(R.styleable.SnsEmoji_useSystemDefaultEmoji, false);
        a.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // also called from the super constructor, before the size is known
        if (mEmojiSize > 0) {
            // The whole text is processed from offset 0 each time, not just the changed range.
            SysEmojiHandler.addEmojis(getContext(), getText(), mEmojiSize, mUseSystemDefault, 0);
        }
    }
}
