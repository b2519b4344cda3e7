package com.elsadex.instaxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.elsadex.instaxshare.mytemplate.defaulttemplatelist.DefaultTemplateGridActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.editor.InstaxUtil;
import app.ui.ResourceIdsE;
import app.ui.StringResources;

@RunWith(RobolectricTestRunner.class)
public class MyTemplatePreviewActivityTest {

    @Test
    public void withNoSavedTemplateTheDefaultListOpensAndTheTappedTemplateComesBack() throws Exception {
        MyTemplatePreviewActivity screen = Robolectric.buildActivity(MyTemplatePreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DefaultTemplateGridActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value, opened.requestCode);
        ArrayList<PrintTemplate> defaults =
                opened.intent.getParcelableArrayListExtra(screen.getString(StringResources.keyTemplateList));
        assertTrue(defaults.size() >= 2);

        DefaultTemplateGridActivity list =
                Robolectric.buildActivity(DefaultTemplateGridActivity.class, opened.intent).setup().get();
        GridView grid = list.findViewById(ResourceIdsE.gridView);
        // the grid's sections load in the background
        for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the first row of the grid is the section header: the second template sits one row down
        int position = grid.getNumColumns() + 1;
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, 0);

        Intent result = shadowOf(list).getResultIntent();
        assertEquals(defaults.get(1).getVersion(),
                result.getIntExtra(list.getString(StringResources.keySelectedTemplateId), -1));

        // back on the my template screen, the picked template is the one laid out
        shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(defaults.get(1).getVersion(), screen.currentTemplate.getVersion());
    }
}
