package com.elsadex.instaxshare.preview;

import Component.TemplateKumiView;
import Component.TemplateSettings;

import app.album.PhotoAlbumManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elsadex.instaxshare.ErrorDialogManager;
import app.editor.EditState;
import app.editor.InstaxUtil;
import java.util.ArrayList;
import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.ProgressDialog2;
import app.ui.StringResources;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

    private int currentMode;
    private ProgressDialog2 progressDialog;
    private float[] scaleValues;
    private TemplateSettings.Entry[] templateEntries;
    private Activity activity;
    private Handler handler;
    private EditState appController;
    private String logTag = PreviewActivity.class.getSimpleName();

    private boolean connectStatus = false;
    private boolean isFinished = false;
    private TemplateKumiView templateView = null;

    private String adjustKey = null;
    private String scaleKey = null;
    private String draftTitle = null;
    private String discardKey = null;
    private String draftSubtitle = null;
    private String cropKey = null;
    private String lastTemplateKey = null;

    // Integer.MIN_VALUE marks "no value", the same as albumRequest below.
    private int pendingTemplateIndex = Integer.MIN_VALUE;
    private InstaxUtil.PhotoGroup currentImageInfo = null;
    // -1 means nothing has been chosen yet, for this and the next two fields.
    private int selectedPosition = -1;
    private int gridPosition = -1;
    private int filmSlotIndex = -1;

    private ArrayList templateItems = new ArrayList<>();
    private ArrayList addedIndices = new ArrayList<>();
    private PreviewPagerAdapter pagerAdapter = null;
    private int albumRequest = Integer.MIN_VALUE;

    public void showLocationError() {
        new ErrorDialogManager(
                activity, new Handler(this)).showMessage(ErrorDialogManager.ErrorType.LOCATION_DATA_GET_FAIL_ERROR);
    }

    private int currentIndex3 = 0;

    public int getCurrentItemFlags() {
        // Throws if currentIndex3 is outside templateItems, including when the list is empty.
        TemplateSettings.Template template = (TemplateSettings.Template) this.templateItems.get(this.currentIndex3);
        // Keeps only the upper 16 bits of the type value and clears the lower 16, e.g. 0x00030002
        // becomes 0x00030000.
        return template.type.getValue() & -65536;
    }

    public TemplateSettings.Template getCurrentItem() {
        return (TemplateSettings.Template) this.templateItems.get(this.currentIndex3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 103:
                // The shared control object is pointed back at this activity's handler before
                // anything runs, so its callbacks reach this screen.
                InstaxControl.getInstance().setHandler(this.handler);
                if (resultCode == Activity.RESULT_OK) {
                    InstaxControl.getInstance().runMode(2);
                } else {
                    this.releaseControlParts();
                }
                break;
            case 529: {
                // Edited text returned for the selected template
                if (resultCode != Activity.RESULT_OK || data == null) {
                    break;
                }
                Bundle extra = data.getExtras();
                if (extra != null) {
                    String result = extra.getString("contents");
                    // Marks the edit state as pending before the new text is stored.
                    this.appController.setPending(true);
                    // Edit flag 1 and 2 send the text to different fields per template group.
                    // Groups not listed store nothing, but the view still receives the text below.
                    if (this.templateView.getEditFlg() == 1) {
                        switch (this.templateView.getTemplateGroup()) {
                            case TEMPLATE_GROUP_LIMITED:
                                this.draftTitle = result;
                                break;
                            case TEMPLATE_GROUP_TEXT:
                                this.adjustKey = result;
                                break;
                            default:
                                break;
                        }
                    } else if (this.templateView.getEditFlg() == 2) {
                        switch (this.templateView.getTemplateGroup()) {
                            case TEMPLATE_GROUP_LIMITED:
                                this.discardKey = result;
                                break;
                            case TEMPLATE_GROUP_TEXT:
                                this.scaleKey = result;
                                break;
                            case TEMPLATE_GROUP_FACEBOOK:
                                this.draftSubtitle = result;
                                break;
                            case TEMPLATE_GROUP_INSTAGRAM:
                                this.cropKey = result;
                                break;
                            case TEMPLATE_GROUP_WEIBO:
                                this.lastTemplateKey = result;
                                break;
                            default:
                                break;
                        }
                    }

                    this.templateView.setEditText(result);
                    break;
                }
                break;
            }

            case 539: {
                // Connection status returned
                Bundle extra = data.getExtras();
                if (extra != null) {
                    this.connectStatus = extra.getBoolean("ConnectStatus");
                    this.showPrintingState();
                    this.updateConnectionStatus();
                }
                break;
            }
            case 536:
                // Image chosen for a split template
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        this.appController.setPending(true);
                        int bunkatsuIndex = extra.getInt("BunkatsuTemplateIndex");
                        gridPosition = extra.getInt("GroupByDateGridPosition");
                        this.selectedPosition = data.getIntExtra(this.getResources()
                                .getString(StringResources.selectedMenuKey), InstaxUtil.ScreenId.GALLERY.value);
                        this.currentImageInfo = (InstaxUtil.PhotoGroup) data.getExtras().get("selectedGroup");
                        this.filmSlotIndex = data.getIntExtra(this.getResources()
                                .getString(StringResources.filmSlotKey), -1);

                        // Share targets load their photo through the album manager, which reports
                        // back on the handler. Local images are applied at once instead.
                        if (InstaxUtil.isSnsScreen(this.selectedPosition)) {
                            PhotoAlbumManager.getInstance().loadPhotoFor(
                                    this.getApplicationContext(), this.handler, this.currentImageInfo, this.filmSlotIndex, false);
                            this.getSelectedTemplateView().setmIsSetDownloadImage(true);
                            this.getSelectedTemplateView().setmSelectedMenuIndex(this.selectedPosition);
                        } else {
                            String imagePath = extra.getString("BunkatsuImagePath");
                            this.getSelectedTemplateView().setBunkatsuImage(imagePath,
                                    InstaxUtil.getLastModifiedString(imagePath),
                                    bunkatsuIndex);
                            // Message 540 carries Integer.MIN_VALUE in arg1, the split slot in
                            // arg2 and the image path in obj.
                            Message msg = Message.obtain();
                            msg.what = 540;
                            msg.arg1 = Integer.MIN_VALUE;
                            msg.arg2 = bunkatsuIndex;
                            msg.obj = imagePath;
                            this.handler.sendMessage(msg);
                            // Clears any pending album request back to the "no value" marker.
                            this.albumRequest = Integer.MIN_VALUE;
                        }
                    }
                }

                // Refreshes the pager even when the pick was cancelled, so the pages always
                // redraw.
                if (this.pagerAdapter != null) {
                    this.pagerAdapter.notifyDataSetChanged();
                }
                break;

            case 543:
                // Forced update finished
                InstaxUtil.logDebug(this.logTag, "Force Update Finish");
                InstaxControl.getInstance().setHandler(this.handler);
                // Dismisses the dialog only if it is showing, and the control parts are released
                // either way.
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                this.releaseControlParts();
                break;
        }

    }

}
