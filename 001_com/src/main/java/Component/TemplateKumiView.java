/*
 * Shows the two films of a pair template, either side by side (PAIR01) or stacked (PAIR02,
 * PAIR03), and fills their ScalableViews with a photo on background tasks. In normal use both
 * films show one source; on the reprint screen each film loads its own file. AsyncTask subclasses
 * post bitmaps to a Handler whose callback installs them, runs the chosen filter and then replays
 * a stored snapshot of move, scale and rotation (message 103) before hiding progress and resuming
 * the PreviewActivity host, which the context must be. changeTemplate snapshots both films into
 * the shared arrays, turns or exchanges them in swapEditValues and rebuilds the layouts through
 * initFilmViews and createFilmLayout. The sizing constructor derives frame, print and kerare
 * sizes, from which createFilmLayout computes templateWidth and templateHeight for setupFilmView
 * and computeImageMatrix.
 */
package Component;

import app.model.FilterType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.preview.PreviewActivity;

import java.util.ArrayList;

import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import ui.ArrayRes;
import ui.ColorRes;
import ui.DrawableRes;
import ui.IntegerRes;
import app.ui.StringResources;

/**
 * Shows the two films of a pair template and keeps their edit state across template changes.
 */
public class TemplateKumiView extends RelativeLayout implements View.OnTouchListener {
    private final float zeroAngle = 0.0f;
    private final float angle270 = 270.0f;
    private final float angle90 = 90.0f;
    private final int baseFrameWidth = 152;
    private final int baseFrameHeight = 240;
    private final int basePrintWidth = 152;
    private final int landscapeFrameHeight = 180;
    private final int basePrintHeightSmall = 117;
    private final int basePrintHeight = 155;
    private final int baseWidth = 152;
    private final int baseHeight = 152;
    /**
     * Base values for the kerare margins: read from integer resources, or floor(25.0) = 25 when
     * PrinterSettings.isPrinterModelSp3 returns true; see the sizing constructor.
     */
    private int kumiBaseWidth;
    private int kumiBaseHeight;
    private int frameWidth;
    private int frameHeight;
    private int printWidth;
    private int printHeight;
    /**
     * Half the gap between frame width and print width; initFilmViews offsets the second film by
     * an eighth of it and takes a quarter of it off each film's width.
     */
    private int kumiMarginBase;
    /**
     * Pixels by which the image view reaches past the print area: applied as negative left and top
     * margins to the ScalableView, and added twice to templateWidth, templateHeight and the
     * reported film bounds.
     */
    private int kumiKerareX;
    private int kumiKerareY;
    /**
     * True while a BitmapCopyTask started by setImageWithIntelligenceFilter runs; its result then
     * arrives as message 101 instead of 100, and message 103 is held back until the flag is
     * cleared.
     */
    private boolean intelligenceFilterActive;
    private Handler handler;
    private ScalableView firstFilmView;
    private ScalableView secondFilmView;
    public RelativeLayout firstFilmLayout;
    public RelativeLayout secondFilmLayout;
    private final String tagName = "TemplateKumiView";
    private int viewWidth;
    private int viewHeight;
    private final float insetDp = 18.0f;
    /**
     * Message codes; handleMessage matches them by literal value (100, 101, 103, 104), so a
     * changed code must be changed in both places.
     */
    private final int msgBitmapLoaded = 100;
    private final int msgBitmapReloaded = 101;
    private final int msgTemplateCheck = 103;
    private final int msgRefresh = 104;
    /**
     * Tags that identify children inside a film layout; the lookups compare getTag().toString()
     * with these strings.
     */
    private final String outerFilmTag = "outerFilmView";
    private final String innerFilmTag = "innerFilmView";
    private final String printedMarkTag = "printedImageMark";
    private final String attentionMarkTag = "attentionImageMark";
    private final String progressViewTag = "progressView";
    private final String borderViewTag = "borderView";
    public final int kumiCount = 2;
    /**
     * Rotation for the PAIR01 bitmap copy: set to 90 or 270 by setSourceImage and back to 0 by
     * every loadBitmap call, including calls made by ImageLoadTask on a worker thread.
     */
    private int imageRotateDegree;
    private int selectedViewIndex;
    private int printedCnt;
    private String printedImagePath;
    private String printedThumbnailImagePath;
    private boolean printedMarkVisible = false;
    private int innerWidth;
    private int innerHeight;
    /**
     * Per-film totals captured by changeTemplate or setImageWithIntelligenceFilter and replayed by
     * applyStoredState; index 0 is the first film.
     */
    private float[] scaleValues;
    private float[] rotationValues;
    /**
     * Cover area that message 104 uses for reprint bitmaps: print size plus twice the kerare
     * margin, set in createFilmLayout before the ImageLoadTask starts.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Per film, whether messages 100 and 101 rebuild the view with setupFilmView (true) or only
     * restore its moved values; swapEditValues exchanges it along with the other per-film values.
     */
    private boolean[] initialState;
    /**
     * Set while a snapshot waits to be replayed; while it is true, changeTemplate takes no new
     * snapshot and message 100 hands off to message 103 instead of finishing directly.
     */
    boolean editsPending = false;
    /**
     * Mirrors the attention marks: setAttentionVisibility stores true when a mark is made VISIBLE
     * (0). isScaled reads this, while isAnyScaled asks the views.
     */
    boolean[] scaledFlags = new boolean[]{true, true};
    /**
     * Integer.MIN_VALUE means no film layout is pressed; any other value is the id of the view
     * that received ACTION_DOWN.
     */
    private int pressedPointerId;
    private Bitmap initialBitmap;
    /**
     * Bitmap from the last message 100; setTemplateKumiFilterMode puts it back on both films when
     * the mode leaves QUALITY_SP2.
     */
    private Bitmap originalBitmap;
    private LoadingImageProgressView firstProgressView;
    private LoadingImageProgressView secondProgressView;
    private ImageView firstAttentionMark;
    private ImageView secondAttentionMark;
    private FilterType filterMode;
    /**
     * Source matrix values per film, collected together with moveValues and cleared with them in
     * applyStoredState.
     */
    private ArrayList editValues;
    /**
     * Two float pairs, film 0 then film 1, each a total x and y movement; applyStoredState reads
     * entries 0 and 1.
     */
    private ArrayList moveValues;
    private String sourcePath;
    private String saveFileNameFormat;
    /**
     * changeTemplate sets at most one of swapPending, rotatePending and resetPending per snapshot,
     * and swapEditValues clears the one it handles.
     */
    private boolean swapPending;
    private boolean rotatePending;
    private boolean resetPending;
    private LayoutEditPanel layoutEditPanel = null;
    /**
     * True only when setSourceImage finds the stored bounds wider than tall and no EXIF rotation
     * of 90 or 270; it sets the direction of the 90-degree turns in swapEditValues and the print
     * rotation.
     */
    boolean portraitFlag;
    private TemplateSettings.TemplateType templateType;
    /**
     * Print area plus the kerare margin on both sides, in the film's displayed orientation;
     * createFilmLayout recomputes it for each film, and setupFilmView, computeImageMatrix and the
     * offset helpers read it.
     */
    private int templateWidth;
    private int templateHeight;
    private final int filmCount = 2;
    /**
     * Set by reset and cleared when message 100 finishes with no pending edits; changeTemplate to
     * the same template reads it to decide whether edits count as pending.
     */
    private boolean initialized = false;

    /**
     * Copies or rotates a bitmap off the UI thread and hands the result to the handler as message
     * 100, or as 101 while the intelligence filter is active.
     */
    private class BitmapCopyTask extends AsyncTask {
        public BitmapCopyTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            return prepareBitmap((Bitmap[]) params);
        }

        protected Bitmap prepareBitmap(Bitmap... bitmapArr) {
            try {
                Bitmap bitmap = bitmapArr[0];
                // Only PAIR01 turns the bitmap, by imageRotateDegree around its centre with
                // filtering; the other templates get a mutable ARGB_8888 copy.
                if (TemplateKumiView.this.templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate((float) TemplateKumiView.this.imageRotateDegree, (float) (bitmap.getWidth() / 2), (float) (bitmap.getHeight() / 2));
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                return bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bitmap) result);
        }

