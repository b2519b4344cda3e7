/*
 * Holds R.array ids under the names callers use. Each field copies the generated id, so renaming a
 * resource in XML means renaming it here too.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>arrayリソースID 定数群</b>
 */
public abstract class ArrayResources {

    public static final int fwVersionKeys = R.array.fwVersionKeys;
    public static final int INSTAX_TEMPLATE_SAVE_IMG_SIZE = R.array.my_template_image_size;
    public static final int INSTAX_TEMPLATE_SAVE_STRING_TAB0 = R.array.my_template_save_tab0;
    public static final int INSTAX_TEMPLATE_SAVE_STRING_TAB1 = R.array.my_template_film_levels;
    public static final int required_tags = R.array.required_tags;
}
