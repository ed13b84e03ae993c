/*
 * Emoji keyboard page. getEmojiFragments makes one fragment per page of SystemEmoji data and hands
 * each one its keys and the target input directly. onCreateView shows the keys in a grid whose
 * adapter draws either the key's image or the delete icon, and onItemClick edits the input. When
 * the fragment is recreated from its arguments, only the page index survives, so the keys are
 * looked up again and the input is found through the activity's focus.
 */
package com.qihoo.safetravel.view.emoji;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.qihoo.magic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the emoji pager: a grid of the keys of one SystemEmoji page. A key inserts its emoji
 * at the input's cursor (replacing a selection); the empty key at the end deletes before the
 * cursor, as the keyboard's delete key does.
 */
public class EmojiGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Bundle key for the page index, the only part that survives recreation.
     */
    private static final String ARG_PAGE = "page";

    private Emoji[] mEmojis;
    private EmojiEditText mEditText;

    private static Emoji[][] allPages() {
        return new Emoji[][] {SystemEmoji.DATA1, SystemEmoji.DATA2, SystemEmoji.DATA3, SystemEmoji.DATA4};
    }

    /**
     * The four pages (SystemEmoji.DATA1 to DATA4) typing into editText. The keys show the app's
     * images whatever useSystemDefault says; the input decides how the text shows.
     */
    public static List<EmojiGridFragment> getEmojiFragments(Context context, boolean useSystemDefault, EmojiEditText editText) {
        List<EmojiGridFragment> pages = new ArrayList<>();
        for (Emoji[] data : allPages()) {
            EmojiGridFragment page = new EmojiGridFragment();
            Bundle args = new Bundle();
            // pages.size() before adding is this page's index, 0 to 3, which matches its place in
            // allPages.
            args.putInt(ARG_PAGE, pages.size());
            page.setArguments(args);
            // Set directly on the instance, so a recreated fragment has these fields null.
            page.mEmojis = data;
            page.mEditText = editText;
            pages.add(page);
        }
        return pages;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mEmojis == null && getArguments() != null) {
            // Rebuilds the keys from the saved index when the fields were lost.
            mEmojis = allPages()[getArguments().getInt(ARG_PAGE)];
        }
        View view = inflater.inflate(R.layout.emojicon_grid, container, false);
        GridView grid = (GridView) view.findViewById(R.id.Emoji_GridView);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mEmojis.length;
            }

            @Override
            public Object getItem(int position) {
                return mEmojis[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.emojicon_item, parent, false);
                }
                String emoji = mEmojis[position].getEmoji();
                ImageView icon = (ImageView) convertView.findViewById(R.id.emojicon_icon);
                // A recycled row may have shown the other kind of key, so the visibility of both
                // views is set every time.
                icon.setVisibility(TextUtils.isEmpty(emoji) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(emoji)) {
                    // codePointAt reads a whole surrogate pair, so the image is looked up by the
                    // emoji's first code point.
                    icon.setImageResource(IOSEmoji.getDrawable(emoji.codePointAt(0)));
                }
                convertView.findViewById(R.id.iv_delete).setVisibility(TextUtils.isEmpty(emoji) ? View.VISIBLE : View.GONE);
                return convertView;
            }
        });
        grid.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Falls back to the focused input when none was handed in, for example after recreation;
        // if the focus is on no view or on some other view, there is nothing to type into.
        if (mEditText == null && getActivity() != null && getActivity().getCurrentFocus() instanceof EmojiEditText) {
            mEditText = (EmojiEditText) getActivity().getCurrentFocus();
        }
        if (mEditText == null) {
            return;
        }
        String emoji = mEmojis[position].getEmoji();
        if (TextUtils.isEmpty(emoji)) {
            // Only a key-down is sent, which the input treats as one delete press.
            mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            return;
        }
        Editable text = mEditText.getText();
        // Selection offsets are -1 when there is no selection; clamping them to 0 puts the emoji
        // at the start.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), 0);
        // min and max order a backwards selection, so a selection from 5 to 2 replaces 2 to 5;
        // with a bare cursor, start equals end and the emoji is inserted.
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
    }
}
