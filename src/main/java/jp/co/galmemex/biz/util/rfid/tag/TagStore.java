/*
 * Counts tags across a preset set and a set of newly scanned tags. add refuses tags already
 * present in either set, so each added tag is counted once. The preset set is the one passed in,
 * so changes the caller makes to it later are reflected here.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import java.util.HashSet;
import java.util.Set;

/**
 * タグの保管場所
 *
 */
public class TagStore<TagType> {
    /** プリセットのタグ */
    private final Set<TagType> mPresetTags;

    /** スキャンされたタグ（プリセットのタグは含まない）*/
    private final Set<TagType> mScannedTags;
    public TagStore(Set<TagType> preSetTags) {
        mScannedTags = new HashSet<TagType>();
        mPresetTags = preSetTags;
    }
    /**
     * プリセットとスキャンされたタグの合計数を取得します。
     *
     * @return タグ数
     */
    public int getTagCount() {
        // The two sets are disjoint only for tags added through add, so a tag placed in the preset
        // set after it was scanned counts twice.
        return mPresetTags.size() + mScannedTags.size();
    }

    /**
     * スキャンされたタグを追加します。
     *
     * @param tag タグ
     * @return 追加された場合true、プリセットに登録済または追加済の場合false
     */
    public boolean add(TagType tag) {
        // すでにプリセットに登録している場合は追加しない
        if (mPresetTags.contains(tag)) {
            return false;
        }
        // Duplicates are detected by the tag type's equals and hashCode.
        return mScannedTags.add(tag);
    }

    /**
     * スキャンされたタグを取得します。
     *
     * @return スキャンされたタグ
     */
    public Set<TagType> getScannedTags() {
        // Returns the internal set itself, so callers can change the store through it.
        return mScannedTags;
    }

}
