/*
 * Tests how TemplateUtil builds the preview screen's catalogue. A cache folder is filled with
 * template folders, each holding a setting.xml, and loadTemplates turns them into TemplateInfo
 * entries. buildTemplates then merges those entries with the built-in templates for a given aspect
 * ratio and screen. The tests read back each position's type and category through getTemplateType
 * and getTemplateCategory without passing the list in. The index fields on the TemplateInfo
 * objects are asserted only after buildTemplates has run.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import Component.TemplateSettings.Template;
import Component.TemplateSettings.TemplateGroup;
import Component.TemplateSettings.TemplateType;
import com.elsadex.instaxshare.preview.PreviewActivity;

/** The template catalogue the preview screen lists: built-in templates and the external template folders. */
@RunWith(RobolectricTestRunner.class)
public class TemplateUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a setting.xml holding the given name and a count of 2. The folder's own name is what
     * the loader parses for group and order.
     */
    private static File templateFolder(File root, String name, String title) throws Exception {
        File dir = new File(root, name);
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "setting.xml"))) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><template><name>" + title + "</name><count>2</count></template>");
        }
        return dir;
    }

    @Test
    public void listsFolderTemplatesAroundTheBuiltInOnes() throws Exception {
        File root = new File(context.getCacheDir(), "templates");
        // Four folders and one plain file go in, and three entries are expected out. The "other"
        // folder's name has no leading number, and an entry with group 101 appears in third place.
        templateFolder(root, "2_1.b", "group two");
        templateFolder(root, "1.a", "group one");
        templateFolder(root, "other", "no group");
        templateFolder(root, "3_x.c", "dropped");
        new File(root, "not-a-folder.txt").createNewFile();

        // the preview screen loads the folders each time it opens: nothing is listed twice
        TemplateUtil.loadTemplates(root.getPath(), context.getResources());
        ArrayList folders = TemplateUtil.loadTemplates(root.getPath(), context.getResources());
        assertEquals(3, folders.size());
        TemplateUtil.TemplateInfo first = (TemplateUtil.TemplateInfo) folders.get(0);
        TemplateUtil.TemplateInfo second = (TemplateUtil.TemplateInfo) folders.get(1);
        TemplateUtil.TemplateInfo third = (TemplateUtil.TemplateInfo) folders.get(2);
        assertEquals("group one", first.name);
        assertEquals(2, first.count);
        // The thumbnail path points at list.png inside the folder, even though this test never
        // creates that file.
        assertEquals(new File(root, "1.a/list.png").getPath(), first.thumbnailPath);
        assertEquals(2, second.group);
        assertEquals(2, second.subGroup);
        assertEquals(101, third.group);

        // The arguments are FILM_3_4, false for the limited flag, the TOP screen and false for the
        // last flag.
        ArrayList list = TemplateUtil.buildTemplates(PreviewActivity.AspectRatio.FILM_3_4, false,
                InstaxUtil.ScreenId.TOP.value, false, context);
        // group 1 folders, the standard template, the other folders, then the built-in groups
        assertEquals(TemplateType.TEMPLATE_OTHER, TemplateUtil.getTemplateType(0));
        // Position 0 is the group-one folder and position 1 the standard template in the common
        // category. Folder indices 0, 2 and 3 show buildTemplates writes each folder's list
        // position back into its TemplateInfo. The built-in templates therefore start at position
        // 4.
        assertEquals(TemplateType.TEMPLATE_STANDARD, TemplateUtil.getTemplateType(1));
        assertEquals(TemplateGroup.TEMPLATE_GROUP_COMMON.getValue(), TemplateUtil.getTemplateCategory(1));
        assertEquals(0, first.index);
        assertEquals(2, second.index);
        assertEquals(3, third.index);
        assertEquals(TemplateType.TEMPLATE_TEXT01, TemplateUtil.getTemplateType(4));
        assertEquals(TemplateType.TEMPLATE_ONLY_PHOTO1, TemplateUtil.getTemplateType(11));
        // Counted from the end, PAIR03 is last, SPLIT01 is nine places before it and LIMITED is
        // ten places before it.
        int last = list.size() - 1;
        assertEquals(TemplateType.TEMPLATE_PAIR03, TemplateUtil.getTemplateType(last));
        assertEquals(TemplateType.TEMPLATE_SPLIT01, TemplateUtil.getTemplateType(last - 9));
        assertEquals(TemplateType.TEMPLATE_LIMITED, TemplateUtil.getTemplateType(last - 10));
        assertEquals(TemplateGroup.TEMPLATE_GROUP_SEASONAL.getValue(), TemplateUtil.getTemplateCategory(18));
        // Entries in the list are Template objects whose title is the resource name of the
        // template image.
        assertEquals("template_image_text01_normal", ((Template) list.get(4)).title);
    }

    @Test
    public void limitedRealtimeSnsAndReprintModes() {
        // With the limited flag set, only the LIMITED template remains.
        ArrayList list = TemplateUtil.buildTemplates(PreviewActivity.AspectRatio.FILM_3_4, true,
                InstaxUtil.ScreenId.TOP.value, false, context);
        assertEquals(1, list.size());
        assertEquals(TemplateType.TEMPLATE_LIMITED, TemplateUtil.getTemplateType(0));

        // The RTT screen gets its single RTT template.
        list = TemplateUtil.buildTemplates(PreviewActivity.AspectRatio.FILM_3_4, false,
                InstaxUtil.ScreenId.RTT.value, false, context);
        assertEquals(1, list.size());
        assertEquals(TemplateType.TEMPLATE_RTT, TemplateUtil.getTemplateType(0));

        // On the INSTAGRAM screen, the first position is the INSTAGRAM template; the length of the
        // list is not checked.
        TemplateUtil.buildTemplates(PreviewActivity.AspectRatio.FILM_3_4, false,
                InstaxUtil.ScreenId.INSTAGRAM.value, false, context);
        assertEquals(TemplateType.TEMPLATE_INSTAGRAM, TemplateUtil.getTemplateType(0));

        // The REPRINT screen lists nothing. Position 0 is then out of range, so the type lookup
        // gives null and the category lookup gives Integer.MIN_VALUE.
        list = TemplateUtil.buildTemplates(PreviewActivity.AspectRatio.FILM_3_4, false,
                InstaxUtil.ScreenId.REPRINT.value, false, context);
        assertEquals(0, list.size());
        assertNull(TemplateUtil.getTemplateType(0));
        assertEquals(Integer.MIN_VALUE, TemplateUtil.getTemplateCategory(0));
    }
}
