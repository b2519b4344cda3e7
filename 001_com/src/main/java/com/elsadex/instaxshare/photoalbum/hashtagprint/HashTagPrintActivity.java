/*
 * Lets the user type a hashtag query, looks up matching tags over HTTP in a background task, and
 * lists them with their media counts; tapping a tag opens the photo album screen for that tag. On
 * creation the login screen is launched for a result. Its returned result causes an InstaSession
 * to be built, and the search task sends no request until that session exists. Each text change
 * cancels the running task and starts a new one; each task collects into its own results list and
 * copies it into the shared tags list on the UI thread. Back and cancel both go through
 * finishScreen, whose effect depends on the current mode.
 */
package com.elsadex.instaxshare.photoalbum.hashtagprint;

import Component.CustomSearchView;
import Component.FontFitWithWidthTextView;

import session.InstaSession;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import app.editor.InstaxUtil;
import app.ui.BaseActivity;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;

import com.elsadex.instaxshare.sns.flickr.FlickrApi;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import com.elsadex.instaxshare.sns.instagram.InstaLoginActivity;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import analytics.Analytics;

public class HashTagPrintActivity extends BaseActivity
{
	/**
	 * Decides what finishScreen does: list mode leaves the screen, grid mode returns to the tag
	 * list.
	 */
	enum SearchMode
	{
		SEARCH_LIST_TAG,
		SEARCH_GRID_IMAGE,
	}
	
	/**
	 * One search result; the search task adds a leading "#" to the name, and toString returns just
	 * that name.
	 */
	class TagItem
	{
		String	name;
		int     mediaCount;
		
		public TagItem(String name, int mediaCount)
        {
	        this.name 		= name;
	        this.mediaCount = mediaCount;
        }
		
	    @Override
	    public String toString()
	    {
	    	return name;
	    }
	}

