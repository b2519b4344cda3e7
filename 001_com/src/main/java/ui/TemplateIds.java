/*
 * Names the initial template layout and the photo slot view ids: photoTop, photoCenter,
 * variablePhoto, layoutPhoto and photoBottom1 to photoBottom13.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.id, R.layout) under the names the code uses.
 */
public final class TemplateIds {

    private TemplateIds() {
    }

    public static final int initialTemplate = R.layout.template_initial;
    public static final int layoutPhoto = R.id.layoutPhoto;
    /**
     * The photoBottom fields run in text order (1, then 10 to 13, then 2 to 9), not numeric order,
     * so check all thirteen when adding a slot or looking one up.
     */
    public static final int photoBottom1 = R.id.photoBottom1;
    public static final int photoBottom10 = R.id.photoBottom10;
    public static final int photoBottom11 = R.id.photoBottom11;
    public static final int photoBottom12 = R.id.photoBottom12;
    public static final int photoBottom13 = R.id.photoBottom13;
    public static final int photoBottom2 = R.id.photoBottom2;
    public static final int photoBottom3 = R.id.photoBottom3;
    public static final int photoBottom4 = R.id.photoBottom4;
    public static final int photoBottom5 = R.id.photoBottom5;
    public static final int photoBottom6 = R.id.photoBottom6;
    public static final int photoBottom7 = R.id.photoBottom7;
    public static final int photoBottom8 = R.id.photoBottom8;
    public static final int photoBottom9 = R.id.photoBottom9;
    public static final int photoCenter = R.id.photoCenter;
    public static final int photoTop = R.id.photoTop;
    public static final int variablePhoto = R.id.variablePhoto;
}
