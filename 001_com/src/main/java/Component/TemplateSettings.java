/*
 * Holds one process-wide map from EditType keys to edited values, plus a single saved copy that
 * can be taken and put back. It also declares the enums and plain holder classes that describe
 * templates and their editable text areas. get and put create the map lazily. snapshot stores a
 * shallow clone, and restore swaps that clone back in and empties the saved copy, so a restore
 * brings back edits only after a snapshot. TemplateType and EditType numbers are built by OR-ing a
 * TemplateGroup or EditGroup value with a small index in the low bits.
 */
package Component;

import android.graphics.Rect;

import app.editor.InstaxUtil;

import java.util.HashMap;

@SuppressWarnings("ALL")
public abstract class TemplateSettings {

    /**
     * Live edits keyed by EditType. The field is static, so every caller shares one map, and it
     * stays null until get or put first touches it.
     */
    private static HashMap values;
    /**
     * Copy taken by snapshot and read by restore; after a restore it is left empty rather than
     * null.
     */
    private static HashMap savedValues;

    /**
     * Cloning copies only the map, not the values, so a mutable value changed after the snapshot
     * also changes in the saved copy. When values is still null nothing is saved and any older
     * savedValues is kept.
     */
    public static void snapshot() {
        if (values != null) {
            HashMap hashMap = (HashMap) values.clone();
            savedValues = hashMap;
        }
    }