	private LinearLayout rootLayout;
	private RelativeLayout headerLayout;
	private ImageButton backButton;
	private FontFitWithWidthTextView titleText;
	private LinearLayout searchBarLayout;
	private CustomSearchView searchView;
	private FontFitWithWidthTextView cancelText;
	private InstaSession instaSession;
	private SearchMode mode;
	private ListView tagListView;
	/**
	 * The same list object is held by tagAdapter, so changes show in the list once
	 * notifyDataSetChanged is called.
	 */
	private List<TagItem> tags;
	private HashTagAdapter tagAdapter;
	private String appTitle;
	private String hashTagKey;
	private DisplayMetrics displayMetrics;
	/**
	 * Most recent search task, kept so the next text change can cancel it.
	 */
	private SearchTagTask searchTask;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsG.activity_hash_tag_print);
		instaSession 	= null;
	    mode 			= SearchMode.SEARCH_LIST_TAG;
	    tags			= new ArrayList<TagItem>();
	    
		appTitle = getResources().getString(StringResources.hash_tag_print_title);
		this.hashTagKey = getApplicationContext().getResources().getString(StringResources.screen_id_key);
		
		displayMetrics = this.getResources().getDisplayMetrics();
		
		{
			rootLayout 		 = (LinearLayout)findViewById(ResourceIdsE.hash_tag_root);
			headerLayout 	 = (RelativeLayout)findViewById(ResourceIdsE.hash_tag_header);
			backButton 		 = (ImageButton)findViewById(ResourceIdsE.back_button);
			titleText 		 = (FontFitWithWidthTextView)findViewById(ResourceIdsE.title_text);
			titleText.captureTextSize();
			titleText.setDispStrings(new String[]{appTitle, null});
			titleText.fitTextToWidth();
			searchBarLayout  = (LinearLayout)findViewById(ResourceIdsE.hash_tag_search_bar);
			searchView 		 = (CustomSearchView)findViewById(ResourceIdsE.hash_tag_search_view);
			cancelText 		 = (FontFitWithWidthTextView)findViewById(ResourceIdsE.cancel_text);
			cancelText.captureTextSize();
			cancelText.setDispStrings(new String[]{getResources().getString(StringResources.cancel), null});
			cancelText.fitTextToWidth();
			tagListView 	 = (ListView)findViewById(ResourceIdsE.hash_tag_list);
			
			// On tablets, indent the tag list by a tenth of the screen width
			if(InstaxUtil.isLargeScreen(this.getResources()) == true)
			{
				double ratio    = 0.1;
				int    width    = getResources().getDisplayMetrics().widthPixels;
				// Example: a screen 1200 pixels wide gives a 120-pixel left margin.
				int    padding  = (int)(width * ratio);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tagListView.getLayoutParams();
				params.setMargins(padding, 0, 0, 0);
			}
		}
		
		setUpListeners();
		
		// Row height is 8.2% of the screen height minus the system bar inset: 1920 pixels with a
		// 120-pixel inset gives 1800 * 0.082 = 147.6.
		tagAdapter = new HashTagAdapter(getApplicationContext(), 
										ResourceIdsG.hash_tag_list_item, 
										tags, 
										(displayMetrics.heightPixels - getSystemBarsVerticalInset()) * 0.082f);
		
		tagListView.setAdapter(tagAdapter);
		
		Intent intent = new Intent(getApplicationContext(), InstaLoginActivity.class);
		intent.putExtra("MODE", "MODE_HASHTAG");
		// The result of this launch, whatever its code, makes onActivityResult create
		// instaSession; until then searches send nothing.
		startActivityForResult(intent, 305);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.trackScreen(getApplicationContext(), "HashInput");
	}
	
	private void setUpListeners()
	{
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false leaves submit handling to the view; searches start only from
				// text changes.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				tagListView.clearTextFilter();
				if (searchTask != null)
				{
					// A cancelled AsyncTask does not run onPostExecute, so the old task's late
					// results never reach the list.
					searchTask.cancel(true);
				}

				// An empty query clears the list at once instead of starting a search.
				if (TextUtils.isEmpty(newText)) 
				{
					tags.clear();
					tagAdapter.notifyDataSetChanged();
					
					return true;
				}
				
				SearchTagTask task = new SearchTagTask(newText);
				searchTask = task;
				task.execute();
				
				return true;
			}
		});
		
		tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				searchView.clearFocus();
				
				// Position indexes tags directly, which matches the rows because the adapter uses
				// the same list.
				TagItem tag = tags.get(position);
				
				Intent intent = new Intent(getApplicationContext(), PhotoAlbumActivity.class);
				
				intent.putExtra("hashTag", 	  		 	 tag.name);
				// The screen id is sent under the key read from resources in onCreate.
				intent.putExtra(hashTagKey, InstaxUtil.ScreenId.HASH_TAG_PRINT.value);
				
				startActivity(intent);
			}
		});
		
		tagListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any scroll that starts moving drops search focus.
				if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					searchView.clearFocus();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}
		});
		
		cancelText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finishScreen();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finishScreen();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Built for every result, whatever the requestCode and resultCode.
		instaSession = new InstaSession(this);
	}

	@Override
	public void finishScreen()
	{		
		// In list mode the base class closes the screen; in grid mode the list is shown again and
		// the mode switches back without leaving.
		if(mode == SearchMode.SEARCH_LIST_TAG)
		{
			super.finishScreen();
		}
		
		if(mode == SearchMode.SEARCH_GRID_IMAGE)
		{
			this.tagListView.setVisibility(View.VISIBLE);
			mode = SearchMode.SEARCH_LIST_TAG;
		}
	}

	/** Searches Instagram for tags matching the query and fills the tag list. */
	public class SearchTagTask extends AsyncTask<Void, Void, Void>
	{
		private String encodedQuery;
		private List<TagItem> results = new ArrayList<TagItem>();
		
		public SearchTagTask(String query)
		{
			this.encodedQuery = null;
			
			try
			{
				// Spaces become "+", e.g. "cat dog" is sent as "cat+dog"; on failure encodedQuery
				// stays null and searchTags sends nothing.
				this.encodedQuery = URLEncoder.encode(query, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				InstaxUtil.logMessage("HashTagPrintActivity", "URL\u30a8\u30f3\u30b3\u30fc\u30c9\u4e2d\u306b\u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002", e, true);
			}
			
			// This runs on the UI thread when the task is created, so each new query starts from
			// an empty list rather than adding to the last one.
			tags.clear();
		}
		
		/**
		 * Runs on the background thread and appends to results. Any exception is logged, and the
		 * tags added before it stay in results.
		 */
		protected Void searchTags(Void... args)
        {			
			// Without a session or an encoded query, the task finishes with no results.
			if(instaSession != null && encodedQuery != null)
			{
				try
				{
					// The base comes from FlickrApi.getServer, given the Instagram API host; the
					// request path is tags/search, with the query and the access token as
					// parameters.
					String uriStr = FlickrApi.getServer(HashTagPrintActivity.this, "https://api.instagram.com") + "/v1/";
					
					uriStr += "tags/search?q=";
					uriStr += encodedQuery;
					uriStr += "&access_token=";
					uriStr += instaSession.getAccessToken();
					
					URL				    url   	    = new URL(uriStr);
					HttpURLConnection   connection	= (HttpURLConnection)url.openConnection();
					
					connection.setRequestMethod("GET");
			        connection.setDoInput(true);
			        connection.setDoOutput(false);
			        
			        // Sends the request; on an error status getInputStream throws, and the catch
			        // below logs it.
			        connection.getResponseCode();
			        
			        String 		 responseJSON = InstaxUtil.readStreamToString(connection.getInputStream());
			        JSONTokener  jsonTk 	  = new JSONTokener(responseJSON);
			        JSONObject   tagObj 	  = (JSONObject)jsonTk.nextValue();
			        // The response must be an object with a "data" array; otherwise a cast or get
			        // throws and is logged.
			        JSONArray    tagArray = (JSONArray)tagObj.get("data");
			        
			        if(tagArray.length() != 0)
			        {
			        	for(int i = 0; i < tagArray.length(); i++)
			        	{
			        		JSONObject jsonObject = (JSONObject)tagArray.get(i);
			        		
	        				String name 	  = jsonObject.getString("name");
	        				int	   mediaCount = jsonObject.getInt("media_count");
	        				
	        				// Tags without any media are not listed
	        				if(mediaCount <= 0)	continue;
	        				
			        		// Example: {"name":"sunset","media_count":42} becomes
			        		// TagItem("#sunset", 42).
			        		results.add(new TagItem("#" + name, mediaCount));
			        	}
        			}
				}
				catch(Exception e)
				{
					InstaxUtil.logMessage("HashTagPrintActivity", "\u30c7\u30fc\u30bf\u53d6\u5f97\u4e2d\u306b\u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002", e, true);
				}
			}
			
			return null;
        }

		protected void onTagsLoaded(Void arg0)
        {
			super.onPostExecute(arg0);
			
	        // Runs on the UI thread after the background work, so the list shows the tags found by
	        // searchTags.
	        tags.addAll(results);
	        tagAdapter.notifyDataSetChanged();
        }
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			// This AsyncTask hook only delegates, so searchTags runs off the UI thread.
			return searchTags(arg0);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Delegating here makes onTagsLoaded run on the UI thread, which is the only thread
			// where tags is changed.
			onTagsLoaded(result);
		}
	}
}
