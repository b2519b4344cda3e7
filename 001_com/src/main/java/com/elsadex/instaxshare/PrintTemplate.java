/*
 * Holds a print template: a few text and count fields, two lists, a PointSet, and nested value
 * classes for layout, spacing, offsets, grids, text styles, settings and decorations, plus four
 * enums. Only version, title, caption, copies, note and footer cross a Parcel; writeToParcel and
 * the Parcel constructor must handle them in the same order. Every nested class except PointSet
 * has a copy constructor. Settings copies its five parts through their own copy constructors,
 * while the Grid and Decoration copies share their list with the source.
 */
package com.elsadex.instaxshare;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PrintTemplate implements Parcelable {

    // Parcelable attributes
    private int version = 1;
    private String title;
    private String caption;
    /**
     * Defaults to 0 until setCopies is called; no range check is applied here or on unparcelling.
     */
    private int copies = 0;
    private String note;
    private String footer;

    /**
     * Raw lists with no element type; callers decide what they hold. Neither list is written to
     * the Parcel, so a template rebuilt from one starts with empty lists again.
     */
    private List items = new ArrayList<>();
    private List extras = new ArrayList<>();

    /**
     * Not parcelled either; a rebuilt template gets a fresh, all-default PointSet from this
     * initializer.
     */
    private PointSet bounds = new PointSet();

    /**
     * Leaves the strings null and keeps the initializer defaults for version, copies, the lists
     * and bounds.
     */
    public PrintTemplate() {}

    // getter
    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, so changes made through it change this template.
     */
    public List getExtras() {
        return extras;
    }

    public List getItems() {
        return items;
    }

    public PointSet getBounds() {
        return bounds;
    }

    public String getFooter() {
        return footer;
    }

    public int getVersion() {
        return version;
    }

    public String getNote() {
        return note;
    }

    public int getCopies() {
        return copies;
    }

    public String getCaption() {
        return caption;
    }

    // setter
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the caller's reference as is; a null here replaces the default empty list.
     */
    public void setExtras(List extras) {
        this.extras = extras;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setBounds(PointSet bounds) {
        this.bounds = bounds;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    // ------------------- Parcelable implementations ------------------- //
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Writes the six scalar fields in a fixed order; items, extras and bounds are left out, so
     * they do not survive parcelling.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(version);
        out.writeString(title);
        out.writeString(caption);
        out.writeInt(copies);
        out.writeString(note);
        out.writeString(footer);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild templates from a
     * Parcel.
     */
    public static final Parcelable.Creator<PrintTemplate> CREATOR
            = new Parcelable.Creator<PrintTemplate>() {
        public PrintTemplate createFromParcel(Parcel in) {
            return new PrintTemplate(in);
        }

        public PrintTemplate[] newArray(int size) {
            return new PrintTemplate[size];
        }
    };

    /**
     * Reads back in the same order writeToParcel wrote (int, three strings, int, two strings);
     * changing one side without the other misaligns every later field. Field initializers have
     * already run, so the lists and bounds hold fresh defaults.
     */
    protected PrintTemplate(Parcel in) {
        version = in.readInt();
        title = in.readString();
        caption = in.readString();
        copies = in.readInt();
        note = in.readString();
        footer = in.readString();
    }

    // ------------------- Helper classes definition ------------------- //
    public static class Layout {
        /**
         * Plain mutable holder; fields are package-private, so code in this package can also set
         * them directly without the setters.
         */
        float width;
        float height;
        float depth;
        float aspect;

        int columnCount;
        int rowCount;

        public Layout() {
        }

        public float getAspect() {
            return aspect;
        }

        public float getWidth() {
            return width;
        }

        public int getRowCount() {
            return rowCount;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public float getHeight() {
            return height;
        }

        public float getDepth() {
            return depth;
        }

        public void setAspect(float aspect) {
            this.aspect = aspect;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public void setRowCount(int rowCount) {
            this.rowCount = rowCount;
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public void setDepth(float depth) {
            this.depth = depth;
        }

        /**
         * Copies all six values one by one; every field is a primitive, so the copy is fully
         * independent of other.
         */
        public Layout(Layout other) {
            width = other.getWidth();
            height = other.getHeight();
            depth = other.getDepth();
            aspect = other.getAspect();
            columnCount = other.getColumnCount();
            rowCount = other.getRowCount();
        }
    }

    /**
     * Mutable spacing values: two int spacings and a float leading.
     */
    public static class Spacing {
        int horizontalSpacing;
        int verticalSpacing;
        float leading;

        public Spacing() {
        }

        public int getVerticalSpacing() {
            return verticalSpacing;
        }

        public int getHorizontalSpacing() {
            return horizontalSpacing;
        }

        public float getLeading() {
            return leading;
        }

        public void setVerticalSpacing(int verticalSpacing) {
            this.verticalSpacing = verticalSpacing;
        }

        public void setHorizontalSpacing(int horizontalSpacing) {
            this.horizontalSpacing = horizontalSpacing;
        }

        public void setLeading(float leading) {
            this.leading = leading;
        }

        /**
         * All three fields are primitives, so the new instance shares nothing with other.
         */
        public Spacing(Spacing other) {
            horizontalSpacing = other.getHorizontalSpacing();
            verticalSpacing = other.getVerticalSpacing();
            leading = other.getLeading();
        }
    }

    /**
     * Holds left, top and right offsets only.
     */
    public static class Offset {
        int left;
        int top;
        int right;

        public Offset() {
        }

        public int getRight() {
            return right;
        }

        public int getTop() {
            return top;
        }

        public int getLeft() {
            return left;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        /**
         * Field-by-field copy of the three ints; other must be non-null.
         */
        public Offset(Offset other) {
            left = other.getLeft();
            top = other.getTop();
            right = other.getRight();
        }
    }

    /**
     * Row and column counts plus a raw cell list; cells stays null until setCells is called.
     */
    public static class Grid {
        int rows;
        int columns;

        List cells;

        public Grid() {
        }

        public int getRows() {
            return rows;
        }

        public int getColumns() {
            return columns;
        }

        public List getCells() {
            return cells;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        public void setColumns(int columns) {
            this.columns = columns;
        }

        public void setCells(List cells) {
            this.cells = cells;
        }

        /**
         * Copies the counts but assigns the same cells list reference, so adding or removing cells
         * through either Grid affects both.
         */
        public Grid(Grid other) {
            rows = other.getRows();
            columns = other.getColumns();
            cells = other.getCells();
        }
    }

    /**
     * Text appearance values; fontFamily starts null and the numeric fields start at zero.
     */
    public static class TextStyle {
        int fontWeight;
        int fontSize;
        float letterSpacing;
        int color;

        float lineHeight;

        String fontFamily;

        public TextStyle() {
        }

        public int getFontSize() {
            return fontSize;
        }

        public float getLineHeight() {
            return lineHeight;
        }

        public int getFontWeight() {
            return fontWeight;
        }

        public float getLetterSpacing() {
            return letterSpacing;
        }

        public int getColor() {
            return color;
        }

        public String getFontFamily() {
            return fontFamily;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public void setLineHeight(float lineHeight) {
            this.lineHeight = lineHeight;
        }

        public void setFontWeight(int fontWeight) {
            this.fontWeight = fontWeight;
        }

        public void setLetterSpacing(float letterSpacing) {
            this.letterSpacing = letterSpacing;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setFontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
        }

        /**
         * Copies all six fields; the font family string is shared, which is harmless because Java
         * strings cannot change.
         */
        public TextStyle(TextStyle other) {
            fontWeight = other.getFontWeight();
            fontSize = other.getFontSize();
            letterSpacing = other.getLetterSpacing();
            color = other.getColor();
            lineHeight = other.getLineHeight();
            fontFamily = other.getFontFamily();
        }
    }

    /**
     * Has no copy constructor; the arrays are kept by reference, so holders of the same PointSet
     * see each other's edits to the array contents.
     */
    public static class PointSet {

        float[] vertices;
        float[] normals;
        int count;
        int offsetX;
        int offsetY;
        int rows;
        int columns;
        float scale;

        public int getColumns() {
            return columns;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getRows() {
            return rows;
        }

        public float[] getNormals() {
            return normals;
        }

        /**
         * Returns the stored array, not a copy; writes into it change this PointSet, and it is
         * null until setVertices is called.
         */
        public float[] getVertices() {
            return vertices;
        }

        /**
         * count is stored separately from the arrays and is not checked against their lengths.
         */
        public int getCount() {
            return count;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public float getScale() {
            return scale;
        }

        public void setColumns(int columns) {
            this.columns = columns;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        public void setNormals(float[] normals) {
            this.normals = normals;
        }

        public void setVertices(float[] vertices) {
            this.vertices = vertices;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }
    }

    /**
     * Groups one of each nested setting type; all five start null after the no-arg constructor.
     */
    public static class Settings {
        TextStyle textStyle;
        Spacing sizing;
        Layout layout;
        Offset offset;
        Grid grid;

        public Settings() {}

        public Layout getLayout() {
            return layout;
        }

        public Grid getGrid() {
            return grid;
        }

        public Offset getOffset() {
            return offset;
        }

        public TextStyle getTextStyle() {
            return textStyle;
        }

        public Spacing getSizing() {
            return sizing;
        }

        public void setLayout(Layout layout) {
            this.layout = layout;
        }

        public void setGrid(Grid grid) {
            this.grid = grid;
        }

        public void setOffset(Offset offset) {
            this.offset = offset;
        }

        public void setTextStyle(TextStyle textStyle) {
            this.textStyle = textStyle;
        }

        public void setSizing(Spacing sizing) {
            this.sizing = sizing;
        }

        /**
         * Every getter result is passed to a copy constructor that reads its fields, so other and
         * all five of its parts must be non-null or a NullPointerException is thrown. The Grid
         * copy still shares its cells list with other.
         */
        public Settings(Settings other) {
            textStyle = new TextStyle(other.getTextStyle());
            sizing = new Spacing(other.getSizing());
            layout = new Layout(other.getLayout());
            offset = new Offset(other.getOffset());
            grid = new Grid(other.getGrid());
        }
    }

    /**
     * Drawing attributes for a decoration plus a raw points list; numeric fields default to zero
     * until set.
     */
    public static class Decoration {

        int padding;
        int lineSpacing;
        int gravity;
        float strokeWidth;
        int strokeColor;
        int fillColor;
        float opacity;
        float rotation;
        float scale;
        float radius;

        List points;

        public Decoration() {
        }

        public int getGravity() {
            return gravity;
        }

        public int getLineSpacing() {
            return lineSpacing;
        }

        public int getFillColor() {
            return fillColor;
        }

        public int getPadding() {
            return padding;
        }

        public float getRadius() {
            return radius;
        }

        public float getOpacity() {
            return opacity;
        }

        /**
         * Returns the raw stored list under a List<Double> type; nothing here checks that its
         * elements are Doubles.
         */
        public List<Double> getPoints() {
            return points;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public float getRotation() {
            return rotation;
        }

        public int getStrokeColor() {
            return strokeColor;
        }

        public float getScale() {
            return scale;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public void setLineSpacing(int lineSpacing) {
            this.lineSpacing = lineSpacing;
        }

        public void setFillColor(int fillColor) {
            this.fillColor = fillColor;
        }

        public void setPadding(int padding) {
            this.padding = padding;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public void setOpacity(float opacity) {
            this.opacity = opacity;
        }

        public void setPoints(List points) {
            this.points = points;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public void setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public Decoration(Decoration other) {
            padding = other.getPadding();
            lineSpacing = other.getLineSpacing();
            gravity = other.getGravity();
            strokeWidth = other.getStrokeWidth();
            strokeColor = other.getStrokeColor();
            fillColor = other.getFillColor();
            opacity = other.getOpacity();
            rotation = other.getRotation();
            scale = other.getScale();
            radius = other.getRadius();
            // The points list is assigned by reference, so the copy and the source share one list.
            points = other.getPoints();
        }
    }

    /** Options enumerate for the template type */
    public enum TemplateType {
        /**
         * Each constant carries a fixed int, 0 or 1, read through getValue.
         */
        DEFAULT_TEMPLATE(0),
        USER_TEMPLATE(1);

        private final int value;
        TemplateType(int value) {
            this.value = value;
        }
        /**
         * Returns the int given in the constant's declaration, independent of declaration order or
         * ordinal().
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Frame shape options; nothing else shown here reads them.
     */
    public enum FrameShape {
        CIRCLE,
        OPEN_PATH,
        CLOSE_PATH,
        AUTO_FRAME
    }

    /**
     * Vertical placement choices; its CENTER is a separate constant from HorizontalAlign.CENTER.
     */
    public enum VerticalAlign {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * Horizontal placement choices, parallel to VerticalAlign.
     */
    public enum HorizontalAlign {
        LEFT,
        CENTER,
        RIGHT
    }
}