    /**
     * Empties both maps but keeps the instances, so a restore right after clear installs an empty
     * map instead of leaving values as they were.
     */
    public static void clear() {
        if (values != null) {
            values.clear();
        }

        if (savedValues != null) {
            savedValues.clear();
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value; callers cannot
     * tell these apart here.
     */
    public static Object get(EditType key) {
        if (values == null) {
            values = new HashMap();
        }
        return (!values.containsKey(key) ? null : values.get(key));
    }

    /**
     * Replaces values with a clone of the saved map, then empties the saved map. Example:
     * snapshot, restore, put X, restore. The second restore finds an empty but non-null
     * savedValues, so it sets values to an empty map and X is dropped.
     */
    public static void restore() {
        if (savedValues != null) {
            HashMap hashMap = (HashMap) savedValues.clone();
            values = hashMap;
            // Clearing happens after cloning, so the map just installed in values is not emptied
            // with it.
            savedValues.clear();
        }
    }

    public static void put(EditType key, Object value) {
        if (values == null) {
            values = new HashMap();
        }
        values.put(key, value);
    }

    public static class IntTriple {
        public int first;
        public int second;
        public int third;

        public IntTriple(int first1, int second1, int third1) {
            first = first1;
            second = second1;
            third = third1;
        }
    }

    /**
     * Each value ORs a TemplateGroup bit pattern with a 1-based index below 0x1000. Example:
     * TEMPLATE_INSTAGRAM is 0x04002000 | 2 = 0x04002002, and TEMPLATE_TEXT03 is 0x00401000 | 3 =
     * 0x00401003, so the index sits in the lowest bits beneath every group bit.
     */
    public enum TemplateType {
        TEMPLATE_RTT(TemplateGroup.TEMPLATE_GROUP_RTT.getValue() | 1),
        TEMPLATE_LIMITED(TemplateGroup.TEMPLATE_GROUP_LIMITED.getValue() | 1),
        TEMPLATE_STANDARD(TemplateGroup.TEMPLATE_GROUP_COMMON_STANDARD.getValue() | 1),
        TEMPLATE_FACEBOOK(TemplateGroup.TEMPLATE_GROUP_COMMON_SNS.getValue() | 1),
        TEMPLATE_INSTAGRAM(TemplateGroup.TEMPLATE_GROUP_COMMON_SNS.getValue() | 2),
        TEMPLATE_WEIBO(TemplateGroup.TEMPLATE_GROUP_COMMON_SNS.getValue() | 3),
        TEMPLATE_DROPBOX(TemplateGroup.TEMPLATE_GROUP_COMMON_SNS.getValue() | 4),
        TEMPLATE_GOOGLEPHOTOS(TemplateGroup.TEMPLATE_GROUP_COMMON_SNS.getValue() | 5),
        TEMPLATE_FLICKR(TemplateGroup.TEMPLATE_GROUP_COMMON_SNS.getValue() | 6),
        TEMPLATE_TEXT01(TemplateGroup.TEMPLATE_GROUP_TEXT.getValue() | 1),
        TEMPLATE_TEXT02(TemplateGroup.TEMPLATE_GROUP_TEXT.getValue() | 2),
        TEMPLATE_TEXT03(TemplateGroup.TEMPLATE_GROUP_TEXT.getValue() | 3),
        TEMPLATE_TEXT04(TemplateGroup.TEMPLATE_GROUP_TEXT.getValue() | 4),
        TEMPLATE_TEXT05(TemplateGroup.TEMPLATE_GROUP_TEXT.getValue() | 5),
        TEMPLATE_TEXT06(TemplateGroup.TEMPLATE_GROUP_TEXT.getValue() | 6),
        TEMPLATE_TEXT07(TemplateGroup.TEMPLATE_GROUP_TEXT.getValue() | 7),
        TEMPLATE_ONLY_PHOTO1(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO.getValue() | 1),
        TEMPLATE_ONLY_PHOTO2(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO.getValue() | 2),
        TEMPLATE_ONLY_PHOTO3(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO.getValue() | 3),
        TEMPLATE_ONLY_PHOTO4(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO.getValue() | 4),
        TEMPLATE_ONLY_PHOTO5(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO.getValue() | 5),
        TEMPLATE_ONLY_PHOTO6(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO.getValue() | 6),
        TEMPLATE_ONLY_PHOTO7(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO.getValue() | 7),
        TEMPLATE_OTHER(TemplateGroup.TEMPLATE_GROUP_OTHER.getValue() | 1),
        TEMPLATE_SEASONAL(TemplateGroup.TEMPLATE_GROUP_SEASONAL.getValue() | 1),
        TEMPLATE_SPLIT01(TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() | 1),
        TEMPLATE_SPLIT02(TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() | 2),
        TEMPLATE_SPLIT03(TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() | 3),
        TEMPLATE_SPLIT04(TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() | 4),
        TEMPLATE_SPLIT05(TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() | 5),
        TEMPLATE_SPLIT06(TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() | 6),
        TEMPLATE_SPLIT07(TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() | 7),
        TEMPLATE_PAIR01(TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() | 1),
        TEMPLATE_PAIR02(TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() | 2),
        TEMPLATE_PAIR03(TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() | 3);

        private int value;

        TemplateType(int value) {
            this.value = value;
        }


        public int getValue() {
            return this.value;
        }
    }

    /**
     * The constructor takes start before count, the reverse of the field order, so arguments go in
     * as group, start, count.
     */
    public static class TemplateGroupInfo {
        public TemplateGroup group;
        public int count;
        public int start;

        public TemplateGroupInfo(TemplateGroup group1, int start1, int count1) {
            group = group1;
            start = start1;
            count = count1;
        }
    }

    /**
     * Most groups are a single high bit. TEXT, SQUAR and ONLY_PHOTO each add a bit in the
     * 0x0000F000 range to SIMPLE's 0x00400000, and COMMON_STANDARD and COMMON_SNS do the same to
     * COMMON, so these sub-groups carry their parent's high bit.
     */
    public enum TemplateGroup {
        TEMPLATE_GROUP_NONE(0x00000000),
        TEMPLATE_GROUP_STANDARD(0x00010000),
        TEMPLATE_GROUP_RTT(0x00020000),
        TEMPLATE_GROUP_LIMITED(0x00040000),
        TEMPLATE_GROUP_FACEBOOK(0x00080000),
        TEMPLATE_GROUP_INSTAGRAM(0x00100000),
        TEMPLATE_GROUP_WEIBO(0x00200000),
        TEMPLATE_GROUP_SIMPLE(0x00400000),
        TEMPLATE_GROUP_TEXT(0x00401000),
        TEMPLATE_GROUP_SQUAR(0x00402000),
        TEMPLATE_GROUP_ONLY_PHOTO(0x00404000),
        TEMPLATE_GROUP_OTHER(0x01000000),
        TEMPLATE_GROUP_SEASONAL(0x02000000),
        TEMPLATE_GROUP_COMMON(0x04000000),
        TEMPLATE_GROUP_COMMON_STANDARD(0x04001000),
        TEMPLATE_GROUP_COMMON_SNS(0x04002000),
        TEMPLATE_GROUP_SPLIT(0x08000000),
        TEMPLATE_GROUP_PAIR(0x10000000),

        /**
         * Sets all sixteen high bits, which makes the int negative. It covers every high-bit group
         * but none of the sub-group bits such as 0x1000.
         */
        TEMPLATE_GROUP_ALL(0xFFFF0000);



        private int value;

        TemplateGroup(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * TEMPLATE_EDIT_TITLE uses index 0 and so equals the bare text group value 0x00010000. Unlike
     * the other enums, no getter is declared, so value is readable only inside TemplateSettings.
     */
    public enum EditType {
        TEMPLATE_EDIT_TITLE(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue()),
        TEMPLATE_EDIT_BODY(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0001),
        TEMPLATE_EDIT_LIMITED_TITLE(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0002),
        TEMPLATE_EDIT_LIMITED_BODY(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0003),
        TEMPLATE_EDIT_FACEBOOK_BODY(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0004),
        TEMPLATE_EDIT_INSTAGRAM_BODY(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0005),
        TEMPLATE_EDIT_WEIBO_BODY(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0006),
        TEMPLATE_EDIT_SEASONAL_TITLE(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0007),
        TEMPLATE_EDIT_SEASONAL_BODY(EditGroup.TEMPLATE_EDITGROUP_TEXT.getValue() | 0x0008),
        TEMPLATE_EDIT_CALENDAR(EditGroup.TEMPLATE_EDITGROUP_CALENDAR.getValue() | 0x0001);

        private int value;
        EditType(int value) {
            this.value = value;
        }

    }

    public enum EditGroup {
        TEMPLATE_EDITGROUP_TEXT(0x00010000),
        TEMPLATE_EDITGROUP_CALENDAR(0x00020000);

        private int value;

        EditGroup(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum PhotoLayout {
        TEMPLATE_PHOTO_FULL,
        TEMPLATE_PHOTO_TOP,
        TEMPLATE_PHOTO_CENTER,
        TEMPLATE_PHOTO_BOTTOM
    }

    /**
     * One editable text area of a template: its EditType, text, bounding rectangle, index,
     * alignment, font style and flags.
     */
    public static class TemplateEditItem {
        public EditType editType;
        public String text;
        public Rect bounds;
        public int index;
        public int flags;
        public TextAlignment alignment;
        public FontStyle fontStyle;

        public TemplateEditItem(EditType editType, String text, int x, int y, int width, int height, int index, TextAlignment alignment, FontStyle fontStyle, int flags) {
            this.editType = editType;
            this.text = text;
            this.bounds = new Rect(x, y, x + width, y + height);
            // for Calendar
            if (editType.equals(EditType.TEMPLATE_EDIT_CALENDAR)) {
                // Calendar items get a padded box. h is a quarter of the height; the top moves up
                // by half of h, the bottom moves down by all of h, and the box widens by 2 on the
                // left and 4 on the right. Example: x=10, y=20, width=100, height=40 gives h=10
                // and Rect(8, 15, 114, 70).
                double h = height * 0.25F;
                bounds = new Rect(x - 2, y - (int) Math.floor(h * 0.5D), x + width + 4, y + height + (int) Math.floor(h));
            } else {
                this.bounds = new Rect(x, y, x + width, y + height);
            }
            this.index = index;
            this.alignment = alignment;
            this.flags = flags;
            this.fontStyle = fontStyle;
        }
    }

    public enum TextAlignment {
        TEXT_ALIMENT_LEFT,
        TEXT_ALIMENT_CENTER,
        TEXT_ALIMENT_RIGHT
    }

    public enum FontStyle {
        TEXT_FONTSTYLE_NORMAL,
        TEXT_FONTSTYLE_BORLD
    }

    /**
     * Bundles a template's type, texts, edit items, photo layout and label; the elements array is
     * stored as given, not copied.
     */
    public static class Template {
        public TemplateType type;
        public String title;
        public String body;
        public String description;
        public TemplateEditItem[] elements;
        public PhotoLayout photoLayout;
        public String label;

        public Template(TemplateType type, String title, String body, String description, TemplateEditItem[] elements, PhotoLayout photoLayout, String label) {
            // type.toString() runs before any field is set, so a null type throws
            // NullPointerException and no Template is built.
            InstaxUtil.logDebug(Template.class.getSimpleName(), type.toString());
            this.type = type;
            this.title = title;
            this.body = body;
            this.description = description;
            this.elements = elements;
            this.photoLayout = photoLayout;
            this.label = label;
        }


    }
}
