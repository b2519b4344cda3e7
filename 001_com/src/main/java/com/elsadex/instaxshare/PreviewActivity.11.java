/*
 * Builds the ordered list of print templates for a preview screen from the orientation, the album
 * mode, the custom frame patterns and two resource flags. buildTemplateList only appends to
 * templateList, returning early with one entry for landscape, one for albumModes[1] and none for
 * albumModes[5]. Every other mode gets an optional social-album entry, the standard and custom
 * frames, then fixed text, photo-only, seasonal, limited and, per resource flags, split and pair
 * templates. While placing custom frames it writes each FramePattern's index to match that pattern
 * to its slot. handleMessage declines every message it receives.
 */
package com.elsadex.instaxshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import com.elsadex.instaxshare.Component.EditType;
import com.elsadex.instaxshare.Component.FontStyle;
import com.elsadex.instaxshare.Component.PhotoPosition;
import com.elsadex.instaxshare.Component.PrintTemplate;
import com.elsadex.instaxshare.Component.TemplateEdit;
import com.elsadex.instaxshare.Component.TemplateType;
import com.elsadex.instaxshare.Component.TextAlignment;
import java.util.ArrayList;

/**
 * The two named lint checks are silenced for every member of the class, not just the method below.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {

	// Compared by value against entries of AppUtils.albumModes; the entry it matches picks which
	// early return or leading template buildTemplateList takes.
	int albumMode;

	// Enables the additional seasonal templates
	private boolean showExtraSeasonalTemplates = false;

	// Used only as the tag argument for the debug line written when a non-kind-1 custom pattern
	// gets its index.
	String logTag;

	// Null means no custom frames, in which case only the standard template is added in their
	// place. Otherwise buildTemplateList writes an index field into patterns it places, so this
	// list is both read and changed by it.
	private ArrayList<FramePattern> customTemplates;

	// TemplatList
	ArrayList<PrintTemplate> templateList;

	// Appends entries and never clears or replaces the list, so templateList must be non-null
	// before the call, and pattern.index equals an entry's list position only if the list is empty
	// on entry. Because several entries read strings and booleans through getResources(), the
	// activity's resources must already be available when it runs. Worked count for portrait, a
	// non-social mode, null customTemplates and the flag off: 1 standard + 7 text + 7 photo-only +
	// 24 seasonal + 1 limited gives 40 entries, plus 7 split and 3 pair entries when those
	// resource flags are true.
	private void buildTemplateList(boolean isLandscape) {
		// Orientation is checked before the album mode, so a landscape build always yields just
		// the limited entry whatever albumMode holds.
		if (isLandscape) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_LIMITED,
					"template_image_limited_normal",
					"template_image_limited_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_LimitedEdition"));

			// Returning here leaves customTemplates untouched, so no pattern gets a new index in
			// landscape.
			return;
		}

		// Offset added to custom frame indexes; it becomes 1 only when a social-album entry is
		// added first, so the custom slots start one position later.
		int startIndex = 0;

		// This mode gets a single entry with null image names and, like landscape, skips every
		// later template and the custom frame indexing.
		if (albumMode == AppUtils.albumModes[1]) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_RTT,
					null, null, null, null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Realtime"));

			return;
		}

		// No templates are added in message mode
		if (albumMode == AppUtils.albumModes[5]) {
			return;
		}

		// If isSocialAlbum is true but albumMode matches none of albumModes[3], [4] or [10],
		// nothing is added and startIndex stays 0.
		if (AppUtils.isSocialAlbum(albumMode)) {
			if (albumMode == AppUtils.albumModes[3]) {
				templateList.add(new PrintTemplate(
						TemplateType.TEMPLATE_FACEBOOK,
						"template_image_facebook_normal",
						"template_image_facebook_press",
						null,
						null,
						PhotoPosition.TEMPLATE_PHOTO_FULL,
						"PrintTemplate_Facebook"));

				// One entry now precedes the custom frames, so their indexes are shifted by one.
				startIndex = 1;
			} else if (albumMode == AppUtils.albumModes[4]) {
				templateList.add(new PrintTemplate(
						TemplateType.TEMPLATE_INSTAGRAM,
						"template_image_instagram_normal",
						"template_image_instagram_press",
						null,
						null,
						PhotoPosition.TEMPLATE_PHOTO_FULL,
						"PrintTemplate_Instagram"));

				startIndex = 1;
			} else if (albumMode == AppUtils.albumModes[10]) {
				templateList.add(new PrintTemplate(
						TemplateType.TEMPLATE_WEIBO,
						"template_image_weibo_normal",
						"template_image_weibo_press",
						null,
						null,
						PhotoPosition.TEMPLATE_PHOTO_FULL,
						"PrintTemplate_Weibo"));

				startIndex = 1;
			}
		}

		// Without custom patterns the standard template takes the slot right after any social
		// entry, and no FramePattern index is written.
		if (customTemplates == null) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_STANDARD,
					"template_image_rectangle_normal",
					"template_image_rectangle_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Standard"));
		} else {
			// Counts the entries added in the custom frame block, standard included, so startIndex
			// + index3 is the position of the next entry in it.
			int index3 = 0;

			// First pass places only the leading run of kind-1 patterns before the standard
			// template; an empty list adds nothing in either pass.
			for (FramePattern pattern : customTemplates) {
				// 先頭がOtherの場合の対応
				if (pattern.kind != 1) {
					// Stops at the first pattern whose kind is not 1, so a kind-1 pattern that
					// follows a non-1 pattern gets no entry in this pass, and the second pass
					// skips it too.
					break;
				}

				templateList.add(new PrintTemplate(
						TemplateType.TEMPLATE_OTHER,
						null, null, null, null,
						PhotoPosition.TEMPLATE_PHOTO_FULL,
						"PrintTemplate_Other"));

				// Post-increment assigns the current count and then advances it. Example with
				// startIndex 1 and patterns A(kind 1), B(kind 1), C(kind 2): A gets 1, B gets 2,
				// and index3 ends at 2.
				pattern.index = startIndex + index3++;
			}

			// The standard template always sits between the leading kind-1 patterns and the
			// remaining patterns, even when the pattern list is empty.
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_STANDARD,
					"template_image_rectangle_normal",
					"template_image_rectangle_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Standard"));
			// The standard template takes the next index
			index3++;

			// Second pass walks the whole list again, adding one entry for every pattern whose
			// kind is not 1, in list order.
			for (FramePattern pattern : customTemplates) {
				if (pattern.kind != 1) {
					templateList.add(new PrintTemplate(
							TemplateType.TEMPLATE_OTHER,
							null, null, null, null,
							PhotoPosition.TEMPLATE_PHOTO_FULL,
							"PrintTemplate_Other"));
					// Continuing the example, index3 is 3 after the standard template, so C gets 1
					// + 3 = 4, matching its list position after the social entry, A, B and the
					// standard entry when the list started empty.
					pattern.index = startIndex + index3++;

					// Integer.valueOf boxes the index for the %d varargs slot; each placed
					// non-kind-1 pattern writes one debug line with its name and new index.
					AppUtils.logDebug(logTag, String.format(
							"テンプレート名称 : %s, テンプレートインデックス : %d", pattern.name, Integer.valueOf(pattern.index)));
				}
			}
		}

		// From here on, every entry is added for each mode that reached this point, with social
		// and non-social albums alike; the text and photo-only entries all use the _normal and
		// _press image names with a full-photo position.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_TEXT01,
				"template_image_text01_normal",
				"template_image_text01_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarText1"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_TEXT02,
				"template_image_text02_normal",
				"template_image_text02_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarText2"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_TEXT03,
				"template_image_text03_normal",
				"template_image_text03_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarText3"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_TEXT04,
				"template_image_text04_normal",
				"template_image_text04_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarText4"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_TEXT05,
				"template_image_text05_normal",
				"template_image_text05_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarText5"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_TEXT06,
				"template_image_text06_normal",
				"template_image_text06_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarText6"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_TEXT07,
				"template_image_text07_normal",
				"template_image_text07_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarText7"));
		// Photo-only entries follow the text entries, seven of each, keeping their list positions
		// fixed relative to the custom frame block above.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_ONLY_PHOTO1,
				"template_image_square01_normal",
				"template_image_square01_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarOnlyPhoto1"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_ONLY_PHOTO2,
				"template_image_square02_normal",
				"template_image_square02_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarOnlyPhoto2"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_ONLY_PHOTO3,
				"template_image_square03_normal",
				"template_image_square03_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarOnlyPhoto3"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_ONLY_PHOTO4,
				"template_image_square04_normal",
				"template_image_square04_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarOnlyPhoto4"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_ONLY_PHOTO5,
				"template_image_square05_normal",
				"template_image_square05_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarOnlyPhoto5"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_ONLY_PHOTO6,
				"template_image_square06_normal",
				"template_image_square06_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarOnlyPhoto6"));
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_ONLY_PHOTO7,
				"template_image_square07_normal",
				"template_image_square07_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_SquarOnlyPhoto7"));

		// Seasonal entries pass three resource names (the _w, _g and bare base name) instead of
		// two plus null, and most of them place the photo at the bottom.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"vd_01_w",
				"vd_01_g",
				"vd_01",
				null,
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_ValentinesDay1"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"vd_02_w",
				"vd_02_g",
				"vd_02",
				null,
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_ValentinesDay2"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"vd_03_w",
				"vd_03_g",
				"vd_03",
				null,
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_ValentinesDay3"));

		// A seasonal entry may carry an array of TemplateEdit objects; calendar edits pass null as
		// their text argument, while title edits pass the localized TXT_TEMPLATE_COMMENT string.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"xmas_01_w",
				"xmas_01_g",
				"xmas_01",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						301,
						103,
						145,
						25,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_MerryChristmas1"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"xmas_02_w",
				"xmas_02_g",
				"xmas_02",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						74,
						90,
						194,
						34,
						Color.WHITE,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						10)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_MerryChristmas2"));

		// One of four seasonal entries built with a centred photo position; the others in this
		// file are ann_01, bw_02_1 and bw_04.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"xmas_03_w",
				"xmas_03_g",
				"xmas_03",
				null,
				PhotoPosition.TEMPLATE_PHOTO_CENTER,
				"PrintTemplate_Seasonal_MerryChristmas3"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"xmas_04_w",
				"xmas_04_g",
				"xmas_04",
				null,
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_MerryChristmas4"));

		// Carries two edits, a title with preset text and a calendar, so the template's array
		// holds them in that order.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"hal_01_w",
				"hal_01_g",
				"hal_01",
				new TemplateEdit[]{
						new TemplateEdit(
							EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
								getResources().getString(R.string.TXT_TEMPLATE_COMMENT),
								24,
								118,
								360,
								34,
								Color.WHITE,
							TextAlignment.TEXT_ALIMENT_LEFT,
							FontStyle.TEXT_FONTSTYLE_BORLD,
								10),
						new TemplateEdit(
							EditType.TEMPLATE_EDIT_CALENDAR,
								null,
								151,
								28,
								145,
								30,
								Color.WHITE,
							TextAlignment.TEXT_ALIMENT_CENTER,
							FontStyle.TEXT_FONTSTYLE_NORMAL,
								8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Halloween1"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"hal_02_w",
				"hal_02_g",
				"hal_02",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						141,
						123,
						194,
						34,
						Color.WHITE,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						10)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Halloween2"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"hal_03_w",
				"hal_03_g",
				"hal_03",
				null,
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Halloween3"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"par_01_w",
				"par_01_g",
				"par_01",
				null,
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Party1"));

		// First of the flag-gated blocks; each gated entry changes the positions of all entries
		// appended after it when the flag is on.
		if (showExtraSeasonalTemplates) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"par_02_01_w",
					"par_02_01_g",
					"par_02_01",
					new TemplateEdit[]{new TemplateEdit(
						EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
							getResources().getString(
									R.string.TXT_TEMPLATE_COMMENT),
							23,
							122,
							264,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_LEFT,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8), new TemplateEdit(
						EditType.TEMPLATE_EDIT_CALENDAR,
							null,
							307,
							122,
							150,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_CENTER,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8)},
					PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
					"PrintTemplate_Seasonal_Party2"));
		}

		// Built with the same two edits and numbers as the gated par_02_01 entry above, so it
		// matches that layout whether or not the flag is set.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"par_02_02_w",
				"par_02_02_g",
				"par_02_02",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(
								R.string.TXT_TEMPLATE_COMMENT),
						23,
						122,
						264,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						307,
						122,
						150,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Party3"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"par_02_03_w",
				"par_02_03_g",
				"par_02_03",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(
								R.string.TXT_TEMPLATE_COMMENT),
						23,
						122,
						264,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						307,
						122,
						150,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Party4"));

		if (showExtraSeasonalTemplates) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"par_02_04_w",
					"par_02_04_g",
					"par_02_04",
					new TemplateEdit[]{new TemplateEdit(
						EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
							getResources().getString(
									R.string.TXT_TEMPLATE_COMMENT),
							23,
							122,
							264,
							34,
							Color.BLACK,
							TextAlignment.TEXT_ALIMENT_LEFT,
							FontStyle.TEXT_FONTSTYLE_NORMAL,
							8), new TemplateEdit(
						EditType.TEMPLATE_EDIT_CALENDAR,
							null,
							307,
							122,
							150,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_CENTER,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8)},
					PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
					"PrintTemplate_Seasonal_Party5"));
		}

		// The only calendar edit here uses 577 as its second number, unlike the small values of
		// the par and ann_02 entries, and it pairs with a centred photo.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"ann_01_w",
				"ann_01_g",
				"ann_01",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						165,
						577,
						150,
						25,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_CENTER,
				"PrintTemplate_Seasonal_Anniversary1"));

		// Same numbers as the par entries, but the calendar edit is left-aligned rather than
		// centred.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"ann_02_01_w",
				"ann_02_01_g",
				"ann_02_01",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(
								R.string.TXT_TEMPLATE_COMMENT),
						23,
						122,
						264,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						307,
						122,
						150,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Anniversary2"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"ann_02_02_w",
				"ann_02_02_g",
				"ann_02_02",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(
								R.string.TXT_TEMPLATE_COMMENT),
						23,
						122,
						264,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						307,
						122,
						150,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_Anniversary3"));

		// Both edits here use right alignment and the bold style, unlike the left-aligned title
		// used by most other two-edit entries.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"dc_01_w",
				"dc_01_g",
				"dc_01",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(
								R.string.TXT_TEMPLATE_COMMENT),
						99,
						87,
						342,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_RIGHT,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						291,
						126,
						150,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_RIGHT,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_DateMessage1"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"dc_02_w",
				"dc_02_g",
				"dc_02",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(
								R.string.TXT_TEMPLATE_COMMENT),
						24,
						92,
						200,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						24,
						55,
						150,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_DateMessage2"));

		// When the flag is off, bw_02_2 follows dc_02 directly in the list.
		if (showExtraSeasonalTemplates) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"bw_01_w",
					"bw_01_g",
					"bw_01",
					null,
					PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
					"PrintTemplate_Seasonal_BestWishes1"));
		}

		// The calendar edit is listed before the title edit here, the reverse of the other
		// two-edit entries, so code reading edits by array position sees a different order for
		// this template.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"bw_02_2_w",
				"bw_02_2_g",
				"bw_02_2",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						23,
						26,
						145,
						25,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(R.string.TXT_TEMPLATE_COMMENT),
						23,
						122,
						434,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_RIGHT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_BestWishes2"));

		// Gated entry with a centred photo; its two edits use larger second numbers than the
		// bottom-photo entries.
		if (showExtraSeasonalTemplates) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"bw_02_1_w",
					"bw_02_1_g",
					"bw_02_1",
					new TemplateEdit[]{new TemplateEdit(
						EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
							getResources().getString(
									R.string.TXT_TEMPLATE_COMMENT),
							23,
							560,
							434,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_LEFT,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8), new TemplateEdit(
						EditType.TEMPLATE_EDIT_CALENDAR,
							null,
							312,
							594,
							145,
							25,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_RIGHT,
						FontStyle.TEXT_FONTSTYLE_BORLD,
							8)},
					PhotoPosition.TEMPLATE_PHOTO_CENTER,
					"PrintTemplate_Seasonal_BestWishes3"));
		}

		// Has no edits, so like the other null-array entries it offers no editable text.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"bw_03_w",
				"bw_03_g",
				"bw_03",
				null,
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_BestWishes4"));

		if (showExtraSeasonalTemplates) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"bw_04_w",
					"bw_04_g",
					"bw_04",
					new TemplateEdit[]{new TemplateEdit(
						EditType.TEMPLATE_EDIT_CALENDAR,
							null,
							23,
							564,
							180,
							35,
							Color.WHITE,
						TextAlignment.TEXT_ALIMENT_CENTER,
						FontStyle.TEXT_FONTSTYLE_BORLD,
							10)},
					PhotoPosition.TEMPLATE_PHOTO_CENTER,
					"PrintTemplate_Seasonal_BestWishes5"));
		}

		// Both birthday entries in this block are gated together and share the same edit numbers
		// as hb_05 below.
		if (showExtraSeasonalTemplates) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"hb_01_w",
					"hb_01_g",
					"hb_01",
					new TemplateEdit[]{new TemplateEdit(
						EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
							getResources().getString(
									R.string.TXT_TEMPLATE_COMMENT),
							23,
							122,
							264,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_LEFT,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8), new TemplateEdit(
						EditType.TEMPLATE_EDIT_CALENDAR,
							null,
							307,
							122,
							150,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_CENTER,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8)},
					PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
					"PrintTemplate_Seasonal_HappyBirthday1"));

			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"hb_02_w",
					"hb_02_g",
					"hb_02",
					new TemplateEdit[]{new TemplateEdit(
						EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
							getResources().getString(
									R.string.TXT_TEMPLATE_COMMENT),
							23,
							122,
							264,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_LEFT,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8), new TemplateEdit(
						EditType.TEMPLATE_EDIT_CALENDAR,
							null,
							307,
							122,
							150,
							34,
							Color.BLACK,
						TextAlignment.TEXT_ALIMENT_CENTER,
						FontStyle.TEXT_FONTSTYLE_NORMAL,
							8)},
					PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
					"PrintTemplate_Seasonal_HappyBirthday2"));
		}

		// Ungated, so with the flag off this is the first birthday entry in the list.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"hb_03_w",
				"hb_03_g",
				"hb_03",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						28,
						121,
						180,
						35,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						10)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_HappyBirthday3"));

		if (showExtraSeasonalTemplates) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SEASONAL,
					"hb_04_w",
					"hb_04_g",
					"hb_04",
					null,
					PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
					"PrintTemplate_Seasonal_HappyBirthday4"));
		}

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"hb_05_w",
				"hb_05_g",
				"hb_05",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
						getResources().getString(R.string.TXT_TEMPLATE_COMMENT),
						23,
						122,
						264,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_LEFT,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8), new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						307,
						122,
						150,
						34,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_NORMAL,
						8)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_HappyBirthday5"));

		// The two entries that follow are ungated single-calendar templates, bold and centred,
		// that differ only in their first two numbers.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"md_01_w",
				"md_01_g",
				"md_01",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						277,
						82,
						180,
						35,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						10)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_MothersDay1"));

		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_SEASONAL,
				"md_02_w",
				"md_02_g",
				"md_02",
				new TemplateEdit[]{new TemplateEdit(
					EditType.TEMPLATE_EDIT_CALENDAR,
						null,
						23,
						90,
						180,
						35,
						Color.BLACK,
					TextAlignment.TEXT_ALIMENT_CENTER,
					FontStyle.TEXT_FONTSTYLE_BORLD,
						10)},
				PhotoPosition.TEMPLATE_PHOTO_BOTTOM,
				"PrintTemplate_Seasonal_MothersDay2"));

		// The same limited entry used for landscape also ends the portrait seasonal run, so it
		// appears in both layouts.
		templateList.add(new PrintTemplate(
				TemplateType.TEMPLATE_LIMITED,
				"template_image_limited_normal",
				"template_image_limited_press",
				null,
				null,
				PhotoPosition.TEMPLATE_PHOTO_FULL,
				"PrintTemplate_LimitedEdition"));

		// Resource booleans resolve per device configuration, so the split entries may be present
		// on one configuration and absent on another; when present they add seven entries after
		// the limited one.
		if (getResources().getBoolean(R.bool.TEMPLATE_SPLIT_ENABLE)) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SPLIT01,
					"instax_split_thumbnail_01_normal",
					"instax_split_thumbnail_01_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Split1"));
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SPLIT02,
					"instax_split_thumbnail_02_normal",
					"instax_split_thumbnail_02_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Split2"));
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SPLIT03,
					"instax_split_thumbnail_03_normal",
					"instax_split_thumbnail_03_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Split3"));
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SPLIT04,
					"instax_split_thumbnail_04_normal",
					"instax_split_thumbnail_04_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Split4"));

			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SPLIT05,
					"instax_split_thumbnail_05_normal",
					"instax_split_thumbnail_05_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Split5"));
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SPLIT06,
					"instax_split_thumbnail_06_normal",
					"instax_split_thumbnail_06_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Split6"));
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_SPLIT07,
					"instax_split_thumbnail_07_normal",
					"instax_split_thumbnail_07_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Split7"));
		}

		// Read separately from the split flag, so pair entries may appear with or without split
		// entries; when present they are always the last three entries.
		if (getResources().getBoolean(R.bool.TEMPLATE_PAIR_ENABLE)) {
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_PAIR01,
					"instax_sortie_thumbnail_01_normal",
					"instax_sortie_thumbnail_01_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Soritie1"));
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_PAIR02,
					"instax_sortie_thumbnail_02_normal",
					"instax_sortie_thumbnail_02_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Soritie2"));
			templateList.add(new PrintTemplate(
					TemplateType.TEMPLATE_PAIR03,
					"instax_sortie_thumbnail_03_normal",
					"instax_sortie_thumbnail_03_press",
					null,
					null,
					PhotoPosition.TEMPLATE_PHOTO_FULL,
					"PrintTemplate_Soritie3"));
		}
	}

	// Returning false reports the message as unhandled, so a Handler using this callback passes it
	// on to its own handleMessage.
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