        protected void deliverResult(Bitmap bitmap) {
            // onPostExecute runs on the UI thread; the flag is read here, at delivery time, to
            // choose the message code.
            super.onPostExecute(bitmap);
            Message message = Message.obtain();
            if (TemplateKumiView.this.intelligenceFilterActive) {
                message.what = msgBitmapReloaded;
            } else {
                message.what = msgBitmapLoaded;
            }
            message.obj = bitmap;
            TemplateKumiView.this.handler.sendMessage(message);
        }
    }

    /**
     * Loads one reprint image for one film, turns it to suit the stacked templates, and posts it
     * as message 104 with the film index in arg1.
     */
    private class ImageLoadTask extends AsyncTask {
        private TemplateSettings.TemplateType templateType;
        private int viewIndex;
        private String filePath;

        public ImageLoadTask(TemplateSettings.TemplateType templateType, int viewIndex, String filePath) {
            this.templateType = templateType;
            this.viewIndex = viewIndex;
            this.filePath = filePath;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRotatedBitmap((Void[]) params);
        }

        protected Bitmap loadRotatedBitmap(Void... voidArr) {
            try {
                float f = 0.0f;
                // PAIR02 turns by 270 and PAIR03 by 90 degrees, the same angles the frame bitmaps
                // get in createFilmLayout; PAIR01 keeps the bitmap as loaded.
                if (this.templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
                    f = 270.0f;
                } else if (this.templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
                    f = 90.0f;
                }
                // loadBitmap also resets the shared imageRotateDegree to 0 from this worker
                // thread. If it returns null, getWidth throws and the catch turns that into a null
                // result.
                Bitmap loadBitmap = TemplateKumiView.this.loadBitmap(this.filePath);
                if (f != 0.0f) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(f, (float) (loadBitmap.getWidth() / 2), (float) (loadBitmap.getHeight() / 2));
                    return Bitmap.createBitmap(loadBitmap, 0, 0, loadBitmap.getWidth(), loadBitmap.getHeight(), matrix, false);
                }
                return loadBitmap;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Bitmap) result);
        }

        protected void deliverResult(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            Message message = Message.obtain();
            message.what = msgRefresh;
            message.arg1 = this.viewIndex;
            message.obj = bitmap;
            TemplateKumiView.this.handler.sendMessage(message);
        }
    }

    /**
     * The Handler is built in the constructor without a Looper argument, so this callback runs on
     * the looper of the thread that created the view, where touching the film views is allowed.
     */
    private class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            int index;
            switch (message.what) {
                case 100:
                    // Kept so setTemplateKumiFilterMode can undo the QUALITY_SP2 filter; both
                    // films receive this same bitmap instance.
                    TemplateKumiView.this.originalBitmap = (Bitmap) message.obj;
                    for (index = 0; index < TemplateKumiView.this.filmCount; index++) {
                        ScalableView imageView;
                        if (index == 0) {
                            imageView = TemplateKumiView.this.firstFilmView;
                        } else {
                            imageView = TemplateKumiView.this.secondFilmView;
                        }
                        imageView.setImageBitmap((Bitmap) message.obj);
                        // Films still in their initial state restore their moved values and are
                        // then laid out from scratch by setupFilmView; the others only get
                        // restoreMovedValues through resetView.
                        if (TemplateKumiView.this.initialState[index]) {
                            imageView.restoreMovedValues();
                            TemplateKumiView.this.setupFilmView(imageView);
                        } else {
                            TemplateKumiView.this.resetView(imageView);
                        }
                    }
                    // QUALITY_SP2 and CHEKI go through setImageWithIntelligenceFilter, which
                    // starts another BitmapCopyTask that returns as message 101; the activity
                    // applies any other filter to both views directly.
                    if (TemplateKumiView.this.filterMode != FilterType.DEFAULT) {
                        if (TemplateKumiView.this.filterMode == FilterType.QUALITY_SP2 || TemplateKumiView.this.filterMode == FilterType.CHEKI) {
                            TemplateKumiView.this.setImageWithIntelligenceFilter(((PreviewActivity) TemplateKumiView.this.getContext()).captureTemplateBitmap2());
                        } else {
                            ArrayList arrayList = new ArrayList();
                            arrayList.add(TemplateKumiView.this.firstFilmView);
                            arrayList.add(TemplateKumiView.this.secondFilmView);
                            ((PreviewActivity) TemplateKumiView.this.getContext()).applyFilters(TemplateKumiView.this.filterMode, arrayList, false);
                        }
                    }
                    // Three outcomes: pending edits with no filter copy running are replayed
                    // through message 103; pending edits with the copy still running wait for
                    // message 101, which posts 103 itself; with nothing pending the load ends
                    // here.
                    if (TemplateKumiView.this.editsPending && !TemplateKumiView.this.intelligenceFilterActive) {
                        Message msg = Message.obtain();
                        msg.what = msgTemplateCheck;
                        TemplateKumiView.this.handler.sendMessage(msg);
                    } else if (!TemplateKumiView.this.editsPending) {
                        // Clearing initialized makes a later changeTemplate to the same template
                        // count as having pending edits.
                        TemplateKumiView.this.initialized = false;
                        TemplateKumiView.this.hideProgress();
                        ((PreviewActivity) TemplateKumiView.this.getContext()).resumeEditMode();
                    }
                    break;
                // Result of the intelligence filter copy: installs the filtered bitmap on both
                // films, clears the flag and always posts message 103 to replay the snapshot.
                // originalBitmap stays the unfiltered bitmap.
                case 101:
                    for (index = 0; index < TemplateKumiView.this.filmCount; index++) {
                        ScalableView imageView;
                        if (index == 0) {
                            imageView = TemplateKumiView.this.firstFilmView;
                        } else {
                            imageView = TemplateKumiView.this.secondFilmView;
                        }
                        imageView.setImageBitmap((Bitmap) message.obj);
                        if (TemplateKumiView.this.initialState[index]) {
                            TemplateKumiView.this.setupFilmView(imageView);
                        } else {
                            TemplateKumiView.this.resetView(imageView);
                        }
                    }
                    TemplateKumiView.this.intelligenceFilterActive = false;
                    Message msg2 = Message.obtain();
                    msg2.what = msgTemplateCheck;
                    TemplateKumiView.this.handler.sendMessage(msg2);
                    break;
                // Skipped while the filter copy is still running, because message 101 posts 103
                // again when it finishes.
                case 103:
                    if (!TemplateKumiView.this.intelligenceFilterActive) {
                        TemplateKumiView.this.applyStoredState();
                        break;
                    }
                    break;
                // Reprint path: fits each film's own bitmap so it covers scaledWidth by
                // scaledHeight and centres it. Film 1 arrives last, so that message ends the
                // loading phase.
                case 104:
                    int viewIndex = message.arg1;
                    Bitmap loadedBitmap = (Bitmap) message.obj;
                    ScalableView targetView;
                    if (viewIndex == 0) {
                        targetView = TemplateKumiView.this.firstFilmView;
                    } else {
                        targetView = TemplateKumiView.this.secondFilmView;
                    }
                    targetView.setImageBitmap(loadedBitmap);
                    float scale;
                    float xOffset;
                    float yOffset;
                    switch (TemplateKumiView.this.templateType) {
                        case TEMPLATE_PAIR02:
                        case TEMPLATE_PAIR03:
                            // The larger ratio is taken so the bitmap covers the area: for 278x368
                            // and a 640x480 bitmap, max(278/640, 368/480) = max(0.434, 0.767) =
                            // 0.767, giving 490.7x368.
                            scale = Math.max(((float) TemplateKumiView.this.scaledWidth) / ((float) loadedBitmap.getWidth()), ((float) TemplateKumiView.this.scaledHeight) / ((float) loadedBitmap.getHeight()));
                            break;
                        default:
                            scale = Math.max(((float) TemplateKumiView.this.scaledWidth) / ((float) loadedBitmap.getWidth()), ((float) TemplateKumiView.this.scaledHeight) / ((float) loadedBitmap.getHeight()));
                            break;
                    }
                    if (viewIndex == 0) {
                        // xOffset is half the width difference and is never negative: in the
                        // example, (490.7 - 278) / 2 = 106.3.
                        if (((float) loadedBitmap.getWidth()) * scale < ((float) TemplateKumiView.this.scaledWidth)) {
                            xOffset = (((float) TemplateKumiView.this.scaledWidth) - (((float) loadedBitmap.getWidth()) * scale)) / 2.0f;
                        } else {
                            xOffset = ((((float) loadedBitmap.getWidth()) * scale) - ((float) TemplateKumiView.this.scaledWidth)) / 2.0f;
                        }
                        if (((float) loadedBitmap.getHeight()) * scale < ((float) TemplateKumiView.this.scaledHeight)) {
                            yOffset = ((((float) loadedBitmap.getHeight()) * scale) - ((float) TemplateKumiView.this.scaledHeight)) / 2.0f;
                        } else {
                            yOffset = (((float) TemplateKumiView.this.scaledHeight) - (((float) loadedBitmap.getHeight()) * scale)) / 2.0f;
                        }
                    } else {
                        if (((float) loadedBitmap.getWidth()) * scale < ((float) TemplateKumiView.this.scaledWidth)) {
                            xOffset = (((float) TemplateKumiView.this.scaledWidth) - (((float) loadedBitmap.getWidth()) * scale)) / 2.0f;
                        } else {
                            xOffset = ((((float) loadedBitmap.getWidth()) * scale) - ((float) TemplateKumiView.this.scaledWidth)) / 2.0f;
                        }
                        if (((float) loadedBitmap.getHeight()) * scale < ((float) TemplateKumiView.this.scaledHeight)) {
                            yOffset = ((((float) loadedBitmap.getHeight()) * scale) - ((float) TemplateKumiView.this.scaledHeight)) / 2.0f;
                        } else {
                            yOffset = (((float) TemplateKumiView.this.scaledHeight) - (((float) loadedBitmap.getHeight()) * scale)) / 2.0f;
                        }
                    }
                    targetView.setImageScale(xOffset, yOffset, scale, ((float) loadedBitmap.getWidth()) * scale, ((float) loadedBitmap.getHeight()) * scale);
                    PointF center = new PointF();
                    center.x = ((float) TemplateKumiView.this.scaledWidth) / 2.0f;
                    center.y = ((float) TemplateKumiView.this.scaledHeight) / 2.0f;
                    targetView.setImageCenterPoint(center);
                    // Progress ends only with film 1; AsyncTask.execute runs tasks one at a time
                    // in start order, and createFilmLayout starts film 0's task first.
                    if (viewIndex == 1) {
                        TemplateKumiView.this.hideProgress();
                        ((PreviewActivity) TemplateKumiView.this.getContext()).resumeEditMode();
                        break;
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler also call its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    }

    /**
     * Leaves all sizes at zero, which the sizing constructor below fills in; initFilmViews must
     * run before any method that reads the film views or layouts.
     */
    public TemplateKumiView(Context context) {
        super(context);
        this.imageRotateDegree = 0;
        this.printedCnt = 0;
        this.pressedPointerId = Integer.MIN_VALUE;
        this.firstFilmLayout = null;
        this.secondFilmLayout = null;
        this.firstFilmView = null;
        this.secondFilmView = null;
        // A Handler without a Looper argument binds to the calling thread's looper, so the view
        // must be created on a thread that has one.
        this.handler = new Handler(new MessageCallback());
        reset();
    }

    /**
     * Clears all edit state and marks the view as initialized; film views that already exist are
     * kept, but their matrices are reset. templateType, the sizes and the printed count are left
     * alone.
     */
    public void reset() {
        this.selectedViewIndex = 0;
        this.saveFileNameFormat = null;
        this.editValues = new ArrayList();
        this.moveValues = new ArrayList();
        this.scaleValues = new float[]{1.0f, 1.0f};
        this.rotationValues = new float[]{0.0f, 0.0f};
        this.swapPending = false;
        this.rotatePending = false;
        this.resetPending = false;
        this.initialState = new boolean[]{true, true};
        this.filterMode = FilterType.DEFAULT;
        // The copied source bitmap is recycled here, so a bitmap obtained earlier from
        // getInitialBmp must not be used after reset.
        if (this.initialBitmap != null && !this.initialBitmap.isRecycled()) {
            this.initialBitmap.recycle();
            this.initialBitmap = null;
        }
        this.printedImagePath = null;
        this.printedThumbnailImagePath = null;
        if (this.firstFilmView != null) {
            this.firstFilmView.initMatrix();
        }
        if (this.secondFilmView != null) {
            this.secondFilmView.initMatrix();
        }
        this.initialized = true;
    }

    /**
     * PAIR01 films sit side by side, so they are offset by half the template width to the left and
     * right, using integer division: templateWidth 278 gives -139 and 139. The stacked templates
     * have no x offset.
     */
    private float templateOffsetX(TemplateSettings.TemplateType templateType, int viewIndex) {
        switch (templateType) {
            case TEMPLATE_PAIR02:
            case TEMPLATE_PAIR03:
                return 0.0f;
            default:
                if (viewIndex == 0) {
                    return (float) (-templateWidth / 2);
                }
                return (float) (templateWidth / 2);
        }
    }

    /**
     * Stacked films are offset by half the template height, up for film 0 and down for film 1;
     * PAIR01 has no y offset.
     */
    private float templateOffsetY(TemplateSettings.TemplateType templateType, int viewIndex) {
        switch (templateType) {
            case TEMPLATE_PAIR02:
            case TEMPLATE_PAIR03:
                if (viewIndex == 0) {
                    return (float) (-templateHeight / 2);
                }
                return (float) (templateHeight / 2);
            default:
                return 0.0f;
        }
    }

    /**
     * Replays the snapshot on each film as move, scale and rotation, in that order, and then ends
     * the loading phase. It needs two entries in moveValues; otherwise the exception is logged and
     * the view still leaves the pending state.
     */
    private void applyStoredState() {
        try {
            this.firstFilmView.moveImage(((float[]) this.moveValues.get(0))[0], ((float[]) this.moveValues.get(0))[1]);
            this.firstFilmView.scaleImage(this.scaleValues[0], true);
            this.firstFilmView.rotateImage(this.rotationValues[0]);
            this.secondFilmView.moveImage(((float[]) this.moveValues.get(1))[0], ((float[]) this.moveValues.get(1))[1]);
            this.secondFilmView.scaleImage(this.scaleValues[1], true);
            this.secondFilmView.rotateImage(this.rotationValues[1]);
        } catch (Exception ex) {
            InstaxUtil.logMessage(this.tagName, "templateType : " + this.templateType.toString(), ex, true);
        }
        // Runs even after a failure, so the activity is never left waiting in the loading state.
        this.editsPending = false;
        this.editValues.clear();
        this.moveValues.clear();
        hideProgress();
        ((PreviewActivity) getContext()).resumeEditMode();
    }

    /**
     * Sizing constructor: derives frame, print and kerare sizes from half the view width and the
     * full height, and records the inner image size used for each ScalableView.
     */
    public TemplateKumiView(Context context, String imagePath, int width, int height, int imageWidth, int imageHeight) {
        this(context);
        this.sourcePath = imagePath;
        this.kumiBaseWidth = !PrinterSettings.isPrinterModelSp3(context) ? getResources().getInteger(IntegerRes.kumiBaseWidth) : (int) Math.floor(25.0);
        this.kumiBaseHeight = !PrinterSettings.isPrinterModelSp3(context) ? getResources().getInteger(IntegerRes.kumiBaseHeight) : (int) Math.floor(25.0);
        this.viewWidth = width;
        this.viewHeight = height;
        this.innerWidth = imageWidth;
        this.innerHeight = imageHeight;
        // Example with width 608 and height 480: base = min(304/152, 480/240) = 2.0, so the frame
        // is 304x480; then base = 304 * 0.85 / 117 = 2.2085, the print is 258x342 and
        // kumiMarginBase = (304 - 258) / 2 = 23.
        float base = Math.min(((float) Math.floor(width / 2.0)) / 152.0f, ((float) this.viewHeight) / 240.0f);
        this.frameWidth = (int) Math.floor((double) (152.0f * base));
        this.frameHeight = (int) Math.floor((double) (240.0f * base));
        base = (this.frameWidth * 0.85f) / 117.0f;
        this.printWidth = (int) Math.floor((double) (117.0f * base));
        this.printHeight = (int) Math.floor((double) (155.0f * base));
        this.kumiMarginBase = (this.frameWidth - this.printWidth) / 2;
        // Kerare is the base value scaled by print size over 480 or 640: with a base of 20 and
        // printWidth 258, kumiKerareX = floor(20 * 258 / 480) = 10. kumiKerareX is scaled from
        // kumiBaseHeight and kumiKerareY from kumiBaseWidth.
        this.kumiKerareX = (int) Math.floor((double) (((float) this.kumiBaseHeight) * (((float) this.printWidth) / 480.0f)));
        this.kumiKerareY = (int) Math.floor((double) (((float) this.kumiBaseWidth) * (((float) this.printHeight) / 640.0f)));
        // This branch replaces every size, starting from the print base above: with base 2.2085
        // the frame is floor(152 * 2.2085) = 335 by floor(180 * 2.2085) = 397, then base = 335 *
        // 0.75 / 152 = 1.653, the print is a square of 251, and kerare is floor(25 * 251 / 800) =
        // 7.
        if (PrinterSettings.isPrinterModelSp3(context)) {
            this.frameWidth = (int) Math.floor((double) (152.0f * base));
            this.frameHeight = (int) Math.floor((double) (180.0f * base));
            base = (this.frameWidth * 0.75f) / 152.0f;
            this.printWidth = (int) Math.floor((double) (152.0f * base));
            this.printHeight = (int) Math.floor((double) (base * 152.0f));
            this.kumiMarginBase = (this.frameWidth - this.printWidth) / 2;
            this.kumiKerareX = (int) Math.floor((double) (((float) this.kumiBaseHeight) * (((float) this.printWidth) / 800.0f)));
            this.kumiKerareY = (int) Math.floor((double) (((float) this.kumiBaseWidth) * (((float) this.printHeight) / 800.0f)));
        }
    }

    /**
     * Reads the flag that mirrors film index's attention mark, not the view's own scaled state;
     * index must be 0 or 1.
     */
    public boolean isScaled(int index) {
        return this.scaledFlags[index];
    }

    /**
     * Asks the film views themselves, so both must already exist.
     */
    public boolean isAnyScaled() {
        if (this.firstFilmView.isScaled()) {
            return true;
        }
        if (this.secondFilmView.isScaled()) {
            return true;
        }
        return false;
    }

    /**
     * Decodes a file at up to twice the size from the printImageSize resource array (entry 1 as
     * height, entry 2 as width) and passes it through resizeBitmap. Exceptions and errors such as
     * out-of-memory are logged and give null.
     */
    public Bitmap loadBitmap(String imagePath) {
        int[] imageSize = getResources().getIntArray(ArrayRes.printImageSize);
        int maxHeight = imageSize[1];
        int maxWidth = imageSize[2];
        Bitmap loadedBitmap = null;
        try {
            if (InstaxUtil.isModernDevice()) {
                loadedBitmap = InstaxUtil.decodeFile(imagePath);
            } else {
                loadedBitmap = InstaxUtil.loadSampledBitmap(imagePath, (int) Math.floor((double) (((float) maxWidth) * 2.0f)), (int) Math.floor((double) (((float) maxHeight) * 2.0f)), true);
            }
            if (loadedBitmap != null) {
                int targetHeight = maxHeight * 2;
                int targetWidth = maxWidth * 2;
                // Only bitmaps larger than the target in both directions are shrunk to it
                if (targetHeight >= loadedBitmap.getHeight() || targetWidth >= loadedBitmap.getWidth()) {
                    // Otherwise the bitmap keeps its own size: with a doubled target of 1600x1200,
                    // a 4000x3000 photo becomes 1600x1200, but a 1000x3000 one stays as it is
                    // because its width is within the target.
                    targetWidth = loadedBitmap.getWidth();
                    targetHeight = loadedBitmap.getHeight();
                }
                loadedBitmap = InstaxUtil.resizeBitmap(targetWidth, targetHeight, 0, loadedBitmap);
            }
        } catch (Exception ex) {
            InstaxUtil.logMessage(this.tagName, "Bitmap作成処理で例外が発生", ex, true);
        } catch (Error e) {
            InstaxUtil.logMessage(this.tagName, "Bitmap作成処理で例外が発生", e, true);
        }
        // Resets the shared rotation on every call, even a failed one; BitmapCopyTask reads it for
        // PAIR01.
        this.imageRotateDegree = 0;
        return loadedBitmap;
    }

    /**
     * Keeps a mutable copy of the source and picks a turn from the file's pixel bounds and EXIF
     * rotation: taller-or-square files, and wider files tagged 90 or 270, get 90 degrees; other
     * wider files get 270 and portraitFlag true.
     */
    public void setSourceImage(Bitmap sourceBitmap, int overrideRotation, String imagePath) {
        if (sourceBitmap != null) {
            this.initialBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        this.sourcePath = imagePath;
        int orientation = InstaxUtil.getExifRotation(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight describe the stored pixels before
        // any EXIF rotation.
        options.inJustDecodeBounds = true;
        InstaxUtil.decodeFileSafe(imagePath, options);
        if (options.outHeight >= options.outWidth) {
            this.imageRotateDegree = 90;
            this.portraitFlag = false;
        } else if (orientation == 90 || orientation == 270) {
            this.imageRotateDegree = 90;
            this.portraitFlag = false;
        } else {
            this.imageRotateDegree = 270;
            this.portraitFlag = true;
        }
    }

    /**
     * Builds both film layouts for templateType and adds them to this view. Film 0 is built before
     * film 1 so that the copy task started for index 1 finds both views.
     */
    public void initFilmViews(TemplateSettings.TemplateType templateType, int viewWidth, int viewHeight) {
        this.templateType = templateType;
        int[] margins0;
        int[] margins1;
        int bgColor;
        switch (templateType) {
            // Stacked templates put the second film below the first, its top margin being half the
            // width plus an eighth of kumiMarginBase; PAIR01 moves it right by the same amount.
            // With width 608 and margin base 23, 23/8 = 2, so the second film starts at 306.
            case TEMPLATE_PAIR02:
                margins0 = new int[]{0, kumiMarginBase / 8, 0, 0};
                margins1 = new int[]{0, ((int) Math.floor(viewWidth / 2.0)) + (kumiMarginBase / 8), 0, 0};
                bgColor = getResources().getColor(ColorRes.templateBackground);
                break;
            case TEMPLATE_PAIR03:
                margins0 = new int[]{0, kumiMarginBase / 8, 0, 0};
                margins1 = new int[]{0, ((int) Math.floor(viewWidth / 2.0)) + (kumiMarginBase / 8), 0, 0};
                bgColor = getResources().getColor(ColorRes.templateBackground);
                break;
            default:
                margins0 = new int[]{kumiMarginBase / 8, 0, 0, 0};
                margins1 = new int[]{((int) Math.floor(viewWidth / 2.0)) + (kumiMarginBase / 8), 0, 0, 0};
                bgColor = getResources().getColor(ColorRes.templateBackground);
                break;
        }
        double halfWidth = viewWidth / 2.0;
        // Each film gets half the width minus a quarter of kumiMarginBase, 304 - 23/4 = 299 in the
        // example; createFilmLayout swaps the two sides for stacked templates.
        this.firstFilmLayout = createFilmLayout(((int) Math.floor(halfWidth)) - (kumiMarginBase / 4), viewHeight, margins0, bgColor, 0, templateType);
        addView(this.firstFilmLayout);
        // The tag is the film index that onTouch parses to select the film.
        this.firstFilmLayout.setTag(Integer.valueOf(0));
        this.firstFilmLayout.setClipChildren(true);
        this.firstFilmLayout.setClickable(true);
        this.firstFilmLayout.setOnTouchListener(this);
        this.secondFilmLayout = createFilmLayout(((int) Math.floor(halfWidth)) - (kumiMarginBase / 4), viewHeight, margins1, bgColor, 1, templateType);
        addView(this.secondFilmLayout);
        this.secondFilmLayout.setTag(Integer.valueOf(1));
        this.secondFilmLayout.setClipChildren(true);
        this.secondFilmLayout.setClickable(true);
        this.secondFilmLayout.setOnTouchListener(this);
        // Preview mode hides both borders (4 is INVISIBLE); otherwise the first film is selected
        // with a visible border, which also passes its rotation and zoom to the activity.
        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
            setBorderVisibility(4);
        } else {
            selectView(0, 0);
        }
        // Progress stays until the handler finishes loading, when message 100, 103 or film 1's 104
        // hides it.
        showProgress();
    }

    /**
     * Builds one film layout holding, in this order, the outer frame, a LinearLayout print area
     * with the ScalableView, the inner frame, the progress view, the printed mark, the attention
     * mark and the selection border. Lookups elsewhere rely on the print area being the first
     * LinearLayout child and on the tag strings.
     */
    private RelativeLayout createFilmLayout(int filmWidth, int filmHeight, int[] margins, int bgColor, int index, TemplateSettings.TemplateType templateType) {
        int actualLayoutWidth;
        int actualLayoutHeight;
        int actualFrameWidth;
        int actualFrameHeight;
        int actualPrintWidth;
        int actualPrintHeight;
        LayoutParams layoutParam;
        // Every template except PAIR01 shows the film turned by 90 degrees, so the sizes swap
        if (templateType != TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
            actualPrintWidth = this.printHeight;
            actualPrintHeight = this.printWidth;
            actualFrameWidth = this.frameHeight;
            actualFrameHeight = this.frameWidth;
            actualLayoutWidth = filmHeight;
            actualLayoutHeight = filmWidth;
        } else {
            actualPrintWidth = this.printWidth;
            actualPrintHeight = this.printHeight;
            actualFrameWidth = this.frameWidth;
            actualFrameHeight = this.frameHeight;
            actualLayoutWidth = filmWidth;
            actualLayoutHeight = filmHeight;
        }
        // The longer print side gets the matching kerare: with kerare 10x13 and a 258x342 print,
        // PAIR01 gives 278x368, while a turned 342x258 print gives 368x278. Both films write these
        // shared fields, so the second film's values are the ones that remain.
        this.templateWidth = (actualPrintWidth < actualPrintHeight ? this.kumiKerareX : this.kumiKerareY) * 2 + actualPrintWidth;
        this.templateHeight = (actualPrintWidth < actualPrintHeight ? this.kumiKerareY : this.kumiKerareX) * 2 + actualPrintHeight;
        int marginOffset;
        // The print area's leading margin is the frame's gap in the layout plus kumiMarginBase,
        // taken along the film's long axis.
        if (templateType != TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
            marginOffset = ((actualLayoutWidth - actualFrameWidth) / 2) + this.kumiMarginBase;
        } else {
            marginOffset = ((actualLayoutHeight - actualFrameHeight) / 2) + this.kumiMarginBase;
        }
        RelativeLayout filmLayout = new RelativeLayout(getContext());
        filmLayout.setBackgroundColor(bgColor);
        filmLayout.setTag(Integer.valueOf(index));
        LayoutParams filmLayoutParams = new LayoutParams(actualLayoutWidth, actualLayoutHeight);
        filmLayoutParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
        filmLayout.setLayoutParams(filmLayoutParams);
        ImageView outerFrame = new ImageView(getContext());
        outerFrame.setTag(this.outerFilmTag);
        outerFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        // Frame bitmaps are used as drawn for PAIR01; stacked templates turn them by 270 (PAIR02)
        // or 90 (PAIR03) around their centres.
        Bitmap outerBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.outerFilmFrame);
        float rotation = 0.0f;
        if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
            rotation = 270.0f;
        } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
            rotation = 90.0f;
        }
        if (templateType != TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(rotation, ((float) outerBitmap.getWidth()) / 2.0f, ((float) outerBitmap.getHeight()) / 2.0f);
            outerBitmap = Bitmap.createBitmap(outerBitmap, 0, 0, outerBitmap.getWidth(), outerBitmap.getHeight(), rotationMatrix, true);
        }
        outerFrame.setImageBitmap(outerBitmap);
        LayoutParams outerFrameParams = new LayoutParams(actualFrameWidth, actualFrameHeight);
        // 13 is CENTER_IN_PARENT, so the outer frame is centred in the film layout.
        outerFrameParams.addRule(13);
        filmLayout.addView(outerFrame, outerFrameParams);
        LinearLayout printedImageLayout = new LinearLayout(getContext());
        printedImageLayout.setTag(Integer.valueOf(index));
        LayoutParams printLayoutParams = new LayoutParams(actualPrintWidth, actualPrintHeight);
        // PAIR02 pins the print area to the left (9) and centres it vertically (15), PAIR03 pins
        // it to the right (11), and PAIR01 pins it to the top (10) and centres it horizontally
        // (14); each is moved in by marginOffset from that edge.
        if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
            printLayoutParams.addRule(9);
            printLayoutParams.addRule(15);
            printLayoutParams.setMargins(marginOffset, 0, 0, 0);
        } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
            printLayoutParams.addRule(11);
            printLayoutParams.addRule(15);
            printLayoutParams.setMargins(0, 0, marginOffset, 0);
        } else {
            printLayoutParams.addRule(10);
            printLayoutParams.addRule(14);
            printLayoutParams.setMargins(0, marginOffset, 0, 0);
        }
        filmLayout.addView(printedImageLayout, printLayoutParams);
        ScalableView imageView = new ScalableView(getContext());
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setClickable(true);
        imageView.initMatrix();
        if (this.layoutEditPanel != null) {
            imageView.setEditPanel(this.layoutEditPanel);
        }
        imageView.setTag(Integer.valueOf(index));
        // The image view is innerWidth by innerHeight and is pulled up and left by the kerare
        // margins, so it starts kerare pixels before the print area's corner.
        ViewGroup.MarginLayoutParams imageParams = new LinearLayout.LayoutParams(this.innerWidth, this.innerHeight);
        imageParams.setMargins(this.kumiKerareX * -1, this.kumiKerareY * -1, 0, 0);
        if (index == 0) {
            this.firstFilmView = imageView;
        } else {
            this.secondFilmView = imageView;
        }
        // Except on the reprint screen, both films show the same source; only the index-1 pass
        // starts the copy task, because the handler fills both films at once and both must exist
        // by then.
        if (((PreviewActivity) getContext()).getRotation() != InstaxUtil.ScreenId.REPRINT.value) {
            imageView.setFilePath(this.sourcePath);
            if (InstaxUtil.isModernDevice()) {
                imageView.setOriginalBmp(this.initialBitmap);
            }
            if (index == 1) {
                new BitmapCopyTask().execute(new Bitmap[]{this.initialBitmap});
            }
        } else {
            // Reprint: each film loads its own file, the second found by replacing every "No1" in
            // the path with "No2".
            String reprintBitmap = this.sourcePath;
            if (index == 1) {
                reprintBitmap = reprintBitmap.replace("No1", "No2");
            }
            imageView.setFilePath(reprintBitmap);
            // Sets the cover area read by message 104; both films write the same values because
            // they share the orientation.
            this.scaledWidth = this.kumiKerareX * 2 + actualPrintWidth;
            this.scaledHeight = this.kumiKerareY * 2 + actualPrintHeight;
            new ImageLoadTask(templateType, index, reprintBitmap).execute(new Void[0]);
        }
        printedImageLayout.addView(imageView, imageParams);
        ImageView innerFrame = new ImageView(getContext());
        innerFrame.setTag(this.innerFilmTag);
        innerFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The inner frame is turned like the outer frame and is sized and placed exactly like the
        // print area.
        Bitmap innerBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.innerFilmFrame);
        if (templateType != TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
            rotation = 0.0f;
            if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
                rotation = 270.0f;
            } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
                rotation = 90.0f;
            }
            Matrix innerMatrix = new Matrix();
            innerMatrix.postRotate(rotation, ((float) innerBitmap.getWidth()) / 2.0f, ((float) innerBitmap.getHeight()) / 2.0f);
            innerBitmap = Bitmap.createBitmap(innerBitmap, 0, 0, innerBitmap.getWidth(), innerBitmap.getHeight(), innerMatrix, true);
        }
        innerFrame.setImageBitmap(innerBitmap);
        LayoutParams innerFrameParams = new LayoutParams(actualPrintWidth, actualPrintHeight);
        if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
            innerFrameParams.addRule(9);
            innerFrameParams.addRule(15);
            innerFrameParams.setMargins(marginOffset, 0, 0, 0);
        } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
            innerFrameParams.addRule(11);
            innerFrameParams.addRule(15);
            innerFrameParams.setMargins(0, 0, marginOffset, 0);
        } else {
            innerFrameParams.addRule(10);
            innerFrameParams.addRule(14);
            innerFrameParams.setMargins(0, marginOffset, 0, 0);
        }
        filmLayout.addView(innerFrame, innerFrameParams);
        // Four density-independent pixels, rounded up: at density 2.625 this is ceil(10.5) = 11.
        int markMargin = (int) Math.ceil((double) (getResources().getDisplayMetrics().density * 4.0f));
        LoadingImageProgressView progressView = new LoadingImageProgressView(getContext());
        // Progress starts INVISIBLE and is shown by showProgress; it reuses innerFrameParams, so
        // it covers the print area exactly.
        progressView.setVisibility(4);
        if (index == 0) {
            this.firstProgressView = progressView;
        } else {
            this.secondProgressView = progressView;
        }
        progressView.setTag(this.progressViewTag);
        filmLayout.addView(progressView, innerFrameParams);
        ImageView printedMark = new ImageView(getContext());
        printedMark.setTag(this.printedMarkTag);
        printedMark.setImageDrawable(getResources().getDrawable(DrawableRes.printedMark));
        // Printed mark: wrap-content (-2) in the top-right corner, moved inside the frame's corner
        // by adding the frame's gap on whichever axis has one.
        layoutParam = new LayoutParams(-2, -2);
        layoutParam.addRule(10);
        layoutParam.addRule(11);
        int topMargin;
        int sideMargin;
        // A frame narrower than it is tall leaves its gap above and below, so the gap goes into
        // the top margin; otherwise it goes into the side margin.
        if (actualFrameWidth < actualFrameHeight) {
            topMargin = ((actualLayoutHeight - actualFrameHeight) / 2) + markMargin;
            sideMargin = markMargin;
        } else {
            topMargin = markMargin;
            sideMargin = ((actualLayoutWidth - actualFrameWidth) / 2) + markMargin;
        }
        layoutParam.setMargins(0, topMargin, sideMargin, 0);
        filmLayout.addView(printedMark, layoutParam);
        // Follows the remembered state, so a rebuilt film keeps the mark set by
        // setPrintedMarkVisibility.
        if (this.printedMarkVisible) {
            printedMark.setVisibility(0);
        } else {
            printedMark.setVisibility(4);
        }
        ImageView overlayMark = new ImageView(getContext());
        overlayMark.setTag(this.attentionMarkTag);
        overlayMark.setImageDrawable(getResources().getDrawable(DrawableRes.attentionMark));
        // Attention mark: an 18 dp square in the top-left corner, using the same corner margins.
        layoutParam = new LayoutParams((int) Math.floor((double) (getResources().getDisplayMetrics().density * 18.0f)), (int) Math.floor((double) (getResources().getDisplayMetrics().density * 18.0f)));
        layoutParam.addRule(10);
        layoutParam.addRule(9);
        if (actualFrameWidth < actualFrameHeight) {
            sideMargin = markMargin;
            topMargin = markMargin + ((actualLayoutHeight - actualFrameHeight) / 2);
        } else {
            sideMargin = ((actualLayoutWidth - actualFrameWidth) / 2) + markMargin;
            topMargin = markMargin;
        }
        layoutParam.setMargins(sideMargin, topMargin, 0, 0);
        filmLayout.addView(overlayMark, layoutParam);
        if (index == 0) {
            this.firstAttentionMark = overlayMark;
        } else {
            this.secondAttentionMark = overlayMark;
        }
        // Starts hidden, which also sets scaledFlags[index] to false for this film.
        setAttentionVisibility(index, 4);
        // Added last so the selection border draws over every other child; selectView or
        // setBorderVisibility sets its visibility later.
        View borderView = new ImageView(getContext());
        borderView.setTag(this.borderViewTag);
        borderView.setBackgroundDrawable(getResources().getDrawable(DrawableRes.selectedBorder));
        LayoutParams borderParams = new LayoutParams(actualFrameWidth, actualFrameHeight);
        borderParams.addRule(13);
        filmLayout.addView(borderView, borderParams);
        return filmLayout;
    }

    /**
     * Installs a saved snapshot and replays it at once: refreshFilms rebuilds both films from
     * their current bitmaps, then applyStoredState applies the values and ends the loading phase.
     * The lists are kept rather than copied, so the caller's lists are emptied by that method's
     * clear.
     */
    public void restoreEditValues(ArrayList editValues, ArrayList moveValues, float[] scaleValues, float[] rotationValues) {
        this.editValues = editValues;
        this.moveValues = moveValues;
        this.scaleValues = scaleValues;
        this.rotationValues = rotationValues;
        this.editsPending = true;
        refreshFilms();
        applyStoredState();
    }

    /**
     * Checks visibility first so a running animation is not restarted; 0 is VISIBLE. Both progress
     * views must already exist.
     */
    public void showProgress() {
        if (this.firstProgressView.getVisibility() != 0) {
            this.firstProgressView.startAnimation();
            this.firstProgressView.setVisibility(0);
        }
        if (this.secondProgressView.getVisibility() != 0) {
            this.secondProgressView.startAnimation();
            this.secondProgressView.setVisibility(0);
        }
    }

    public void hideProgress() {
        if (this.firstProgressView.getVisibility() == 0) {
            this.firstProgressView.stopAnimation();
            this.firstProgressView.setVisibility(4);
        }
        if (this.secondProgressView.getVisibility() == 0) {
            this.secondProgressView.stopAnimation();
            this.secondProgressView.setVisibility(4);
        }
    }

    /**
     * Window coordinates of the selected film's attention mark, written over the initial {0, 0}.
     */
    public int[] getAttentionMarkLocation() {
        int[] location = new int[2];
        location[0] = 0;
        location[1] = 0;
        if (this.selectedViewIndex == 0) {
            this.firstAttentionMark.getLocationInWindow(location);
        } else {
            this.secondAttentionMark.getLocationInWindow(location);
        }
        return location;
    }

    /**
     * One entry per film, first film then second.
     */
    public ArrayList<float[]> getEditValues() {
        ArrayList<float[]> arrayList = new ArrayList();
        arrayList.add(this.firstFilmView.getSrcMatrixValues());
        arrayList.add(this.secondFilmView.getSrcMatrixValues());
        return arrayList;
    }

    /**
     * Finds the print area as the first LinearLayout child and returns its first child, the
     * ScalableView; returns null if the layout has no LinearLayout child.
     */
    public ScalableView getFirstFilmImageView() {
        for (int i = 0; i < this.firstFilmLayout.getChildCount(); i++) {
            if (this.firstFilmLayout.getChildAt(i) instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) this.firstFilmLayout.getChildAt(i);
                return (ScalableView) layout.getChildAt(0);
            }
        }
        return null;
    }

    public int getImageRotateDegree() {
        return this.imageRotateDegree;
    }

    public Bitmap getInitialBmp() {
        return this.initialBitmap;
    }

    public boolean[] getInitialState() {
        return this.initialState;
    }

    public boolean[] getIsScaled() {
        return new boolean[]{this.firstFilmView.isScaled(), this.secondFilmView.isScaled()};
    }

    public int[] getKumiKerareMargin() {
        return new int[]{this.kumiKerareX, this.kumiKerareY};
    }

    /**
     * Turn for the printed image: 0 for PAIR01; for PAIR02, 270 with portraitFlag and 90 without;
     * for PAIR03 the reverse, 90 or 270.
     */
    public int getPrintImageRotateDegree() {
        if (this.templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
            if (this.portraitFlag) {
                return 270;
            }
            return 90;
        } else if (this.templateType != TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
            return 0;
        } else {
            if (this.portraitFlag) {
                return 90;
            }
            return 270;
        }
    }

    public int getPrintedCnt() {
        return this.printedCnt;
    }

    public String getPrintedImagePath() {
        return this.printedImagePath;
    }

    /**
     * Returns View visibility codes: 0 (VISIBLE) or 4 (INVISIBLE).
     */
    public int getPrintedMarkVisibility() {
        if (this.printedMarkVisible) {
            return 0;
        }
        return 4;
    }

    public String getPrintedThumbnailImagePath() {
        return this.printedThumbnailImagePath;
    }

    public ScalableView getSecondFilmImageView() {
        for (int i = 0; i < this.secondFilmLayout.getChildCount(); i++) {
            if (this.secondFilmLayout.getChildAt(i) instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) this.secondFilmLayout.getChildAt(i);
                return (ScalableView) layout.getChildAt(0);
            }
        }
        return null;
    }

    public int getSelectedViewIndex() {
        return this.selectedViewIndex;
    }

    /**
     * Window location of the selected film's print area; it stays {0, 0} if no LinearLayout child
     * is found.
     */
    public int[] getTargetFilmBoundsLocation() {
        int[] location = new int[]{0, 0};
        RelativeLayout layout = this.firstFilmLayout;
        if (this.selectedViewIndex == 1) {
            layout = this.secondFilmLayout;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof LinearLayout) {
                View filmInnerLayout = layout.getChildAt(i);
                if (filmInnerLayout instanceof LinearLayout) {
                    filmInnerLayout.getLocationInWindow(location);
                    return location;
                }
            }
        }
        return location;
    }

    /**
     * Print area size plus the kerare margin on each side, matching the image view's reach: a
     * 258x342 area with kerare 10x13 gives 278x368. Before layout the area measures 0, leaving
     * only twice the kerare.
     */
    public int[] getTargetFilmBoundsSize() {
        int[] size = new int[]{0, 0};
        RelativeLayout layout = this.firstFilmLayout;
        if (this.selectedViewIndex == 1) {
            layout = this.secondFilmLayout;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof LinearLayout) {
                View filmInnerLayout = layout.getChildAt(i);
                if (filmInnerLayout instanceof LinearLayout) {
                    size[0] = filmInnerLayout.getWidth() + (this.kumiKerareX * 2);
                    size[1] = filmInnerLayout.getHeight() + (this.kumiKerareY * 2);
                }
            }
        }
        return size;
    }

    public ScalableView getTargetFilmImageView() {
        if (this.selectedViewIndex == 0) {
            return this.firstFilmView;
        }
        return this.secondFilmView;
    }

    /**
     * Moves the print area's location back by the kerare margins, which is where the image view's
     * top-left corner lies given its negative margins.
     */
    public int[] getTargetFilmViewLocation() {
        int[] location = getTargetFilmBoundsLocation();
        location[0] = location[0] - this.kumiKerareX;
        location[1] = location[1] - this.kumiKerareY;
        return location;
    }

    public FilterType getTemplateKumiFilterMode() {
        return this.filterMode;
    }

    /**
     * Copies each film's first two movement values into new two-element arrays, first film then
     * second.
     */
    public ArrayList<float[]> getTotalMovement() {
        ArrayList<float[]> arrayList = new ArrayList();
        float[] moveValues1 = new float[]{this.firstFilmView.getTotalMoveMent()[0], this.firstFilmView.getTotalMoveMent()[1]};
        float[] moveValues2 = new float[]{this.secondFilmView.getTotalMoveMent()[0], this.secondFilmView.getTotalMoveMent()[1]};
        arrayList.add(moveValues1);
        arrayList.add(moveValues2);
        return arrayList;
    }

    public float[] getTotalRotation() {
        return new float[]{this.firstFilmView.getTotalRotation(), this.secondFilmView.getTotalRotation()};
    }

    public float[] getTotalScale() {
        return new float[]{this.firstFilmView.getTotalScale(), this.secondFilmView.getTotalScale()};
    }

    /**
     * Reports a press from ACTION_DOWN on a film layout until the following up or cancel, instead
     * of this view's own pressed state.
     */
    @Override
    public boolean isPressed() {
        return this.pressedPointerId != Integer.MIN_VALUE;
    }

    /**
     * Only restores the view's moved values; unlike setupFilmView, it does not rebuild the matrix.
     */
    public void resetView(ScalableView filmView) {
        filmView.restoreMovedValues();
    }

    /**
     * While the activity reports that editing is not allowed, this view takes every touch, so the
     * film layouts and their ScalableViews receive none.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !((PreviewActivity) getContext()).isEditable();
    }

    @Override
    protected void onLayout(boolean isChanged, int x1, int y1, int x2, int y2) {
        super.onLayout(isChanged, x1, y1, x2, y2);
    }

    /**
     * Touch listener for both film layouts: on up (1) or cancel (3) it selects the film named by
     * the layout's tag, with its border visible, and clears the press; on down (0) it records a
     * press if none is recorded. Returning false lets the layout still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == 1 || event.getAction() == 3) {
            selectView(Integer.parseInt(((RelativeLayout) v).getTag().toString()), 0);
            v.performClick();
            this.pressedPointerId = Integer.MIN_VALUE;
        } else if (event.getAction() == 0 && this.pressedPointerId == Integer.MIN_VALUE) {
            this.pressedPointerId = v.getId();
        }
        return false;
    }

    /**
     * Rebuilds both films from the bitmaps they currently show; each must hold a BitmapDrawable.
     */
    public void refreshFilms() {
        setupFilmView(getFirstFilmImageView());
        setupFilmView(getSecondFilmImageView());
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Lays the current bitmap out to cover its half of the doubled template and fixes the point
     * around which it is placed. The view's tag must be its film index, and its drawable must be a
     * BitmapDrawable.
     */
    public void setupFilmView(ScalableView view) {
        int viewIndex = Integer.parseInt(view.getTag().toString());
        float[] scaleValues = computeImageMatrix(((BitmapDrawable) view.getDrawable()).getBitmap(), viewIndex);
        view.initMatrix();
        view.setImageCenterPoint(new PointF(0.0f, 0.0f));
        // computeImageMatrix returns {scale, translateX, translateY, scaledWidth, scaledHeight},
        // which sets the argument order here.
        view.setImageScale(scaleValues[1], scaleValues[2], scaleValues[0], scaleValues[3], scaleValues[4]);
        // The initial resolution depends on the printer model and orientation: 800x800 when the
        // model check is true, 480x640 for PAIR01 and 640x480 for the turned templates.
        if (PrinterSettings.isPrinterModelSp3(getContext())) {
            view.updateInitResolution(800, 800);
        } else {
            if (this.templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
                view.updateInitResolution(480, 640);
            } else {
                view.updateInitResolution(640, 480);
            }
        }
        PointF centerPoint = new PointF();
        float offsetX = templateOffsetX(this.templateType, viewIndex);
        float offsetY = templateOffsetY(this.templateType, viewIndex);
        // The center point lies on the edge where the two films meet
        switch (this.templateType) {
            case TEMPLATE_PAIR02:
            case TEMPLATE_PAIR03:
                // Stacked: film 0 uses the middle of its bottom edge and film 1 the middle of its
                // top edge.
                if (viewIndex == 0) {
                    centerPoint.x = (float) (this.templateWidth / 2);
                    centerPoint.y = (float) this.templateHeight;
                    break;
                }
                centerPoint.x = (float) (this.templateWidth / 2);
                centerPoint.y = 0.0f;
                break;
            default:
                // Example for PAIR01 with a 278x368 template: film 0 uses (278, 184), on its right
                // edge, and film 1 uses (0, 184), on its left edge.
                if (viewIndex == 0) {
                    centerPoint.x = (float) this.templateWidth;
                    centerPoint.y = (float) (this.templateHeight / 2);
                    break;
                }
                centerPoint.x = 0.0f;
                centerPoint.y = (float) (this.templateHeight / 2);
                break;
        }
        view.setImageCenterPoint(centerPoint);
        // saveInitialValues is called once scale and centre point are in place, and before the
        // template offsets and view size are given.
        view.saveInitialValues();
        view.setTemplateOffsetX(offsetX);
        view.setTemplateOffsetY(offsetY);
        view.setBackgroundColor(getResources().getColor(ColorRes.templateBackground));
        view.setViewSize(this.templateWidth, this.templateHeight, new int[]{0, 0});
    }

    /**
     * Sets the border visibility of both films without changing which film is selected; in each
     * layout it stops at the first ImageView tagged as a border.
     */
    public void setBorderVisibility(int visibility) {
        for (int filmLayoutIndex = 0; filmLayoutIndex < 2; filmLayoutIndex++) {
            RelativeLayout filmLayout;
            if (filmLayoutIndex == 0) {
                filmLayout = this.firstFilmLayout;
            } else {
                filmLayout = this.secondFilmLayout;
            }
            for (int i = 0; i < filmLayout.getChildCount(); i++) {
                View filmInnerLayout = filmLayout.getChildAt(i);
                if ((filmInnerLayout instanceof ImageView) && filmInnerLayout.getTag().toString().equals(this.borderViewTag)) {
                    filmInnerLayout.setVisibility(visibility);
                    break;
                }
            }
        }
    }

    /**
     * Any index other than 0 means the second film. The flag becomes true only for VISIBLE (0);
     * INVISIBLE and GONE both store false.
     */
    public void setAttentionVisibility(int index, int visibility) {
        if (index == 0) {
            this.firstAttentionMark.setVisibility(visibility);
            this.scaledFlags[index] = visibility == 0;
            return;
        }
        this.secondAttentionMark.setVisibility(visibility);
        this.scaledFlags[index] = visibility == 0;
    }

    /**
     * Starts a re-copy of a filtered bitmap, first snapshotting both films, but only if no
     * snapshot is pending, so an earlier one from changeTemplate is kept.
     */
    public void setImageWithIntelligenceFilter(Bitmap bitmap) {
        if (!this.editsPending) {
            this.editValues.add(getFirstFilmImageView().getSrcMatrixValues());
            this.editValues.add(getSecondFilmImageView().getSrcMatrixValues());
            this.moveValues.add(getFirstFilmImageView().getTotalMoveMent());
            this.moveValues.add(getSecondFilmImageView().getTotalMoveMent());
            this.scaleValues[0] = getFirstFilmImageView().getTotalScale();
            this.scaleValues[1] = getSecondFilmImageView().getTotalScale();
            this.rotationValues[0] = getFirstFilmImageView().getTotalRotation();
            this.rotationValues[1] = getSecondFilmImageView().getTotalRotation();
            this.editsPending = true;
        }
        Context context = getContext();
        context.getSharedPreferences(context.getResources().getString(StringResources.preferenceFileName), 0)
                .getString(context.getResources().getString(StringResources.preferenceKey), null);
        // Records QUALITY_SP2 and raises the flag before the task starts, so the result comes back
        // as message 101 and message 103 waits for it.
        this.filterMode = FilterType.QUALITY_SP2;
        this.intelligenceFilterActive = true;
        new BitmapCopyTask().execute(new Bitmap[]{bitmap});
    }

    public void setInitialState(boolean[] initialState) {
        this.initialState = initialState;
    }

    /**
     * A null array is ignored; otherwise the array needs at least two entries.
     */
    public void setIsScaled(boolean[] isScaled) {
        if (isScaled != null) {
            this.firstFilmView.setIsScaled(isScaled[0]);
            this.secondFilmView.setIsScaled(isScaled[1]);
        }
    }

    public void setLayoutEditPanel(LayoutEditPanel editPanel) {
        this.layoutEditPanel = editPanel;
    }

    public void setPrintedImageCnt(int count) {
        this.printedCnt = count;
    }

    public void setPrintedImagePath(String printedPath) {
        this.printedImagePath = printedPath;
    }

    public void setPrintedThumbnailImagePath(String printedThumbnailPath) {
        this.printedThumbnailImagePath = printedThumbnailPath;
    }

    /**
     * Builds the format used by formatSaveFileName with the film number in the middle: "/x/photo"
     * becomes "/x/photo-No%d-" followed by the template type's toString. templateType must already
     * be set.
     */
    public void setSaveFilePathName(String saveFilePath) {
        this.saveFileNameFormat = saveFilePath + "-No%d-" + this.templateType.toString();
    }

    /**
     * Adds imageView to the selected film's print area with the kerare margins. Its current layout
     * params must be RelativeLayout.LayoutParams, whose width and height are reused, and because
     * it is appended, the existing first child remains what the film image getters return.
     */
    public void setTargetFilmImageView(ScalableView imageView) {
        RelativeLayout layout = this.firstFilmLayout;
        if (this.selectedViewIndex == 1) {
            layout = this.secondFilmLayout;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof LinearLayout) {
                ViewGroup filmInnerLayout = (LinearLayout) layout.getChildAt(i);
                LayoutParams filmParams = (LayoutParams) imageView.getLayoutParams();
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(filmParams.width, filmParams.height);
                params.setMargins(this.kumiKerareX * -1, this.kumiKerareY * -1, 0, 0);
                filmInnerLayout.addView(imageView, params);
            }
        }
    }

    /**
     * Leaving QUALITY_SP2 with no pending snapshot puts originalBitmap, the unfiltered result of
     * the last message 100, back on both films; the new mode is recorded in every case.
     */
    public void setTemplateKumiFilterMode(FilterType filtermode) {
        ScalableView imageView;
        if (!this.editsPending && this.filterMode == FilterType.QUALITY_SP2 && filtermode != FilterType.QUALITY_SP2) {
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    imageView = getFirstFilmImageView();
                } else {
                    imageView = getSecondFilmImageView();
                }
                imageView.setImageBitmap(this.originalBitmap);
            }
        }
        this.filterMode = filtermode;
    }

    public void setTotalRotation(float[] totalRotation) {
        this.firstFilmView.setTotalRotation(totalRotation[0]);
        this.secondFilmView.setTotalRotation(totalRotation[1]);
    }

    public void setTotalScale(float[] totalScale) {
        this.firstFilmView.setTotalScale(totalScale[0]);
        this.secondFilmView.setTotalScale(totalScale[1]);
    }

    public void refreshSelection(int visibility) {
        selectView(this.selectedViewIndex, visibility);
    }

    /**
     * Index 0 selects the first film and any other value the second. The chosen film's border gets
     * the given visibility and the other border is hidden; for VISIBLE (0), the film's total
     * rotation (cast to int), scale and initial rotation go to the activity first.
     * selectedViewIndex is updated last.
     */
    public void selectView(int viewIndex, int visibility) {
        int i;
        View childView;
        ImageView borderView;
        if (viewIndex == 0) {
            if (visibility == 0) {
                ((PreviewActivity) getContext()).applyRotationZoom((int) this.firstFilmView.getTotalRotation(), this.firstFilmView.getTotalScale(), this.firstFilmView.getInitRotation());
                ((PreviewActivity) getContext()).clearCurrentValue();
            }
            for (i = 0; i < this.firstFilmLayout.getChildCount(); i++) {
                childView = this.firstFilmLayout.getChildAt(i);
                if ((childView instanceof ImageView) && childView.getTag().toString().equals(this.borderViewTag)) {
                    borderView = (ImageView) childView;
                    borderView.setVisibility(visibility);
                    break;
                }
            }
            for (i = 0; i < this.secondFilmLayout.getChildCount(); i++) {
                childView = this.secondFilmLayout.getChildAt(i);
                if ((childView instanceof ImageView) && childView.getTag().toString().equals(this.borderViewTag)) {
                    borderView = (ImageView) childView;
                    borderView.setVisibility(4);
                    break;
                }
            }
        } else {
            if (visibility == 0) {
                ((PreviewActivity) getContext()).applyRotationZoom((int) this.secondFilmView.getTotalRotation(), this.secondFilmView.getTotalScale(), this.secondFilmView.getInitRotation());
                ((PreviewActivity) getContext()).clearCurrentValue();
            }
            for (i = 0; i < this.firstFilmLayout.getChildCount(); i++) {
                childView = this.firstFilmLayout.getChildAt(i);
                if ((childView instanceof ImageView) && childView.getTag().toString().equals(this.borderViewTag)) {
                    borderView = (ImageView) childView;
                    borderView.setVisibility(4);
                    break;
                }
            }
            for (i = 0; i < this.secondFilmLayout.getChildCount(); i++) {
                childView = this.secondFilmLayout.getChildAt(i);
                if ((childView instanceof ImageView) && childView.getTag().toString().equals(this.borderViewTag)) {
                    borderView = (ImageView) childView;
                    borderView.setVisibility(visibility);
                    break;
                }
            }
        }
        this.selectedViewIndex = viewIndex;
    }

    /**
     * Fills the film number into the format from setSaveFilePathName, which must run first: 2
     * gives "...-No2-" followed by the template.
     */
    public String formatSaveFileName(int number) {
        return String.format(this.saveFileNameFormat, new Object[]{Integer.valueOf(number)});
    }

    /**
     * Switches the template by snapshotting the current films, adjusting the snapshot in
     * swapEditValues and rebuilding both layouts at the current size. While a snapshot is pending
     * no new one is taken, so several changes before a load completes keep the first.
     */
    public void changeTemplate(TemplateSettings.TemplateType templateType) {
        if (!this.editsPending) {
            // Same template: nothing is captured, and edits count as pending only when initialized
            // is false, that is, when a load has finished since the last reset.
            if (templateType == this.templateType) {
                if (this.initialized) {
                    this.editsPending = false;
                } else {
                    this.editsPending = true;
                }
            } else {
                float[] moveMent;
                // Going from PAIR01 to a stacked template requests a swap, going from a stacked
                // template to PAIR01 requests a rotate, and moving between the stacked templates
                // only needs a reset.
                if (this.templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
                    if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
                        this.resetPending = true;
                    } else {
                        this.swapPending = true;
                    }
                } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
                    this.rotatePending = true;
                } else {
                    this.resetPending = true;
                }
                // Captures, in film order, each film's matrix values, a copy of its movement, and
                // its scale and rotation, then marks the snapshot as pending.
                this.editValues.add(getFirstFilmImageView().getSrcMatrixValues());
                moveMent = getFirstFilmImageView().getTotalMoveMent();
                this.moveValues.add(new float[]{moveMent[0], moveMent[1]});
                this.scaleValues[0] = getFirstFilmImageView().getTotalScale();
                this.rotationValues[0] = getFirstFilmImageView().getTotalRotation();
                this.editValues.add(getSecondFilmImageView().getSrcMatrixValues());
                moveMent = getSecondFilmImageView().getTotalMoveMent();
                this.moveValues.add(new float[]{moveMent[0], moveMent[1]});
                this.scaleValues[1] = getSecondFilmImageView().getTotalScale();
                this.rotationValues[1] = getSecondFilmImageView().getTotalRotation();
                this.editsPending = true;
                swapEditValues();
            }
        }
        // The old layouts are removed and recycled before new ones are built at the view's current
        // width and height, which are 0 until this view has been laid out.
        removeView(this.firstFilmLayout);
        removeView(this.secondFilmLayout);
        InstaxUtil.recycleView(this.firstFilmLayout);
        InstaxUtil.recycleView(this.secondFilmLayout);
        this.firstFilmLayout = null;
        this.secondFilmLayout = null;
        initFilmViews(templateType, getWidth(), getHeight());
    }

    /**
     * Sets the printed mark of both films, searching each layout from its last child backwards,
     * and remembers the state for layouts built later.
     */
    public void setPrintedMarkVisibility(int visibility) {
        RelativeLayout filmLayout = this.firstFilmLayout;
        for (int filmLayoutIndex = 0; filmLayoutIndex < 2; filmLayoutIndex++) {
            if (filmLayoutIndex == 1) {
                filmLayout = this.secondFilmLayout;
            }
            for (int markIndex = filmLayout.getChildCount(); markIndex > 0; markIndex--) {
                View childView = filmLayout.getChildAt(markIndex - 1);
                if ((childView instanceof ImageView) && childView.getTag() != null && childView.getTag().toString().equals(this.printedMarkTag)) {
                    childView.setVisibility(visibility);
                    break;
                }
            }
        }
        if (visibility == 0) {
            this.printedMarkVisible = true;
        } else {
            this.printedMarkVisible = false;
        }
    }

    /**
     * Turns the stored movements by 90 degrees after the template orientation changed and,
     * where needed, exchanges the stored values of the two films.
     */
    public void swapEditValues() {
        // Swap case, PAIR01 to a stacked template: with portraitFlag each movement (x, y) becomes
        // (-y, x), e.g. (10, 4) to (-4, 10), and each film keeps its values; otherwise it becomes
        // (y, -x), e.g. (4, -10), and the two films exchange movement, scale, rotation and initial
        // state.
        if (this.swapPending) {
            float f;
            if (this.portraitFlag) {
                f = ((float[]) this.moveValues.get(0))[1] * -1.0f;
                ((float[]) this.moveValues.get(0))[1] = ((float[]) this.moveValues.get(0))[0];
                ((float[]) this.moveValues.get(0))[0] = f;
                f = ((float[]) this.moveValues.get(1))[1] * -1.0f;
                ((float[]) this.moveValues.get(1))[1] = ((float[]) this.moveValues.get(1))[0];
                ((float[]) this.moveValues.get(1))[0] = f;
            } else {
                f = ((float[]) this.moveValues.get(0))[1];
                ((float[]) this.moveValues.get(0))[1] = ((float[]) this.moveValues.get(0))[0] * -1.0f;
                ((float[]) this.moveValues.get(0))[0] = f;
                f = ((float[]) this.moveValues.get(1))[1];
                ((float[]) this.moveValues.get(1))[1] = ((float[]) this.moveValues.get(1))[0] * -1.0f;
                ((float[]) this.moveValues.get(1))[0] = f;
                // clone makes a shallow copy, so the same arrays are put back in reverse order.
                ArrayList moveValuesTmp = (ArrayList) this.moveValues.clone();
                this.moveValues.clear();
                float[] scaleValuesTmp = new float[]{this.scaleValues[0], this.scaleValues[1]};
                float[] rotationValuesTmp = new float[]{this.rotationValues[0], this.rotationValues[1]};
                this.moveValues.add((float[]) moveValuesTmp.get(1));
                this.moveValues.add((float[]) moveValuesTmp.get(0));
                this.scaleValues[0] = scaleValuesTmp[1];
                this.scaleValues[1] = scaleValuesTmp[0];
                this.rotationValues[0] = rotationValuesTmp[1];
                this.rotationValues[1] = rotationValuesTmp[0];
                boolean tmp = this.initialState[0];
                this.initialState[0] = this.initialState[1];
                this.initialState[1] = tmp;
            }
            this.swapPending = false;
        } else if (this.rotatePending) {
            float f;
            if (this.portraitFlag) {
                f = ((float[]) this.moveValues.get(0))[1];
                ((float[]) this.moveValues.get(0))[1] = ((float[]) this.moveValues.get(0))[0] * -1.0f;
                ((float[]) this.moveValues.get(0))[0] = f;
                f = ((float[]) this.moveValues.get(1))[1];
                ((float[]) this.moveValues.get(1))[1] = ((float[]) this.moveValues.get(1))[0] * -1.0f;
                ((float[]) this.moveValues.get(1))[0] = f;
            } else {
                f = ((float[]) this.moveValues.get(0))[1] * -1.0f;
                ((float[]) this.moveValues.get(0))[1] = ((float[]) this.moveValues.get(0))[0];
                ((float[]) this.moveValues.get(0))[0] = f;
                f = ((float[]) this.moveValues.get(1))[1] * -1.0f;
                ((float[]) this.moveValues.get(1))[1] = ((float[]) this.moveValues.get(1))[0];
                ((float[]) this.moveValues.get(1))[0] = f;
                ArrayList moveValuesTmp = (ArrayList) this.moveValues.clone();
                this.moveValues.clear();
                float[] scaleValuesTmp = new float[]{this.scaleValues[0], this.scaleValues[1]};
                float[] rotationValuesTmp = new float[]{this.rotationValues[0], this.rotationValues[1]};
                this.moveValues.add((float[]) moveValuesTmp.get(1));
                this.moveValues.add((float[]) moveValuesTmp.get(0));
                this.scaleValues[0] = scaleValuesTmp[1];
                this.scaleValues[1] = scaleValuesTmp[0];
                this.rotationValues[0] = rotationValuesTmp[1];
                this.rotationValues[1] = rotationValuesTmp[0];
                boolean tmp = this.initialState[0];
                this.initialState[0] = this.initialState[1];
                this.initialState[1] = tmp;
            }
            this.rotatePending = false;
        } else {
            // Reset case: the snapshot stays as it is and only the flag is cleared.
            this.resetPending = false;
        }
    }

    public void incrementPrintedCount() {
        this.printedCnt++;
    }

    /**
     * Returns scale, x and y translation and scaled width and height that make the bitmap
     * cover the half of the doubled template that belongs to the given film.
     */
    private float[] computeImageMatrix(Bitmap bitmap, int viewIndex) {
        // PAIR01 covers a double-width area and the stacked templates a double-height one; the
        // larger ratio makes the bitmap cover it. For PAIR01 with 278x368 and a 4000x3000 bitmap,
        // max(556/4000, 368/3000) = max(0.139, 0.1227) = 0.139, giving 556x417.
        float scaleFactor;
        if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) {
            scaleFactor = Math.max((templateWidth * 2.0f) / ((float) bitmap.getWidth()), ((float) templateHeight) / ((float) bitmap.getHeight()));
        } else {
            scaleFactor = Math.max(((float) templateWidth) / ((float) bitmap.getWidth()), (templateHeight * 2.0f) / ((float) bitmap.getHeight()));
        }
        float scaledWidth = ((float) bitmap.getWidth()) * scaleFactor;
        float scaledHeight = ((float) bitmap.getHeight()) * scaleFactor;
        float translateX;
        float translateY;
        switch (templateType) {
            case TEMPLATE_PAIR02:
            case TEMPLATE_PAIR03:
                // Stacked: both films are centred horizontally; film 0 is shifted so the bitmap's
                // middle meets its bottom edge, -(h/2 - H), and film 1 so the middle meets its top
                // edge, -h/2.
                if (viewIndex == 0) {
                    translateX = -(scaledWidth - ((float) templateWidth)) / 2.0f;
                    translateY = -((scaledHeight / 2.0f) - ((float) templateHeight));
                } else {
                    translateX = -(scaledWidth - ((float) templateWidth)) / 2.0f;
                    translateY = (-scaledHeight) / 2.0f;
                }
                break;
            default:
                // Film 0 shows the left half, translateX = -(556/2 - 278) = 0, and film 1 the
                // right half, -556/2 = -278; both are centred vertically, (368 - 417) / 2 = -24.5.
                if (viewIndex == 0) {
                    translateX = -((scaledWidth / 2.0f) - ((float) templateWidth));
                    translateY = ((float) templateHeight) - scaledHeight;
                } else {
                    translateX = (-scaledWidth) / 2.0f;
                    translateY = ((float) templateHeight) - scaledHeight;
                }
                translateY /= 2.0f;
                break;
        }
        return new float[]{scaleFactor, translateX, translateY, scaledWidth, scaledHeight};
    }
}
