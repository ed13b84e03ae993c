/*
 * Lists the supported emoji as four arrays of Emoji values and keeps a map from each one's
 * drawable resource id to its code point. Static initializers run in textual order, so hitMap and
 * the arrays are built first and the map is filled in the static block. After that, isSysEmoji can
 * tell whether a drawable id belongs to the set, and SysEmojiHandler uses that answer to choose
 * between the real drawable and its placeholder. The 23 code-point entries of each array reappear
 * as put calls in the same order, so adding or removing an emoji means changing both places to
 * keep them aligned.
 */
package com.qihoo.safetravel.view.emoji;

import android.util.SparseIntArray;

import com.qihoo.magic.R;

public class SystemEmoji {
    /**
     * Keyed by R.drawable id, with the code point as value. The initial capacity of 92 equals the
     * number of put calls below (4 × 23), so the map does not need to grow during setup.
     */
    private static final SparseIntArray hitMap = new SparseIntArray(92);

    /**
     * SparseIntArray.get returns 0 for an absent key, and every stored code point is above zero.
     * So the result is true exactly for the 92 ids put in the static block, and false for any
     * other id, including 0.
     */
    public static boolean isSysEmoji(int x){
        return hitMap.get(x) > 0;
    }

    /**
     * Each array holds 23 emoji built from code points followed by one entry built with fromChars,
     * 24 entries in all. DATA1's 23 code points match the first 23 put calls, in order.
     */
    public static final Emoji [] DATA1 =  new Emoji [] {
            Emoji.fromCode(0x1f600),Emoji.fromCode(0x1f618),Emoji.fromCode(0x1f601),Emoji.fromCode(0x1F602),Emoji.fromCode(0x1f606),
            Emoji.fromCode(0x1f609),Emoji.fromCode(0x1f61c),Emoji.fromCode(0x1f613),Emoji.fromCode(0x1f60e),Emoji.fromCode(0x1f637),
            Emoji.fromCode(0x1f633),Emoji.fromCode(0x1f628),Emoji.fromCode(0x1f62d),Emoji.fromCode(0x1f621),Emoji.fromCode(0x1f634),
            Emoji.fromCode(0x1f60f),Emoji.fromCode(0x1f60a),Emoji.fromCode(0x1f605),Emoji.fromCode(0x1f60d),Emoji.fromCode(0x1f624),
            Emoji.fromCode(0x1f631),Emoji.fromCode(0x1f635),Emoji.fromCode(0x1F47F),Emoji.fromChars("")
    };
    /**
     * DATA2 mixes supplementary code points with single-char ones such as 0x2764 and 0x270C. Its
     * 23 code points match put calls 24 through 46.
     */
    public static final Emoji [] DATA2 =  new Emoji [] {
            Emoji.fromCode(0x1f629),Emoji.fromCode(0x1f60b),Emoji.fromCode(0x1f914),Emoji.fromCode(0x1f622),Emoji.fromCode(0x1f61f),
            Emoji.fromCode(0x1f61d),Emoji.fromCode(0x1f616),Emoji.fromCode(0x1f614),Emoji.fromCode(0x1f630),Emoji.fromCode(0x1f60c),
            Emoji.fromCode(0x2764),Emoji.fromCode(0x1f494),Emoji.fromCode(0x1f4a2),Emoji.fromCode(0x1f64f),Emoji.fromCode(0x1F4AA),
            Emoji.fromCode(0x1F44F),Emoji.fromCode(0x1F44D),Emoji.fromCode(0x1F44E),Emoji.fromCode(0x270C),Emoji.fromCode(0x270B),
            Emoji.fromCode(0x1F44A),Emoji.fromCode(0x1f44c),Emoji.fromCode(0x1F44B),Emoji.fromChars("")
    };
    /**
     * DATA3's code points match put calls 47 through 69, in order.
     */
    public static final Emoji [] DATA3 =  new Emoji[] {
            Emoji.fromCode(0x1f451),Emoji.fromCode(0x1f478),Emoji.fromCode(0x1f47c),Emoji.fromCode(0x1f482),Emoji.fromCode(0x1F491),
            Emoji.fromCode(0x1F476),Emoji.fromCode(0x1F47D),Emoji.fromCode(0x1F47B),Emoji.fromCode(0x1F380),Emoji.fromCode(0x1F48B),
            Emoji.fromCode(0x1F48E),Emoji.fromCode(0x1F4B0),Emoji.fromCode(0x1F381),Emoji.fromCode(0x1F382),Emoji.fromCode(0x1F389),
            Emoji.fromCode(0x1F388),Emoji.fromCode(0x2600),Emoji.fromCode(0x1F319),Emoji.fromCode(0x1F31F),Emoji.fromCode(0x26A1),
            Emoji.fromCode(0x2744),Emoji.fromCode(0x2603),Emoji.fromCode(0x2602),Emoji.fromChars("")
    };
    /**
     * DATA4's code points match the last 23 put calls, ending with 0x1F525.
     */
    public static final Emoji [] DATA4 = new Emoji [] {
            Emoji.fromCode(0x1F343),Emoji.fromCode(0x1F339),Emoji.fromCode(0x1F33B),Emoji.fromCode(0x1F349),Emoji.fromCode(0x1F37A),
            Emoji.fromCode(0x2615),Emoji.fromCode(0x1F35C),Emoji.fromCode(0x1F36D),Emoji.fromCode(0x1F366),Emoji.fromCode(0x1F3E0),
            Emoji.fromCode(0x1F4F1),Emoji.fromCode(0x2708),Emoji.fromCode(0x1F697),Emoji.fromCode(0x1F6A2),Emoji.fromCode(0x26BD),
            Emoji.fromCode(0x1F480),Emoji.fromCode(0x1F431),Emoji.fromCode(0x1F436),Emoji.fromCode(0x1F437),Emoji.fromCode(0x1F420),
            Emoji.fromCode(0x1F43E),Emoji.fromCode(0x1F4A9),Emoji.fromCode(0x1F525),Emoji.fromChars("")
    };

