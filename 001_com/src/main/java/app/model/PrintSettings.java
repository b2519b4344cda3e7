package app.model;

import app.editor.EditState;

/**
 * 分割テンプレートの1コマ分の設定
 * <p>
 * label is the path of the cell's photo and comment its title; folderName is the photo's
 * last-modified text, the key of its print history. saturation holds the id of the cell's filter
 * button, and sharpness, contrast and brightness its brightness, contrast and saturation slider
 * values. matrix, offset, scale and angle are the photo's saved transform (null matrix and offset:
 * none saved).
 */
public class PrintSettings implements Cloneable {

    public String label;
    public String comment;
    public String folderName;
    public boolean hasBorder;
    public boolean hasTitle;
    public boolean hasDate;
    public boolean dirty;
    public boolean locked;
    public boolean flipped;
    public boolean mirrored;
    public FilterType filter;
    public int saturation;
    public int sharpness;
    public int contrast;
    public int brightness;
    public int offsetX;
    public int offsetY;
    public int rotation;
    public float[] matrix;
    public float[] offset;
    public float scale;
    public float angle;

    public PrintSettings() {
        resetAll();
    }

    /**
     * Filter back to DEFAULT (its button id) and the sliders to EditState's defaults.
     */
    public void resetTone() {
        filter = FilterType.DEFAULT;
        saturation = FilterType.DEFAULT.value;
        sharpness = EditState.defaultBrightness;
        contrast = EditState.defaultContrast;
        brightness = EditState.defaultSaturation;
    }

    public void resetRotation() {
        rotation = 0;
        flipped = false;
    }

    public void resetTransform() {
        matrix = null;
        offset = null;
        scale = 1.0f;
        angle = 0.0f;
        mirrored = false;
    }

    public void resetAll() {
        label = null;
        comment = null;
        folderName = null;
        hasBorder = false;
        hasTitle = false;
        hasDate = false;
        dirty = false;
        locked = false;
        offsetX = 0;
        offsetY = 0;
        resetTone();
        resetRotation();
        resetTransform();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
