/*
 * Keeps the working and saved values of an editing session so callers can commit or roll them back
 * as a group. Most values come in sets: a working target, a saved copy, a backup and a loaded
 * baseline (targetA, savedA, backupA, currentA; the four FilterType fields; historyCurrent,
 * historyPrev, historyMin, historyMax; brightness, contrast and saturation with their adjusted and
 * default copies). loadFrom or reset set the baseline, the save and commit methods snapshot
 * working values, commitAll moves working values back to the baseline, and restoreAll brings back
 * the last snapshot. The editor mode is static and shared by every instance, and a static block
 * derives the rotation and scale layout positions.
 */
package app.editor;

import app.model.FilterType;
import com.elsadex.instaxshare.PrintTemplate;

public class EditState {
    private String baseText;
    private String previousText;
    private String currentText;
    private String savedText;
    private int savedA;
    private int savedB;
    private int currentA;
    private int currentB;
    private int backupA;
    private int backupB;
    private int targetA;
    private int targetB;
    private int historyPrev;
    private int historyCurrent;
    private int historyMax;
    private int historyMin;
    private int lastValue;
    /**
     * Static, so setMode on any instance changes the mode that every instance and getMode see.
     */
    public static EditorMode currentMode = EditorMode.PREVIEW_MODE;
    private FilterType primaryType;
    private FilterType secondaryType;
    private FilterType tertiaryType;
    private FilterType quaternaryType;
    private int brightness;
    private int contrast;
    private int saturation;
    private int defaultA;
    private int defaultB;
    private int defaultC;
    private int adjustedA;
    private int adjustedB;
    private int adjustedC;
    private float scale;
    private float rotation;
    /**
     * setMatrix, setOffsets and the getters pass the array reference itself, so later changes to a
     * caller's array show up here.
     */
    private float[] matrix;
    private float[] offsets;
    private float strength;
    private boolean enabled = false;
    private boolean applied = false;
    private boolean locked;
    private boolean pending;
    private boolean savedPending;
    public static int maxRotate = 360;
    public static int rotationLimit = 300;
    public static int defaultAngle = 180;
    public static int defaultOffset = 0;
    public static float defaultScale = 1.0f;
    public static float maxScaleRate = 4.0f;
    public static int zoomSteps = 5;
    public static int brightnessMax = 100;
    public static int contrastMax = 100;
    public static int saturationMax = 100;
    public static int defaultBrightness = 50;
    public static int defaultContrast = 50;
    public static int defaultSaturation = 50;
    public static int rotationStep = 15;
    public static int rotateZeroStart = 0;
    public static int rotateZeroEnd = 15;
    public static int rotate90Start;
    public static int rotate90End;
    public static int rotate180Start;
    public static int rotate180Progress;
    public static int rotate180End;
    public static int rotate270Start;
    public static int rotate270End;
    public static int rotate360Start;
    public static int rotate360Progress;
    public static int scaleStep;
    public static int scaleZeroStart;
    public static int scaleZeroEnd;
    public static int scale100Start;
    public static int scale100End;
    public static int scale200Start;
    public static int scale200End;
    public static int scale300Start;
    public static int scale300Progress;
    public boolean ready;

    /**
     * Starts target, saved, backup and baseline values equal, so hasValuesChanged and
     * hasTypeChanged are false; historyMin is Integer.MIN_VALUE, so hasHistoryChanged stays true
     * until commitHistory runs.
     */
    public EditState() {
        this.locked = false;
        this.matrix = new float[9];
        this.offsets = new float[2];
        this.strength = 0.0f;
        this.rotation = 0.0f;
        this.scale = 1.0f;
        this.currentA = defaultAngle;
        this.savedA = this.currentA;
        this.backupA = this.currentA;
        this.targetA = this.currentA;
        this.currentB = defaultOffset;
        this.savedB = 0;
        this.backupB = 0;
        this.targetB = 0;
        this.primaryType = FilterType.DEFAULT;
        this.secondaryType = FilterType.DEFAULT;
        this.tertiaryType = FilterType.DEFAULT;
        this.quaternaryType = FilterType.DEFAULT;
        this.historyMax = 200;
        this.historyMin = Integer.MIN_VALUE;
        this.historyPrev = 200;
        this.historyCurrent = 200;
        this.ready = false;
        this.savedPending = false;
        this.pending = false;
        this.brightness = defaultBrightness;
        this.contrast = defaultContrast;
        this.saturation = defaultSaturation;
        this.defaultA = defaultBrightness;
        this.defaultB = defaultContrast;
        this.defaultC = defaultSaturation;
        this.adjustedA = defaultBrightness;
        this.adjustedB = defaultContrast;
        this.adjustedC = defaultSaturation;
    }