    static {
        // The block reads none of the arrays, so every id-to-code-point pair is spelled out here
        // and has to be kept in step with the arrays by hand.
        hitMap.put(R.drawable.emoji_1f600, 0x1f600);
        hitMap.put(R.drawable.emoji_1f618, 0x1f618);
        hitMap.put(R.drawable.emoji_1f601, 0x1f601);
        // 0x1F602 and 0x1f602 are the same int; letter case in these hex literals has no effect on
        // the stored value.
        hitMap.put(R.drawable.emoji_1f602, 0x1F602);
        hitMap.put(R.drawable.emoji_1f606, 0x1f606);
        hitMap.put(R.drawable.emoji_1f609, 0x1f609);
        hitMap.put(R.drawable.emoji_1f61c, 0x1f61c);
        hitMap.put(R.drawable.emoji_1f613, 0x1f613);
        hitMap.put(R.drawable.emoji_1f60e, 0x1f60e);
        hitMap.put(R.drawable.emoji_1f637, 0x1f637);
        hitMap.put(R.drawable.emoji_1f633, 0x1f633);
        hitMap.put(R.drawable.emoji_1f628, 0x1f628);
        hitMap.put(R.drawable.emoji_1f62d, 0x1f62d);
        hitMap.put(R.drawable.emoji_1f621, 0x1f621);
        hitMap.put(R.drawable.emoji_1f634, 0x1f634);
        hitMap.put(R.drawable.emoji_1f60f, 0x1f60f);
        hitMap.put(R.drawable.emoji_1f60a, 0x1f60a);
        hitMap.put(R.drawable.emoji_1f605, 0x1f605);
        hitMap.put(R.drawable.emoji_1f60d, 0x1f60d);
        hitMap.put(R.drawable.emoji_1f624, 0x1f624);
        hitMap.put(R.drawable.emoji_1f631, 0x1f631);
        hitMap.put(R.drawable.emoji_1f635, 0x1f635);
        hitMap.put(R.drawable.emoji_1f47f, 0x1F47F);
        // This starts the entries for DATA2, following the same order as that array.
        hitMap.put(R.drawable.emoji_1f629, 0x1f629);
        hitMap.put(R.drawable.emoji_1f60b, 0x1f60b);
        hitMap.put(R.drawable.emoji_1f914, 0x1f914);
        hitMap.put(R.drawable.emoji_1f622, 0x1f622);
        hitMap.put(R.drawable.emoji_1f61f, 0x1f61f);
        hitMap.put(R.drawable.emoji_1f61d, 0x1f61d);
        hitMap.put(R.drawable.emoji_1f616, 0x1f616);
        hitMap.put(R.drawable.emoji_1f614, 0x1f614);
        hitMap.put(R.drawable.emoji_1f630, 0x1f630);
        hitMap.put(R.drawable.emoji_1f60c, 0x1f60c);
        // Single-char code points such as 0x2764 are stored like the others. isSysEmoji only
        // checks the id, so a code point's char width plays no part in the lookup.
        hitMap.put(R.drawable.emoji_2764, 0x2764);
        hitMap.put(R.drawable.emoji_1f494, 0x1f494);
        hitMap.put(R.drawable.emoji_1f4a2, 0x1f4a2);
        hitMap.put(R.drawable.emoji_1f64f, 0x1f64f);
        hitMap.put(R.drawable.emoji_1f4aa, 0x1F4AA);
        hitMap.put(R.drawable.emoji_1f44f, 0x1F44F);
        hitMap.put(R.drawable.emoji_1f44d, 0x1F44D);
        hitMap.put(R.drawable.emoji_1f44e, 0x1F44E);
        hitMap.put(R.drawable.emoji_270c, 0x270C);
        hitMap.put(R.drawable.emoji_270b, 0x270B);
        hitMap.put(R.drawable.emoji_1f44a, 0x1F44A);
        hitMap.put(R.drawable.emoji_1f44c, 0x1f44c);
        hitMap.put(R.drawable.emoji_1f44b, 0x1F44B);
        // This starts the entries for DATA3, again in array order.
        hitMap.put(R.drawable.emoji_1f451, 0x1f451);
        hitMap.put(R.drawable.emoji_1f478, 0x1f478);
        hitMap.put(R.drawable.emoji_1f47c, 0x1f47c);
        hitMap.put(R.drawable.emoji_1f482, 0x1f482);
        hitMap.put(R.drawable.emoji_1f491, 0x1F491);
        hitMap.put(R.drawable.emoji_1f476, 0x1F476);
        hitMap.put(R.drawable.emoji_1f47d, 0x1F47D);
        hitMap.put(R.drawable.emoji_1f47b, 0x1F47B);
        hitMap.put(R.drawable.emoji_1f380, 0x1F380);
        hitMap.put(R.drawable.emoji_1f48b, 0x1F48B);
        hitMap.put(R.drawable.emoji_1f48e, 0x1F48E);
        hitMap.put(R.drawable.emoji_1f4b0, 0x1F4B0);
        hitMap.put(R.drawable.emoji_1f381, 0x1F381);
        hitMap.put(R.drawable.emoji_1f382, 0x1F382);
        hitMap.put(R.drawable.emoji_1f389, 0x1F389);
        hitMap.put(R.drawable.emoji_1f388, 0x1F388);
        hitMap.put(R.drawable.emoji_2600, 0x2600);
        hitMap.put(R.drawable.emoji_1f319, 0x1F319);
        hitMap.put(R.drawable.emoji_1f31f, 0x1F31F);
        hitMap.put(R.drawable.emoji_26a1, 0x26A1);
        hitMap.put(R.drawable.emoji_2744, 0x2744);
        hitMap.put(R.drawable.emoji_2603, 0x2603);
        hitMap.put(R.drawable.emoji_2602, 0x2602);
        // This starts the entries for DATA4, again in array order.
        hitMap.put(R.drawable.emoji_1f343, 0x1F343);
        hitMap.put(R.drawable.emoji_1f339, 0x1F339);
        hitMap.put(R.drawable.emoji_1f33b, 0x1F33B);
        hitMap.put(R.drawable.emoji_1f349, 0x1F349);
        hitMap.put(R.drawable.emoji_1f37a, 0x1F37A);
        hitMap.put(R.drawable.emoji_2615, 0x2615);
        hitMap.put(R.drawable.emoji_1f35c, 0x1F35C);
        hitMap.put(R.drawable.emoji_1f36d, 0x1F36D);
        hitMap.put(R.drawable.emoji_1f366, 0x1F366);
        hitMap.put(R.drawable.emoji_1f3e0, 0x1F3E0);
        hitMap.put(R.drawable.emoji_1f4f1, 0x1F4F1);
        hitMap.put(R.drawable.emoji_2708, 0x2708);
        hitMap.put(R.drawable.emoji_1f697, 0x1F697);
        hitMap.put(R.drawable.emoji_1f6a2, 0x1F6A2);
        hitMap.put(R.drawable.emoji_26bd, 0x26BD);
        hitMap.put(R.drawable.emoji_1f480, 0x1F480);
        hitMap.put(R.drawable.emoji_1f431, 0x1F431);
        hitMap.put(R.drawable.emoji_1f436, 0x1F436);
        hitMap.put(R.drawable.emoji_1f437, 0x1F437);
        hitMap.put(R.drawable.emoji_1f420, 0x1F420);
        hitMap.put(R.drawable.emoji_1f43e, 0x1F43E);
        hitMap.put(R.drawable.emoji_1f4a9, 0x1F4A9);
        // This is the 92nd and last entry. More entries would still fit, because SparseIntArray
        // grows past its initial capacity.
        hitMap.put(R.drawable.emoji_1f525, 0x1F525);
    }

}
