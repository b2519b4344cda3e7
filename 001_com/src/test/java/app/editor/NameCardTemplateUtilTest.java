/*
 * Tests NameCardTemplateUtil's static store using the Robolectric application context. It reads
 * the shipped defaults, a map keyed by integer whose key 1 holds the first of two templates. It
 * then loads the colour table and queries it by index. Finally it saves a user template from views
 * bound to a default template plus an EditState, reads it back from the user map, checks the files
 * the save wrote, and deletes it again.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.FilterType;
import app.model.GeometryOverlayView;
import app.model.TextFrameView;
import com.elsadex.instaxshare.PrintTemplate;
import com.elsadex.instaxshare.ScalableView;

/** The "my template" store: shipped default templates, the colour table, and user templates saved, read back and deleted. */
@RunWith(RobolectricTestRunner.class)
public class NameCardTemplateUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheDefaultTemplatesAndColours() {
        Map templates = NameCardTemplateUtil.createDefaultTemplatesMap(context);
        assertEquals(2, templates.size());
        PrintTemplate first = (PrintTemplate) templates.get(1);
        PrintTemplate.Settings name = (PrintTemplate.Settings) first.getItems().get(0);
        assertEquals("Your Name", name.getTextStyle().getFontFamily());
        assertEquals(56f, name.getTextStyle().getLetterSpacing(), 0f);
        assertEquals(1, name.getGrid().getRows());
        // getCopies carries the template-type value here: shipped templates report
        // DEFAULT_TEMPLATE and saved ones report USER_TEMPLATE (see the read-back assert).
        assertEquals(PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue(), first.getCopies());
        assertEquals(1, first.getExtras().size());

        NameCardTemplateUtil.loadColorTable(context);
        // Index 3 gives "#E53935". Index 7 with alpha 128 gives ARGB (128, 30, 136, 229), which is
        // #1E88E5 with that alpha.
        assertEquals(10, NameCardTemplateUtil.getColorCount());
        assertEquals("#E53935", NameCardTemplateUtil.getColorHexString(3));
        assertEquals(Color.argb(128, 30, 136, 229), NameCardTemplateUtil.getColorArgbWithAlpha(7, 128));
    }

    @Test
    public void savesReadsAndDeletesAUserTemplate() throws Exception {
        PrintTemplate template = (PrintTemplate) NameCardTemplateUtil.createDefaultTemplatesMap(context).get(1);
        // The text view binds the template's first item and the band binds its first extra, both
        // at width 800 and 0f, with the text view passed to the band. The font family is then
        // changed on the view, not on the template item. That is how the later "Jane Doe" assert
        // shows the save reads text from the views.
        TextFrameView text = new TextFrameView(context);
        text.bind((PrintTemplate.Settings) template.getItems().get(0), 800, 0f);
        text.getEditText().getTextStyle().setFontFamily("Jane Doe");
        GeometryOverlayView band = new GeometryOverlayView(context);
        band.bind((PrintTemplate.Decoration) template.getExtras().get(0), 800, 0f, text);
        ScalableView photo = new ScalableView(context);
        // SEPIA is stored as the current history entry and brightness as 70. After the reload,
        // SEPIA comes back through getQuaternaryType.
        EditState edits = new EditState();
        edits.setHistoryCurrent(FilterType.SEPIA.getValue());
        edits.setBrightness(70);
        // A 40x40 bitmap is written to the cache as JPEG, so the save receives the path of a file
        // that really exists.
        File source = new File(context.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The returned id must be positive. It is the key the saved template is found under in the
        // user templates map.
        int id = NameCardTemplateUtil.saveUserTemplate(context, true, template, source.getPath(), bitmap,
                Arrays.asList(text), Arrays.asList(band), photo, edits);
        assertTrue(id > 0);
        Map saved = NameCardTemplateUtil.createUserTemplatesMap(context);
        PrintTemplate read = (PrintTemplate) saved.get(id);
        assertEquals(PrintTemplate.TemplateType.USER_TEMPLATE.getValue(), read.getCopies());
        assertEquals("Jane Doe", ((PrintTemplate.Settings) read.getItems().get(0)).getTextStyle().getFontFamily());
        assertEquals(7, ((PrintTemplate.Decoration) read.getExtras().get(0)).getLineSpacing());
        // getNote and getFooter hold paths of files the save wrote. Deleting the template removes
        // the note file, as checked below.
        assertTrue(new File(read.getNote()).exists());
        assertTrue(new File(read.getFooter()).exists());
        EditState loaded = new EditState();
        loaded.loadFrom(read);
        assertEquals(FilterType.SEPIA, loaded.getQuaternaryType());
        assertEquals(70, loaded.getBrightness());
        // A single save leaves a user template count of 1.
        assertEquals(1, NameCardTemplateUtil.getUserTemplateCount(context));

        NameCardTemplateUtil.deleteUserTemplate(context, id);
        assertFalse(new File(read.getNote()).exists());
        // After the delete, the user map is empty, as well as the note file being gone.
        assertEquals(0, NameCardTemplateUtil.createUserTemplatesMap(context).size());
    }
}
