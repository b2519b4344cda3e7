/*
 * A SearchView that reaches into the platform's own child views by resource name right after
 * construction and restyles them: transparent search plate, custom close and magnifier icons,
 * centred black text starting with "#". The constructor stores the found children for
 * disableButtons and setText to use.
 */
package Component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SearchView;

import app.ui.ResourceGroupD;

public class CustomSearchView extends SearchView
{
    private Context context;
    private ImageView closeButton, goButton, searchButton, voiceButton;
    private ImageView magIcon;
    private AutoCompleteTextView searchSrcText;

    public CustomSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        bindViews();
    }

    private int getResourceId(String name)
    {
        // Resolves a fully qualified name such as "android:id/search_button" to its id; the
        // package and type are taken from the name, so both arguments are null.
        return getContext().getResources().getIdentifier(name, null, null);
    }

    // Looks up the framework's internal SearchView children by id name and restyles them.
    private void bindViews()
    {
        searchButton = (ImageView)findViewById(getResourceId("android:id/search_button"));
        searchSrcText = (AutoCompleteTextView)findViewById(getResourceId("android:id/search_src_text"));
        closeButton = (ImageView)findViewById(getResourceId("android:id/search_close_btn"));
        goButton = (ImageView)findViewById(getResourceId("android:id/search_go_btn"));
        voiceButton = (ImageView)findViewById(getResourceId("android:id/voiceButton"));
        magIcon = (ImageView)findViewById(getResourceId("android:id/search_mag_icon"));
        // Colour resource 17170445 is the framework's transparent colour, which hides the plate
        // behind the text.
        findViewById(getResourceId("android:id/search_plate")).setBackgroundColor(getResources().getColor(17170445));
        // The close button, magnifier icon and text field are used directly, so if the platform
        // layout lacks any of these ids the constructor throws a NullPointerException.
        closeButton.setImageResource(ResourceGroupD.searchCloseIcon);
        magIcon.setImageResource(ResourceGroupD.searchMagIcon);
        LayoutParams magIconParams = (LayoutParams)magIcon.getLayoutParams();
        // Only the left margin is set to zero; the other margins keep their values.
        magIconParams.setMargins(0, magIconParams.topMargin, magIconParams.rightMargin, magIconParams.bottomMargin);
        magIcon.setLayoutParams(magIconParams);
        LayoutParams searchTextParams = (LayoutParams)this.searchSrcText.getLayoutParams();
        // Gravity 17 centres the text field both ways within its parent.
        searchTextParams.gravity = 17;
        this.searchSrcText.setLayoutParams(searchTextParams);
        this.searchSrcText.setText("#");
        // Moves the cursor after the preset "#", so typing continues after it.
        this.searchSrcText.setSelection(this.searchSrcText.getText().length());
        // -16777216 is opaque black as an ARGB int.
        this.searchSrcText.setTextColor(-16777216);
    }

    public void disableButtons()
    {
        // Only the text field and close button are disabled; the other stored buttons stay as they
        // are.
        searchSrcText.setEnabled(false);
        closeButton.setEnabled(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    public void setText(String text)
    {
        // Writes straight into the inner text field rather than through setQuery.
        this.searchSrcText.setText(text);
    }
}
