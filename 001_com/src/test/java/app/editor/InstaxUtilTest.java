/*
 * Tests the static rules in InstaxUtil against the Robolectric application context. One test
 * covers when a printer's firmware must be updated and how a version prints. One checks that every
 * split layout's cells add up to the full print area. One covers which screen ids count as
 * social-network screens, which filters count as SP-2 modes, and how downloaded photos are named.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import Component.TemplateSettings.TemplateType;
import firmware.PrinterStatus;

/** InstaxUtil's rules that printing, firmware update and split templates rest on. */
@RunWith(RobolectricTestRunner.class)
public class InstaxUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts the model name in message and the version number in paperCount, the two fields of
     * PrinterStatus this test feeds to needsForceUpdate.
     */
    private boolean forced(String model, int version) {
        PrinterStatus status = new PrinterStatus();
        status.message = model;
        status.paperCount = version;
        return InstaxUtil.needsForceUpdate(context, status);
    }

    @Test
    public void forcesAFirmwareUpdateOnlyBelowBothTableVersions() {
        // For SP-2, 0x00FF is forced and 0x0100 is not, so the threshold sits exactly at 0x0100.
        // SP-1 and an unlisted INSTAX model are not forced even at 0x0001, SP-3 is, and a null
        // status gives false.
        assertTrue(forced("SP-2", 0x00FF));
        assertFalse(forced("SP-2", 0x0100));
        assertFalse(forced("SP-1", 0x0001));
        assertFalse(forced("INSTAX-xxxx", 0x0001));
        assertTrue(forced("SP-3", 0x0001));
        assertFalse(InstaxUtil.needsForceUpdate(context, null));
        // The high byte 0x03 and the low byte 0x01 print as two-digit fields joined by a dot.
        assertEquals("03.01", InstaxUtil.formatFwVersion(0x0301));
    }

    @Test
    public void splitLayoutsTileThePrintArea() {
        // Every standard layout's cells must sum to 480 × 640 = 307200, and every square layout's
        // to 800 × 800 = 640000. A layout whose gaps or overlaps change that total fails, and the
        // entry's key names the failing layout.
        for (Map.Entry entry : (Iterable<Map.Entry>) InstaxUtil.splitLayoutsStandard.entrySet()) {
            assertEquals(entry.getKey().toString(), 480 * 640, area((ArrayList) entry.getValue()));
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) InstaxUtil.splitLayoutsSquare.entrySet()) {
            assertEquals(entry.getKey().toString(), 800 * 800, area((ArrayList) entry.getValue()));
        }
        assertEquals(7, InstaxUtil.splitLayoutsStandard.size());
        // The square table has no SPLIT07 entry, so a lookup for it gives null.
        assertNull(InstaxUtil.splitLayoutsSquare.get(TemplateType.TEMPLATE_SPLIT07));
    }

    /**
     * Reads each cell as int[4] in the order left, top, right, bottom. For example, {0, 0, 240,
     * 320} adds 240 × 320 = 76800.
     */
    private static int area(ArrayList cells) {
        int sum = 0;
        for (Object cell : cells) {
            int[] r = (int[]) cell;
            sum += (r[2] - r[0]) * (r[3] - r[1]);
        }
        return sum;
    }

    @Test
    public void snsScreensAndFileNames() {
        assertTrue(InstaxUtil.isSnsScreen(InstaxUtil.ScreenId.FLICKR.value));
        assertTrue(InstaxUtil.isSnsScreen(InstaxUtil.ScreenId.HASH_TAG_PRINT.value));
        assertFalse(InstaxUtil.isSnsScreen(InstaxUtil.ScreenId.GALLERY.value));
        assertTrue(InstaxUtil.isSp2FilterMode(app.model.FilterType.CHEKI));
        assertFalse(InstaxUtil.isSp2FilterMode(app.model.FilterType.SEPIA));
        // For the Facebook group, the name is the last path segment with the "?size=l" query
        // removed and "fb_" in front. The by-date group yields null.
        assertEquals("fb_photo.jpg", InstaxUtil.buildFileName(InstaxUtil.PhotoGroup.GROUP_FACEBOOK, null, "a/b/photo.jpg?size=l"));
        assertNull(InstaxUtil.buildFileName(InstaxUtil.PhotoGroup.GROUP_BYDATE, null, "a/b/photo.jpg"));
    }
}