    public void setMatrix(float[] mx) {
        this.matrix = mx;
    }

    public void setOffsets(float[] off) {
        this.offsets = off;
    }

    public float[] getMatrix() {
        return this.matrix;
    }

    public float[] getOffsets() {
        return this.offsets;
    }

    public void setScale(float s) {
        this.scale = s;
    }

    public void setStrength(float s) {
        this.strength = s;
    }

    public void setRotation(float angle) {
        this.rotation = angle;
    }

    public float getScale() {
        return this.scale;
    }

    public float getRotation() {
        return this.rotation;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setText(String text) {
        this.previousText = this.currentText;
        this.currentText = text;
    }

    public String getCurrentText() {
        return this.currentText;
    }

    public String getSavedText() {
        return this.savedText;
    }

    public void setBaseText(String text) {
        this.baseText = text;
    }

    /**
     * Measured against setBaseText: null current text counts as unmodified, and with no base any
     * non-null text counts as modified.
     */
    public boolean isTextModified() {
        if (this.currentText == null) {
            return false;
        }
        if (this.baseText != null) {
            return !this.currentText.equals(this.baseText);
        }
        return true;
    }

    /**
     * Measured against the text stored by commitText; before any commit savedText is null, so any
     * non-null text counts as changed.
     */
    public boolean hasTextChanged() {
        if (this.currentText == null) {
            return false;
        }
        return !this.currentText.equals(this.savedText);
    }

    /**
     * Sets the current text back to null if commitText was never called.
     */
    public void restoreText() {
        this.currentText = this.savedText;
    }

    public void commitText() {
        this.savedText = this.currentText;
    }

    public void applyEnabled() {
        this.applied = this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean isApplied() {
        return this.applied;
    }

    /**
     * pushHistoryMax moves the old historyCurrent into historyPrev before overwriting it.
     * Adjustments go to the static defaults, not to the values loadFrom put in defaultA, defaultB
     * and defaultC.
     */
    public void commitAll() {
        this.restoreCurrent();
        this.pushHistoryMax();
        this.resetType();
        this.resetAdjustments();
        this.setApplied(false);
        this.setPending(false);
    }

    /**
     * rotateTypes parks the working type in tertiaryType before taking secondaryType, so
     * restoreTertiaryType can undo it; applied is taken from enabled and pending from
     * savedPending.
     */
    public void restoreAll() {
        this.restoreSaved();
        this.resetHistoryToMin();
        this.rotateTypes();
        this.revertAdjustments();
        this.restoreText();
        this.applyEnabled();
        this.applyFlag();
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return this.pending;
    }

    /**
     * saveFlag stores pending and applyFlag restores it; restoreAll calls applyFlag, so pending
     * falls back to the last saveFlag value, or false if saveFlag never ran.
     */
    public void saveFlag() {
        this.savedPending = this.pending;
    }

    public void applyFlag() {
        this.pending = this.savedPending;
    }

    /**
     * Only commitValues updates savedA and savedB, so this reports changes to the targets since
     * the last commitValues.
     */
    public boolean hasValuesChanged() {
        if (this.savedA != this.targetA) {
            return true;
        }
        return this.savedB != this.targetB;
    }

    public void backupTargetA() {
        this.backupA = this.targetA;
    }

    public void backupTargetB() {
        this.backupB = this.targetB;
    }

    public void savePreviousHistory() {
        this.historyPrev = this.historyCurrent;
    }

    public void saveTertiaryType() {
        this.tertiaryType = this.quaternaryType;
    }

    public void commitValues() {
        this.savedA = this.targetA;
        this.savedB = this.targetB;
    }

    public void restoreSaved() {
        this.targetA = this.savedA;
        this.targetB = this.savedB;
    }

    public void restoreCurrent() {
        this.targetA = this.currentA;
        this.targetB = this.currentB;
    }

    public void restoreTargetB() {
        this.targetB = this.backupB;
    }

    public void commitHistory() {
        this.historyMin = this.historyCurrent;
    }

    public void restorePreviousHistory() {
        this.historyCurrent = this.historyPrev;
    }

    public void commitType() {
        this.secondaryType = this.quaternaryType;
    }

    public void restoreTertiaryType() {
        this.quaternaryType = this.tertiaryType;
    }

    public void resetType() {
        this.quaternaryType = this.primaryType;
    }

    public void setTargetA(int o) {
        this.targetA = o;
    }

    /**
     * Returns the working targetA, the value commitValues saves and restoreSaved or restoreCurrent
     * overwrite; getPendingValue does the same for targetB.
     */
    public int getCurrentValue() {
        return this.targetA;
    }

    public void setTargetB(int p) {
        this.targetB = p;
    }

    public int getPendingValue() {
        return this.targetB;
    }

    public void setHistoryCurrent(int x) {
        this.historyCurrent = x;
    }

    public int getHistoryCurrent() {
        return this.historyCurrent;
    }

    public int getHistoryPrev() {
        return this.historyPrev;
    }

    private void pushHistoryMax() {
        this.historyPrev = this.historyCurrent;
        this.historyCurrent = this.historyMax;
    }

    /**
     * Before commitHistory runs, historyMin is still Integer.MIN_VALUE, so this sets
     * historyCurrent to that value.
     */
    private void resetHistoryToMin() {
        this.historyPrev = this.historyCurrent;
        this.historyCurrent = this.historyMin;
    }

    public void setLastValue(int value) {
        this.lastValue = value;
    }

    public int getLastValue() {
        return this.lastValue;
    }

    public void rotateTypes() {
        this.tertiaryType = this.quaternaryType;
        this.quaternaryType = this.secondaryType;
    }

    public void revertAdjustments() {
        this.brightness = this.adjustedA;
        this.contrast = this.adjustedB;
        this.saturation = this.adjustedC;
    }

    public void saveAdjustments() {
        this.adjustedA = this.brightness;
        this.adjustedB = this.contrast;
        this.adjustedC = this.saturation;
    }

    /**
     * Compares against the saveAdjustments snapshot; loadFrom does not refresh that snapshot, so a
     * load can make this true.
     */
    public boolean hasAdjustmentsChanged() {
        if (this.adjustedA != this.brightness) {
            return true;
        }
        if (this.adjustedB != this.contrast) {
            return true;
        }
        return this.adjustedC != this.saturation;
    }

    public void resetAdjustments() {
        this.brightness = defaultBrightness;
        this.contrast = defaultContrast;
        this.saturation = defaultSaturation;
    }

    public boolean hasHistoryChanged() {
        return this.historyMin != this.historyCurrent;
    }

    public void setMode(EditorMode mode) {
        currentMode = mode;
    }

    public static EditorMode getMode() {
        return currentMode;
    }

    public FilterType getPrimaryType() {
        return this.primaryType;
    }

    public void setPrimaryType(FilterType type) {
        this.primaryType = type;
    }

    public FilterType getSecondaryType() {
        return this.secondaryType;
    }

    public FilterType getTertiaryType() {
        return this.tertiaryType;
    }

    public void setQuaternaryType(FilterType type) {
        this.quaternaryType = type;
    }

    /**
     * Each backup or save call runs before its source field is overwritten, so backupA, backupB,
     * tertiaryType and historyPrev keep pre-load values. Example: with targetA 180 and a bounds
     * count of 90, backupA ends at 180 while currentA and targetA become 90. getRows feeds both
     * the FilterType lookup and the raw historyMax; t and its bounds must be non-null.
     */
    public void loadFrom(PrintTemplate t) {
        this.setApplied(false);
        this.backupTargetA();
        this.currentA = t.getBounds().getCount();
        this.targetA = this.currentA;
        this.backupTargetB();
        this.currentB = (int)t.getBounds().getScale();
        this.targetB = this.currentB;
        this.saveTertiaryType();
        this.savePreviousHistory();
        this.primaryType = FilterType.fromValue(t.getBounds().getRows());
        this.quaternaryType = this.primaryType;
        this.historyMax = t.getBounds().getRows();
        this.historyCurrent = this.historyMax;
        this.defaultA = t.getBounds().getColumns();
        this.brightness = this.defaultA;
        this.defaultB = t.getBounds().getOffsetX();
        this.contrast = this.defaultB;
        this.defaultC = t.getBounds().getOffsetY();
        this.saturation = this.defaultC;
    }

    /**
     * Unlike loadFrom, the backup and save calls run after the new values are written, so backupA,
     * backupB, tertiaryType and historyPrev all equal the fresh defaults and no earlier value
     * survives.
     */
    public void reset() {
        this.currentA = defaultAngle;
        this.targetA = this.currentA;
        this.backupTargetA();
        this.currentB = defaultOffset;
        this.targetB = this.currentB;
        this.backupTargetB();
        this.primaryType = FilterType.DEFAULT;
        this.quaternaryType = FilterType.DEFAULT;
        this.historyMax = FilterType.DEFAULT.value;
        this.historyCurrent = this.historyMax;
        this.saveTertiaryType();
        this.savePreviousHistory();
        this.defaultA = defaultBrightness;
        this.brightness = this.defaultA;
        this.defaultB = defaultContrast;
        this.contrast = this.defaultB;
        this.defaultC = defaultSaturation;
        this.saturation = this.defaultC;
    }

    public int getBrightness() {
        return this.brightness;
    }

    public void setBrightness(int b) {
        this.brightness = b;
    }

    public int getContrast() {
        return this.contrast;
    }

    public void setContrast(int c) {
        this.contrast = c;
    }

    public int getSaturation() {
        return this.saturation;
    }

    public void setSaturation(int s) {
        this.saturation = s;
    }

    public FilterType getQuaternaryType() {
        return this.quaternaryType;
    }

    public void setReady(boolean on) {
        this.ready = on;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * True once the working type differs from the one stored by commitType or restored into
     * secondaryType.
     */
    public boolean hasTypeChanged() {
        return this.secondaryType != this.quaternaryType;
    }

    /**
     * Compares with the static defaults, not with the loaded defaultA..C or the adjusted snapshot.
     */
    public boolean isModified() {
        return this.brightness != defaultBrightness || this.contrast != defaultContrast || this.saturation != defaultSaturation;
    }

    public int getDefaultBrightness() {
        return defaultBrightness;
    }

    public int getDefaultContrast() {
        return defaultContrast;
    }

    public int getDefaultSaturation() {
        return defaultSaturation;
    }

    static {
        // Values: rotate90Start 105, rotate90End 135, rotate180Start 225, rotate180Progress 240, rotate180End
        // 255, rotate270Start 345, rotate270End 375, rotate360Start 465, rotate360Progress 480.
        int layout = (rotate90Start = 15 + 90) + 15 * 2;
        // Each band starts 90 past the previous end and spans two 15-unit steps; the progress
        // points sit one step in, e.g. 225 + 15 = 240. The literal 15 is used rather than
        // rotationStep, so changing that field does not move these positions.
        rotate90End = layout;
        int third = rotate180Start = layout + 90;
        rotate180Progress = layout + 105;
        int seventh = (rotate270Start = (rotate180End = third + 15 * 2) + 90) + 15 * 2;
        rotate270End = seventh;
        rotate360Start = seventh + 90;
        rotate360Progress = seventh + 105;
        scaleStep = 10;
        scaleZeroStart = 0;
        scaleZeroEnd = 10;
        // Values: scale100Start 110, scale100End 130, scale200Start 230, scale200End 250, scale300Start 350,
        // scale300Progress 360.
        int frame = (scale200Start = (scale100End = (scale100Start = 10 + 100) + 10 * 2) + 100) + 10 * 2;
        // Same pattern with 100-wide gaps and 10-unit steps, e.g. scale200Start = 130 + 100;
        // scaleStep is set here rather than at its declaration.
        scale200End = frame;
        scale300Start = frame + 100;
        scale300Progress = frame + 110;
    }

    public static enum ColorAdjustment {
        BRIGHTNESS,
        CONTRAST,
        SATURATION;

    }

    /**
     * PREVIEW_MODE is the starting value of the shared currentMode.
     */
    public static enum EditorMode {
        PREVIEW_MODE,
        EDIT_MODE,
        EDIT_ADJUST_MODE,
        EDIT_FILTER_MODE,
        EDIT_CUSTOM_FILTER_MODE,
        EDIT_TEMPLATE_MODE,
        RESUME_MODE;

    }
}
