/*
 * Runs the drawing screen. Two Slate views are added as the first child of two layout roots. A
 * drawer of tool, pen-type and color buttons shares one ToolButton.ToolCallback, which forwards
 * pen size, color and type to mSlate and records each choice in private preferences. onCreate must
 * run loadSettings before clicking the active tool and pen type, because loadSettings creates
 * mPrefs and picks mActiveTool. Drawings are written as PNGs under the public Pictures directory
 * on a background task; the finished paths queue in mDrawingsToScan, and mMediaScannerClient scans
 * them one at a time and opens a share chooser for the pending share file.
 */
package com.alvidex.stroke;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Stroke's main activity.  Contains a {@link Slate} to draw on, and a HUD of
 * tools to control how to draw.
 */
public class MarkersActivity extends FragmentActivity {

    private static final String TAG = "Stroke";

	private static final boolean DEBUG = true;

	/**
	 * Keys into mPrefs, the activity's private preferences: whether the HUD is shown, the active
	 * tool's tag, the last picked color as an int, and the active pen type's tag.
	 */
	public static final String PREF_LAST_HUDSTATE = "hudup";
	public static final String PREF_LAST_TOOL     = "tool";
	public static final String PREF_LAST_COLOR    = "color";
	public static final String PREF_LAST_TOOL_TYPE  = "tool_type";

    /**
     * Work-in-progress file name: onPause writes it and onCreate reads it back, always in the
     * temporary folder.
     */
    public static final String WIP_FILENAME = "temp_stroke.png";
    /**
     * Both folder names are relative to the public Pictures directory, so the temporary folder is
     * a hidden subfolder of the save folder, e.g. Pictures/Stroke/.temp_stroke/temp_stroke.png.
     */
    public static final String IMAGE_SAVE_DIRNAME = "Stroke";
    public static final String IMAGE_TEMP_DIRNAME = "Stroke/.temp_stroke";

    /**
     * mSlate receives every pen, background, load, save, clear and undo call; mSlate2 is only
     * created and placed in root2.
     */
    private Slate mSlate;
    private Slate mSlate2;

    ToolButton sWhiteboard;
    ToolButton sFeltTip;
    ToolButton sAirbrush;
    ToolButton sWatercolor;
    ToolButton sRealWatercolor;
    private View mToolsView;
    private View mColorsView;
    private View mRecentColorsView;
    private LinearLayout statusBar;
    View full;
    /**
     * Last button passed to setPenMode.
     */
    ToolButton chosenTool;
    /**
     * Recent color slot 1, read by loadSettings and matched against every swatch's color.
     */
    int color;
    /**
     * Previous active swatch when a recent swatch is picked, so it can be deactivated.
     */
    private ToolButton mRecentLastColor;
    private View mRecentColorsView2;
    private View mLogoView;
    /**
     * Active/last pairs per button group: each callback moves the active button into last, then
     * deactivates last if it differs, so at most one button per group stays active; restore uses
     * the last button to step back.
     */
    private ToolButton mActiveTool;
    private ToolButton mActiveColor;
    private ToolButton mActivePenType;
    private SharedPreferences mPrefs;
    private ToolButton mLastTool;
    private ToolButton mLastColor;
    private ToolButton mLastPenType;

    /**
     * Request code passed to requestPermissions for the storage write permission.
     */
    int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Default shared preferences, separate from mPrefs; they hold flags such as firstBoot,
     * firstBootTransparent, firstBootColors, mHasAllColors, mIsPremium and squareOnFirst.
     */
    SharedPreferences recentColors;
    /**
     * Written only by the KitKat branches of setHUDVisibility; sent as the "immersive" extra to
     * the colors intro screen.
     */
    boolean isItImmersive = false;

    static final String TAGE = "BillingStroke";
    static final String SKU_ALLCOLORS = "stroke_allcolors";
    static final String SKU_PREMIUM = "stroke_fullapp";
	static final String SKU_WATERCOLOR = "stroke_brush_oil";
	static final String SKU_AIRBRUSH = "stroke_brush_airspray";
	static final String SKU_FELTTIP = "stroke_brush_marker";

    // request code for picking an image, and whether one was just loaded
    static final int LOAD_IMAGE = 1000;
    /**
     * Set by loadImageFromContentUri; when onCreate builds a new Slate with this set, it skips
     * restoring the work-in-progress file and clears the flag.
     */
    private boolean mJustLoadedImage = false;

    // render the HUD views in software
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupLayers() {
        // Layouts that have a combined hud view use it; otherwise the separate tools and colors
        // views get the software layer. All these fields must already be found, as onCreate does
        // before calling this.
        if (mComboHudView != null) {
            mComboHudView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            mToolsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mColorsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mActionBarView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPersistActionBarView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Stores the "squareOnFirst" preference; when set, the last picked color
     * is also pushed to the recent colors first.
     */
    public void setSquareOnFirst(Boolean squareOnFirst) {
        // With true, the last color from mPrefs (0 if none was saved) is pushed to the recent
        // colors before the flag is written. That read needs mPrefs, so loadSettings must have
        // run.
        if (squareOnFirst)
            Functions.setRecentColor(getBaseContext(), mPrefs.getInt(PREF_LAST_COLOR, 0));

        // get default shared preference for storing recent color history
        SharedPreferences recentColors = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor recentColorsEditor = recentColors.edit();

        recentColorsEditor.putBoolean("squareOnFirst", squareOnFirst);

        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        recentColorsEditor.apply();

    }

    /**
     * Switches the newly active tool's icon to its "1" drawable after resetting the old tool's
     * icon; passing "just_set" as oldtool skips the reset.
     */
    private void setToolImageView(String tool, String oldtool){
	    ImageView ivWhiteboard = (ImageView) findViewById(R.id.iv_whiteboard);
	    ImageView ivFeltTip = (ImageView) findViewById(R.id.iv_feltTip);
	    ImageView ivAirBrush = (ImageView) findViewById(R.id.iv_airbrush);
	    ImageView ivWatercolor = (ImageView) findViewById(R.id.iv_watercolor);

		// When tool and oldtool are the same tag, as loadSettings passes, the reset runs first and
		// the set below wins, so the icon ends in its active drawable.
		if(!oldtool.equals("just_set")){
			setResetToolImageView(oldtool);
		}

		// Only the tags s_whiteboard, s_feltTip, s_airbrush and s_watercolor change an icon; any
		// other tag leaves all four untouched.
		if (tool.equals("s_whiteboard"))
			ivWhiteboard.setImageResource(R.drawable.d_whitemarker1);
        else if (tool.equals("s_feltTip"))
            ivFeltTip.setImageResource(R.drawable.d_marker1);
        else if (tool.equals("s_airbrush"))
            ivAirBrush.setImageResource(R.drawable.d_air1);
        if (tool.equals("s_watercolor"))
            ivWatercolor.setImageResource(R.drawable.d_oil1);

	}

	/**
	 * Puts one tool's icon back to its "2" drawable; unknown tags do nothing.
	 */
	private void setResetToolImageView(String tool){
		ImageView ivWhiteboard = (ImageView) findViewById(R.id.iv_whiteboard);
		ImageView ivFeltTip = (ImageView) findViewById(R.id.iv_feltTip);
		ImageView ivAirBrush = (ImageView) findViewById(R.id.iv_airbrush);
		ImageView ivWatercolor = (ImageView) findViewById(R.id.iv_watercolor);

		if (tool.equals("s_whiteboard"))
			ivWhiteboard.setImageResource(R.drawable.d_whitemarker2);
        else if (tool.equals("s_feltTip"))
            ivFeltTip.setImageResource(R.drawable.d_marker2);
        else if (tool.equals("s_airbrush"))
            ivAirBrush.setImageResource(R.drawable.d_air2);
        else if (tool.equals("s_watercolor"))
            ivWatercolor.setImageResource(R.drawable.d_oil2);

	}

    /**
     * Looks up the platform dimension by name. An identifier of 0 means no such resource, and the
     * method then returns 0, so padding based on it adds nothing.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup for the navigation bar height; returns 0 when the resource is not found.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // get default shared preference for storing recent color history
        recentColors = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // On first boot the recent colors are seeded with black and the intro screen is opened on
        // top. The firstBoot flag is not cleared here.
        if (recentColors.getBoolean("firstBoot", true)) {
            Functions.setRecentColor(getBaseContext(), Color.BLACK);
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
        }

        // The permission request does not block, so onCreate goes on. Saves that run before the
        // permission is granted are skipped by the checks in onPause and saveDrawing.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        }

        Functions.giveItToMe(true,0);

        // Copies the current window attributes and changes only the pixel format to 32-bit RGBA
        // before writing them back.
        Window win = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(win.getAttributes());
        lp.format = PixelFormat.RGBA_8888;
        win.setAttributes(lp);

	    // Window features must be requested before setContentView adds content.
	    win.requestFeature(Window.FEATURE_NO_TITLE);

        // Cached SDK level for the KitKat checks here and in setHUDVisibility.
        API_LEVEL = android.os.Build.VERSION.SDK_INT;

        setContentView(R.layout.main);

        if (API_LEVEL >= Build.VERSION_CODES.KITKAT)
        {
            // Translucent system bars let the layout extend beneath them; setHUDVisibility then
            // sizes statusBar and the panel padding from the bar heights.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Reuses a Slate handed back across a configuration change. Otherwise it builds a new
        // Slate and paints the work-in-progress PNG onto it, unless an image was just imported.
        mSlate = (Slate) getLastNonConfigurationInstance();
	    if (mSlate == null) {
		    mSlate = new Slate(this);
            if (!mJustLoadedImage) {
                // restore the work in progress
                loadDrawing(WIP_FILENAME, true);
            } else {
                mJustLoadedImage = false;
            }
	    }

        // mSlate2 gets no tools, loads or saves; it is only placed in root2.
        if(mSlate2 == null) {
            mSlate2 = new Slate(this);
        }

        root2 = (ViewGroup)findViewById(R.id.root2);
        // Index 0 puts each Slate before the layout's own children, so they draw on top of it.
        root2.addView(mSlate2, 0);

	    root = (ViewGroup) findViewById(R.id.root);
	    root.addView(mSlate, 0);

	    // Created here but connected only on demand, once onPostExecute has a saved path to scan.
	    mMediaScannerConnection = new MediaScannerConnection(this, mMediaScannerClient);

	    if (icicle != null)
	        onRestoreInstanceState(icicle);

	    mActionBarView = findViewById(R.id.actionbar);
	    mPersistActionBarView = findViewById(R.id.persistactionbar);
	    mComboHudView = findViewById(R.id.hud);
	    mToolsView = findViewById(R.id.tools);
	    mColorsView = findViewById(R.id.colors);
	    mRecentColorsView = findViewById(R.id.recentcolors);
	    mRecentColorsView2 = findViewById(R.id.recentcolors2);
	    mLogoView = findViewById(R.id.logo);

	    // The color panel starts hidden. colorsButton shows it; picking a palette color or closing
	    // the drawer hides it again.
	    mColorsView.setVisibility(View.GONE);

        mDrawerLayout = (DrawerLayouter) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
	    {
		    @Override public void onDrawerSlide(View view, float slideOffset) {}

		    // The transparent intro opens each time the drawer opens while firstBootTransparent is
		    // still true and neither mHasAllColors nor mIsPremium is set.
		    @Override public void onDrawerOpened(View view) {
                if (recentColors.getBoolean("firstBootTransparent", true) && !recentColors.getBoolean("mHasAllColors", false) && !recentColors.getBoolean("mIsPremium", false))
                {
                    Intent intent = new Intent(MarkersActivity.this, StartActivityTransparent.class);
                    startActivity(intent);
                }
                // deactivate the active swatch while square-on-first is set
                if (Functions.getSquareOnFirst(getBaseContext())) {
                    mActiveColor.deactivate();
                }
            }

		    // Closing the drawer hides the palette and pushes the last picked color into the
		    // recent colors through setSquareOnFirst(true).
		    @Override public void onDrawerClosed(View view) {
                mColorsView.setVisibility(View.GONE);
                setSquareOnFirst(true);
            }

		    @Override public void onDrawerStateChanged(int newState) {}
	    });

        // Must come after the HUD view lookups above, since setupLayers uses those fields.
        setupLayers();

        // Opens the colors intro while firstBootColors is true, shows the palette, and pushes the
        // last picked color from mPrefs into the recent colors.
        Button colorsButton = (Button) findViewById(R.id.cenaDasCores);
        colorsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (recentColors.getBoolean("firstBootColors", true)){
                    Intent intent = new Intent(MarkersActivity.this, StartActivityColors.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("immersive",isItImmersive);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                mColorsView.setVisibility(View.VISIBLE);

                int newColor = mPrefs.getInt(PREF_LAST_COLOR, 0);
                Functions.setRecentColor(getBaseContext(), newColor);
            }
        });

        // One callback is shared by every palette swatch, recent swatch and tool button. Its
        // methods keep the active/last pairs in step and persist the choice.
        final ToolButton.ToolCallback toolCB = new ToolButton.ToolCallback()
	    {
	        // Example: whiteboard is active and felt tip is tapped. mLastTool becomes whiteboard
	        // and mActiveTool felt tip; whiteboard is deactivated, "s_feltTip" is saved and the
	        // icons swap. Tapping the active tool again still sets the pen size but saves nothing.
	        @Override public void setPenMode(ToolButton tool, float min, float max)
	        {
		        chosenTool = tool;
			    mSlate.setPenSize(min, max);

                mLastTool = mActiveTool;
                mActiveTool = tool;

                if (mLastTool != mActiveTool) {
                    mLastTool.deactivate();
                    mPrefs.edit().putString(PREF_LAST_TOOL, (String) mActiveTool.getTag()).apply();
                    setToolImageView((String) mActiveTool.getTag(),(String) mLastTool.getTag());
                }
            }

	        // recentColor is false for palette swatches and true for recent swatches, which also
	        // pass their slot in recentNumber.
	        @Override public void setPenColor(ToolButton tool, int color, boolean recentColor, Integer recentNumber)
	        {

                // Order matters. setSquareOnFirst(true) runs while PREF_LAST_COLOR still holds the
                // old color, so picking blue after red first pushes red into the recent colors;
                // blue is then saved and pushed only if a different swatch was picked.
                if (!recentColor) {
                    MarkersActivity.this.setPenColor(color);

                    setSquareOnFirst(true);

                    mLastColor = mActiveColor;
                    mActiveColor = tool;

                    if (mLastColor != mActiveColor) {
                        mLastColor.deactivate();
                        // remember the last color picked

                        mPrefs.edit().putInt(PREF_LAST_COLOR, color).apply();

                        Functions.setRecentColor(getBaseContext(), color);

                    }

                    mColorsView.setVisibility(View.GONE);
                    mToolsView.setVisibility(View.VISIBLE);
                }

                // Recent swatches never push to the recent list; they only apply the color and
                // store it in mPrefs, so the recent order stays as it was.
                if (recentColor) {
                    Boolean freeUser;
                    // A user counts as free only when both mHasAllColors and mIsPremium are false.
                    if (!recentColors.getBoolean("mHasAllColors", false) && !recentColors.getBoolean("mIsPremium", false))
                        freeUser = true;
                    else
                        freeUser = false;
                    if (freeUser){ // mHasAllColors is false
                        // Free users can only use recent slots 1 and 2; taps on any other slot are
                        // ignored.
                        if (recentNumber == 1 || recentNumber == 2) {
                            // Writes squareOnFirst as false without pushing a color, since the
                            // push happens only for true.
                            setSquareOnFirst(false);
                            mRecentLastColor = mActiveColor;
                            mDrawerLayout.invalidate();
                            mActiveColor = tool;
                            MarkersActivity.this.setPenColor(color);
                            if (mRecentLastColor != mActiveColor) {
                                mRecentLastColor.deactivate();
                            }
                            mPrefs.edit().putInt(PREF_LAST_COLOR, color).apply();
                            mDrawerLayout.refreshDrawableState();
                            mDrawerLayout.recomputeViewAttributes(mRecentColorsView);
                        }
                    }
                    else {
                        setSquareOnFirst(false);
                        mRecentLastColor = mActiveColor;
                        mDrawerLayout.invalidate();
                        mActiveColor = tool;
                        MarkersActivity.this.setPenColor(color);
                        if (mRecentLastColor != mActiveColor) {
                            mRecentLastColor.deactivate();
                        }
                        mPrefs.edit().putInt(PREF_LAST_COLOR, color).apply();
                        mDrawerLayout.refreshDrawableState();
                        mDrawerLayout.recomputeViewAttributes(mRecentColorsView);
                    }

                }

            }

	        @Override public void setPenType(ToolButton tool, int penType)
	        {
        	    MarkersActivity.this.setPenType(penType);

                mLastPenType = mActivePenType;
                mActivePenType = tool;

                if (mLastPenType != mActivePenType) {
                    mLastPenType.deactivate();
                    mPrefs.edit().putString(PREF_LAST_TOOL_TYPE, (String) mActivePenType.getTag()).apply();
                }
            }

	        // Tapping the already active tool or color again reverts to the previous one, when one
	        // differs. The saved tag or color is read after the click, so it reflects whatever the
	        // click left active.
	        @Override public void restore(ToolButton tool)
	        {
                if (tool == mActiveTool && tool != mLastTool) {
                    mLastTool.click();  // Lets change the "Last" active tool
                    mPrefs.edit().putString(PREF_LAST_TOOL, (String) mActiveTool.getTag()).apply();
                }
                else if (tool == mActiveColor && tool != mLastColor) {
                    // The color in mPrefs is pushed to the recent colors, and recent slot 1 is
                    // then stored as the last color.
                    mLastColor.click(); // Lets change the "Last" active Color
                    Functions.setRecentColor(getBaseContext(), mPrefs.getInt(PREF_LAST_COLOR, 0));
                    mPrefs.edit().putInt(PREF_LAST_COLOR, Functions.getRecentColor(getBaseContext(),1)).apply();
                }
            }

	        @Override public void setBackgroundColor(ToolButton tool, int color)
	        {
		        mSlate.setDrawingBackground(color);
	        }
        };

        // For each view in the color sub HUDs apply the callback, so the list
        // of swatches isn't hardcoded.

         for (Object group : new View[] { mColorsView }){
            MarkersActivity.descend((ViewGroup)group, new ViewFunc() {
                public void apply(View v) {
                    ToolButton.SwatchButton swatch = (ToolButton.SwatchButton) v;
                    if (swatch != null)
                        swatch.setCallback(toolCB);
                }
            });
        }

        // Same wiring for both recent-color rows, whose leaves must all be recent swatch buttons.
        for (Object group : new View[] { mRecentColorsView }){
            MarkersActivity.descend((ViewGroup)group, new ViewFunc() {
                public void apply(View v) {
                    ToolButton.RecentSwatchButton swatch = (ToolButton.RecentSwatchButton) v;

                    if (swatch != null)
                        swatch.setCallback(toolCB);
                }
            });
        }

        for (Object group : new View[] { mRecentColorsView2 }){
            MarkersActivity.descend((ViewGroup)group, new ViewFunc() {
                public void apply(View v) {
                    ToolButton.RecentSwatchButton swatch = (ToolButton.RecentSwatchButton) v;
                    if (swatch != null)
                        swatch.setCallback(toolCB);
                }

            });
        }

		// hook up the callbacks for the contained tools also
        sWhiteboard     = ((ToolButton)findViewById(R.id.s_whiteboard));
        // The null checks let a layout leave out any of these tools.
        if (sWhiteboard != null) sWhiteboard.setCallback(toolCB);

        sFeltTip = ((ToolButton)findViewById(R.id.s_feltTip));
        if (sFeltTip != null) sFeltTip.setCallback(toolCB);

        sAirbrush       = ((ToolButton)findViewById(R.id.s_airbrush));
        if (sAirbrush != null) sAirbrush.setCallback(toolCB);

        sWatercolor     = ((ToolButton)findViewById(R.id.s_watercolor));
        if (sWatercolor != null) sWatercolor.setCallback(toolCB);

        // The whiteboard button is the starting pen type and also the starting last pen type, so
        // the first setPenType call has a button to compare against.
        mActivePenType = mLastPenType = sWhiteboard;

        // load the right tool/color
        loadSettings();

        // These clicks must follow loadSettings, which creates mPrefs and chooses mActiveTool.
        mActiveTool.click();
        mActivePenType.click();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAGE, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only a LOAD_IMAGE result of RESULT_OK imports an image; cancelled picks and other
        // request codes do nothing.
        switch (requestCode) {
            case LOAD_IMAGE:
                if (resultCode == RESULT_OK) {
                    loadImageFromIntent(data);
                }
                break;
        }
    }

    private void loadSettings()
	{
	    // getPreferences opens a preferences file private to this activity, separate from the
	    // default preferences in recentColors.
	    mPrefs = getPreferences(MODE_PRIVATE);

		// check for the last tool setting
	    final String toolTag = mPrefs.getString(PREF_LAST_TOOL, null);
	    // The tool is found by the tag saved in setPenMode; a missing or unknown tag falls back to
	    // the whiteboard button by id.
	    if (toolTag != null) mActiveTool = (ToolButton) mToolsView.findViewWithTag(toolTag);

	    // resort to the default tool, whiteboard
        if (mActiveTool == null) mActiveTool = (ToolButton) mToolsView.findViewById(R.id.s_whiteboard);

        // also set last tool, just in case
	    mLastTool = mActiveTool;

        if (mActiveTool != null) {
            mActiveTool.click();

			// Both tags are the same here; see setToolImageView.
			setToolImageView((String)mActiveTool.getTag(),(String)mLastTool.getTag());
        }
        // The active swatch is found by value: the first recent color is compared with every
        // swatch's color.
        color = Functions.getRecentColor(getBaseContext(),1);

        // Each of the three scans overwrites mActiveColor on a match. The last matching leaf wins,
        // so a match in mRecentColorsView2 beats one in the palette. With no match, mActiveColor
        // keeps its previous value and nothing is clicked.
        MarkersActivity.descend((ViewGroup) mColorsView, new ViewFunc() {
            public void apply(View v) {
                ToolButton.SwatchButton swatch = (ToolButton.SwatchButton) v;
                if (swatch != null) {
                    if (color == swatch.color) {
                        mActiveColor = swatch;
                    }
                }
            }
        });

        MarkersActivity.descend((ViewGroup) mRecentColorsView, new ViewFunc() {
            public void apply(View v) {
                ToolButton.RecentSwatchButton swatch = (ToolButton.RecentSwatchButton) v;
                if (swatch != null) {
                    if (color == swatch.color) {
                        mActiveColor = swatch;
                    }
                }
            }
        });

        MarkersActivity.descend((ViewGroup) mRecentColorsView2, new ViewFunc() {
            public void apply(View v) {
                ToolButton.RecentSwatchButton swatch = (ToolButton.RecentSwatchButton) v;
                if (swatch != null) {
                    if (color == swatch.color) {
                        mActiveColor = swatch;
                    }
                }
            }
        });

        // Last and active start equal, so restore has nothing to revert until a different color is
        // picked.
        mLastColor = mActiveColor;
        mRecentLastColor = mActiveColor;

	    if (mActiveColor != null) mActiveColor.click();

        // restore the HUD state
	    setHUDVisibility(mPrefs.getBoolean(PREF_LAST_HUDSTATE, true), false);
    }

    @Override public void onPause()
    {
	    super.onPause();

            // The work in progress is saved only once firstBoot has been cleared and the write
            // permission is held. The save passes temporary as true, so it goes to the hidden
            // folder.
            boolean freshInstall = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("firstBoot", true);
            if (!freshInstall &&
                    (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                saveDrawing(WIP_FILENAME, true);
            }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Until the transparent intro has been seen by a free user, 0 and then black are pushed
        // into the recent colors, and setSquareOnFirst(true) pushes the last picked color after
        // them.
        if (recentColors.getBoolean("firstBootTransparent", true) && !recentColors.getBoolean("mHasAllColors", false) && !recentColors.getBoolean("mIsPremium", false)) {
            Log.d("doingColor", "1");
            Functions.setRecentColor(getBaseContext(), 0);
            Functions.setRecentColor(getBaseContext(), Color.BLACK);
            setSquareOnFirst(true);

        }

        String orientation = getString(R.string.orientation);
        // The orientation comes from a string resource: exactly "landscape" locks landscape, and
        // any other value locks portrait.
        setRequestedOrientation("landscape".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onAttachedToWindow() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override protected void onStop()
	{
	    super.onStop();
    }

    /**
     * Formats a bundle for logging. Null gives "null"; otherwise every key is written with "=("
     * and its value, separated by single spaces, inside "Bundle{" and "}".
     */
    private String dumpBundle(Bundle b)
	{
	    if (b == null) return "null";
	    StringBuilder sb = new StringBuilder("Bundle{");
	    boolean first = true;
	    for (String key : b.keySet())
	    {
	        if (!first) sb.append(" ");
	        first = false;
	        sb.append(key + "=(");
	        sb.append(b.get(key));
	    }
	    sb.append("}");
	    return sb.toString();
	}

        @Override
        protected void onStart() {
            super.onStart();
            final Intent startIntent = getIntent();
            Log.d(TAG, "starting with intent=" + startIntent + " extras=" + dumpBundle(startIntent.getExtras()));
            final String action = startIntent.getAction();
            // onStart runs on every return to the foreground and reads the same start intent, so an
            // EDIT or SEND start is imported once and the intent then reads as a plain start.
            if (action.equals(Intent.ACTION_EDIT)) {
                // Both imports clear mSlate first. EDIT reads the image URI from the intent data
                // and SEND reads it from EXTRA_STREAM.
                mSlate.clear();
                loadImageFromIntent(startIntent);
                startIntent.setAction(Intent.ACTION_MAIN);
            } else if (action.equals(Intent.ACTION_SEND)) {
                mSlate.clear();
                loadImageFromContentUri((Uri) startIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                startIntent.setAction(Intent.ACTION_MAIN);
            }
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle)
	{
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle)
	{
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    final boolean result;
	    // The menu key toggles the HUD with animation and consumes the event; every other key goes
	    // to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_MENU)
	    {
	        setHUDVisibility(!getHUDVisibility(), true);
	        result = true;
	    }
	    else { result = super.onKeyDown(keyCode, event); }
	    return result;
    }

    private View mActionBarView;
    private View mPersistActionBarView;
    private View mComboHudView;
    /**
     * Created on the first clickOverflow and then reused. hideOverflow dismisses it, so callers
     * that hide the overflow need it to exist already.
     */
    private Dialog mMenuDialog;

    public void clickLogo(View v)
    {
        // Opens the drawer from the left edge.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void clickFullscreen(View v)
    {
        setHUDVisibility(!getHUDVisibility(), true);
    }

    public boolean getHUDVisibility()
    {
        // After a hide animation ends the bar is GONE. While the animation is still running it
        // stays VISIBLE, so this keeps reporting shown until onAnimationEnd.
        return mActionBarView.getVisibility() == View.VISIBLE;
    }

    /**
     * SDK level cached in onCreate.
     */
    int API_LEVEL;

    private DrawerLayouter mDrawerLayout;
    ViewGroup root; ViewGroup root2;

	/**
	 * On KitKat and later, hiding turns on sticky immersive mode and showing turns it off. Both
	 * branches look up statusBar, set its height and pad the tool and color panels by the bar
	 * heights. statusBar is assigned only in these KitKat branches, and only KitKat code reads it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setHUDVisibility(boolean show, boolean animate)
    {

        if (!show)
        {
            if (API_LEVEL >= Build.VERSION_CODES.KITKAT)
            {
                // immersive mode
                root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                statusBar = (LinearLayout) findViewById(R.id.statusBar);
                ViewGroup.LayoutParams params = statusBar.getLayoutParams();
                params.height = getStatusBarHeight();

                // Tablets pad only the top. Phones also pad the bottom, e.g. a 24px status bar and
                // a 48px navigation bar give a padding of 0, 24, 0, 48.
                boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
                if (tabletSize) {
                    LinearLayout toolsView = (LinearLayout) findViewById(R.id.toolsImmersive);
                    toolsView.setPadding(0, getStatusBarHeight(), 0, 0);

                    LinearLayout colorsView = (LinearLayout) findViewById(R.id.colorsImersive);
                    colorsView.setPadding(0, getStatusBarHeight(), 0, 0);
                }
                else
                {
                    LinearLayout toolsView = (LinearLayout) findViewById(R.id.toolsImmersive);
                    toolsView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

                    LinearLayout colorsView = (LinearLayout) findViewById(R.id.colorsImersive);
                    colorsView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
                }

                isItImmersive = true;
            }

            // The hide animation fades the logo to 0.3, fades the persistent bar in to 0.5 and
            // fades the action bar out, then sets the action bar to GONE once it ends.
            if (animate) {
                if (API_LEVEL >= Build.VERSION_CODES.KITKAT) {
                    AnimatorSet statusBarAnimator = new AnimatorSet();
                    statusBarAnimator.play(ObjectAnimator.ofFloat(statusBar, "alpha", 1f, 0f));
                    statusBarAnimator.start();
                }

                AnimatorSet hudAnimator = new AnimatorSet();

                hudAnimator.play(ObjectAnimator.ofFloat(mLogoView, "alpha", 1f, 0.3f))
                        .with(ObjectAnimator.ofFloat(mPersistActionBarView, "alpha", 0f, 0.5f))
                        .with(ObjectAnimator.ofFloat(mActionBarView, "alpha", 1f, 0f));

                // The persistent bar must be visible before its fade starts, or the fade-in would
                // not be seen.
                mPersistActionBarView.setVisibility(View.VISIBLE);
                hudAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mActionBarView.setVisibility(View.GONE);
                    }
                });
                hudAnimator.start();
            } else {
                // Without animation the same end state is set at once.
                mActionBarView.setVisibility(View.GONE);
                if (API_LEVEL >= Build.VERSION_CODES.KITKAT) {
                    statusBar.setAlpha(0);
                }
                mLogoView.setAlpha(0.3f);
                mPersistActionBarView.setAlpha(0.5f);
            }
        }
        else
        {
            if (API_LEVEL >= Build.VERSION_CODES.KITKAT) {
                // leave immersive mode
                root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                statusBar = (LinearLayout) findViewById(R.id.statusBar);
                ViewGroup.LayoutParams params = statusBar.getLayoutParams();
                params.height = getStatusBarHeight();

                RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainLayout);
                mainView.setPadding(0,0,0,getNavigationBarHeight());

                boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
                if (tabletSize) {
                    LinearLayout toolsView = (LinearLayout) findViewById(R.id.toolsImmersive);
                    toolsView.setPadding(0, getStatusBarHeight(), 0, 0);

                    LinearLayout colorsView = (LinearLayout) findViewById(R.id.colorsImersive);
                    colorsView.setPadding(0, getStatusBarHeight(), 0, 0);
                }
                else {
                    LinearLayout toolsView = (LinearLayout) findViewById(R.id.toolsImmersive);
                    toolsView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

                    LinearLayout colorsView = (LinearLayout) findViewById(R.id.colorsImersive);
                    colorsView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
                }
                isItImmersive = false;
            }
            // The action bar is made visible before its fade-in; the persistent bar is set to GONE
            // only after the animation ends.
            mActionBarView.setVisibility(View.VISIBLE);
            if (animate)
            {

                if (API_LEVEL >= Build.VERSION_CODES.KITKAT)
                {
                    AnimatorSet statusBarAnimator = new AnimatorSet();
                    statusBarAnimator.play(ObjectAnimator.ofFloat(statusBar, "alpha", 0f, 1f));
                    statusBarAnimator.start();
                }

                AnimatorSet hudAnimator = new AnimatorSet();
                hudAnimator.play(ObjectAnimator.ofFloat(mLogoView, "alpha", 0.3f, 1f))
                        .with(ObjectAnimator.ofFloat(mPersistActionBarView, "alpha", 0.5f, 0f))
                        .with(ObjectAnimator.ofFloat(mActionBarView, "alpha", 0f, 1f));
                hudAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mPersistActionBarView.setVisibility(View.GONE);
                    }
                });
                hudAnimator.start();
            } else {
                mPersistActionBarView.setVisibility(View.GONE);
                if (API_LEVEL >= Build.VERSION_CODES.KITKAT) {
                    statusBar.setAlpha(1f);
                }
                mLogoView.setAlpha(1f);
            }
        }
        // Every call saves the state, and loadSettings restores it on the next start.
        mPrefs.edit().putBoolean(PREF_LAST_HUDSTATE, show).apply();
    }

    public void clickClear(View v)
    {
        mSlate.clear();
    }

    public void clickClear2(View v)
    {
        // Dismisses the overflow menu before acting, like the other handlers whose names end in 2,
        // plus clickShare and clickLoad.
        hideOverflow();
        mSlate.clear();
    }

    public boolean loadDrawing(String filename)

    {
        // The one-argument form loads from the visible save folder.
        return loadDrawing(filename, false);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public File getPicturesDirectory() {
        // Public Pictures directory on shared external storage; every load and save path is built
        // under it.
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return picturesDir;
    }

    /**
     * Returns true only when the folder exists and the file decodes. A missing folder, a missing
     * file or undecodable data all give false and leave mSlate as it was.
     */
    public boolean loadDrawing(String filename, boolean temporary)
	{
        final File picturesDir = getPicturesDirectory();
        final File drawingsDir = new File(picturesDir, temporary ? IMAGE_TEMP_DIRNAME : IMAGE_SAVE_DIRNAME);
        final String filePath = new File(drawingsDir, filename).toString();
        Log.d(TAG, "loadDrawing: " + filePath);
        if (drawingsDir.exists())
		{
            // No dithering, a full 32-bit ARGB config and no density scaling, so the bitmap keeps
            // the saved file's exact pixels and size.
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inScaled = false; // don't scale the bits to match the display
            final Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
            if (bitmap != null)
			{
                mSlate.paintBitmap(bitmap);
                return true;
            }
        }
        return false;
    }

    public void saveDrawing(String filename)
	{
		saveDrawing(filename, false);
	}

	public void saveDrawing(String filename, boolean temporary)
	{
		saveDrawing(filename, temporary, false, false, false);
	}

    /**
     * The bitmap is copied on the UI thread, passing !temporary to copyBitmap. The file is then
     * written on an AsyncTask. Without the permission, nothing is written and the permission is
     * requested instead.
     */
    public void saveDrawing(final String filename, final boolean temporary, final boolean animate, final boolean share, final boolean clear)
	{
	    final Bitmap localBits = mSlate.copyBitmap(!temporary);
		if (localBits == null)
		{
			Log.e(TAG, "save: null bitmap");
		}
		else
		{
            if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... arg0) {
                        String fn = null;
                        try {
                            final File picturesDir = getPicturesDirectory();
                            final File drawingsDir = new File(picturesDir, temporary ? IMAGE_TEMP_DIRNAME : IMAGE_SAVE_DIRNAME);
                            // The .nomedia marker is written only when the temporary folder is
                            // being created; an existing folder is reused as it is.
                            if (!drawingsDir.exists()) {
                                if (!drawingsDir.mkdirs()) {
                                    throw new IOException("cannot create dirs: " + drawingsDir);
                                }

                                // make a .nomedia file so these aren't scanned by the gallery
                                if (temporary) {
                                    final File noMediaFile = new File(drawingsDir, ".nomedia");
                                    if (!noMediaFile.exists()) {
                                        final OutputStream noMedia = new FileOutputStream(noMediaFile);
                                        noMedia.write('\n');
                                        noMedia.close();
                                    }
                                }
                            }
                            final File file = new File(drawingsDir, filename);
                            Log.d(TAG, "save: saving " + file);
                            OutputStream os = new FileOutputStream(file);
                            // PNG is lossless, so the quality argument of 0 is ignored. The copy
                            // is recycled once written, since the task is its only user.
                            localBits.compress(Bitmap.CompressFormat.PNG, 0, os);
                            localBits.recycle();
                            os.close();
                            fn = file.toString();
                        } catch (IOException e) {
                            Log.e(TAG, "save: error: " + e);
                        }
                        return fn;
                    }

                    @Override
                    protected void onPostExecute(String fn) {
                        if (fn != null) {
                            // onPostExecute runs on the UI thread. The queue is locked because the
                            // scanner callbacks drain the same list.
                            synchronized (mDrawingsToScan) {
                                mDrawingsToScan.add(fn);

                                if (share) {
                                    mPendingShareFile = fn;
                                }

                                if (!mMediaScannerConnection.isConnected()) mMediaScannerConnection.connect();
                            }
                        }

                        // The clear runs whether or not the write succeeded.
                        if (clear)
                            mSlate.clear();

                    }
                }.execute();

            } else
                requestPermission();
		}
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    public void clickSave(View v) {
        // Empty drawings are not saved. The file is named from the current time in milliseconds,
        // e.g. 123456789.png. The toast appears and the view is re-enabled as soon as the write is
        // scheduled, before it finishes.
        if (!mSlate.isEmpty()) {
            v.setEnabled(false);
            final String filename = System.currentTimeMillis() + ".png";
            saveDrawing(filename);
            Toast.makeText(this, "Drawing saved: " + filename, Toast.LENGTH_SHORT).show();

            v.setEnabled(true);
        }
    }

    public void clickSave2
            (View v) {
        hideOverflow();
        // Same as clickSave, after dismissing the overflow menu.
        if (!mSlate.isEmpty()) {
            v.setEnabled(false);
            final String filename = System.currentTimeMillis() + ".png";
            saveDrawing(filename);
            Toast.makeText(this, "Drawing saved: " + filename, Toast.LENGTH_SHORT)
                    .show();

            v.setEnabled(true);
        }
    }

    /**
     * Accepts either a View or a MenuItem; null and any other type are ignored.
     */
    private void setThingyEnabled(Object v, boolean enabled)
	{
	    if (v != null)
	    {
	        if (v instanceof View) ((View)v).setEnabled(enabled);
            else if (v instanceof MenuItem) ((MenuItem)v).setEnabled(enabled);
        }
    }

    /**
     * share=true makes the saved path the pending share file, so the chooser opens once the
     * scanner finishes with it. Unlike saving, there is no empty check.
     */
    public void clickShare(View v) {
        hideOverflow();
        setThingyEnabled(v, false);
        final String filename = System.currentTimeMillis() + ".png";
        saveDrawing(filename, false, false, true, false);
        setThingyEnabled(v, true);
    }

    public void clickShare2(View v) {
        setThingyEnabled(v, false);
        final String filename = System.currentTimeMillis() + ".png";
        saveDrawing(filename, false, false, true, false);
        setThingyEnabled(v, true);
    }

    public void clickLoad(View unused) {
        hideOverflow();
        // The picked image returns through onActivityResult under LOAD_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, LOAD_IMAGE);
    }

    public void clickLoad2(View unused) {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, LOAD_IMAGE);
    }

    public void clickUndo(View unused) {
        mSlate.undo();
    }

    /**
     * Saved paths waiting to be scanned, first in first out. The list object itself is the lock
     * for it and for mPendingShareFile.
     */
    private LinkedList<String> mDrawingsToScan = new LinkedList<String>();

    private void showOverflow() {
        mMenuDialog.show();
    }

    private void hideOverflow() {
        mMenuDialog.dismiss();
    }

    public void clickOverflow(View v)
	{
	    // The dialog is built once: no title, top-right, sized to its content, no dimming behind,
	    // and dismissed by touches outside. Later calls only show it again.
	    if (mMenuDialog == null)
        {
	        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        final View layout = inflater.inflate(R.layout.overflow_menu, null);
	        mMenuDialog = new Dialog(this);

	        Window dialogWin = mMenuDialog.getWindow();
	        // The feature request must precede setContentView on the dialog.
	        dialogWin.requestFeature(Window.FEATURE_NO_TITLE);
	        dialogWin.setGravity(Gravity.TOP | Gravity.RIGHT);
	        WindowManager.LayoutParams winParams = dialogWin.getAttributes();

		    winParams.width  = WindowManager.LayoutParams.WRAP_CONTENT;
		    winParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		    winParams.y = 0;
		    dialogWin.setAttributes(winParams);
            dialogWin.setWindowAnimations(android.R.style.Animation_Dialog);
            dialogWin.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // no dimming behind the menu
	        mMenuDialog.setCanceledOnTouchOutside(true);
	        mMenuDialog.setContentView(layout);
        }
        showOverflow();
    }

    // Share Stuff

    protected MediaScannerConnection mMediaScannerConnection;
    /**
     * Only one share can be pending; a second share saved before the first scan completes replaces
     * the first path.
     */
    private String mPendingShareFile;

    /**
     * Connecting starts a chain: each completed scan triggers the next, and an empty queue
     * disconnects. Example: with a and b queued, the connection scans a, its completion scans b,
     * and b's completion finds the queue empty and disconnects.
     */
    private MediaScannerConnection.MediaScannerConnectionClient mMediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient()
    {

        @Override
        public void onMediaScannerConnected()
	    {
	        Log.v(TAG, "media scanner connected");
	        this.scanNext();
        }

	    private void scanNext()
	    {
		    synchronized (mDrawingsToScan)
		    {
			    if (mDrawingsToScan.isEmpty())
				    mMediaScannerConnection.disconnect();
			    else
			    {
				    final String fn = mDrawingsToScan.removeFirst();
				    mMediaScannerConnection.scanFile(fn, "image/png");
			    }
		    }
	    }

        /**
         * Called when a file has been scanned; shares it if it was requested.
         */
        @Override
        public void onScanCompleted(String path, Uri uri)
	    {
            Log.v(TAG, "File scanned: " + path);
		    synchronized (mDrawingsToScan)
		    {
			    // Matches the completed path against the stored share path and sends the content
			    // URI the scanner returned, then clears the pending path so it is shared only
			    // once.
			    if (path.equals(mPendingShareFile))
				{
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/png");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sendIntent, "Send drawing to:"));
                    mPendingShareFile = null;
                }
			    this.scanNext();
		    }
        }
    }; // mMediaScannerClient

    /**
     * Action applied to each leaf view by descend.
     */
    public interface ViewFunc {
        public void apply(View v);
    }

    /**
     * Depth-first walk that calls func only on leaves (views that are not ViewGroups), never on
     * the groups themselves. A row holding a nested group of two buttons gives two calls.
     */
    static public void descend(ViewGroup viewGroup, ViewFunc func) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                descend((ViewGroup) v, func);
            } else {
                func.apply(v);
            }
        }
    }

    public void setPenColor(int color)
	{
	    // Both pen setters only forward to mSlate; the callback handles button state.
	    mSlate.setPenColor(color);
    }

    public void setPenType(int type)
	{
	    mSlate.setPenType(type);
    }

    /**
     * Returning true from onInterceptTouchEvent routes every gesture to this layout's own touch
     * handling, so its children never receive touches.
     */
    public static class ColorList extends LinearLayout {

        public ColorList(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }
    }

    protected void loadImageFromIntent(Intent imageReturnedIntent) {
        // The picker and EDIT intents carry the image URI as intent data.
        final Uri contentUri = imageReturnedIntent.getData();
        loadImageFromContentUri(contentUri);
    }

    protected void loadImageFromContentUri(Uri contentUri) {
        Toast.makeText(this, "Loading from " + contentUri, Toast.LENGTH_SHORT).show();

        // load the work in progress first
        loadDrawing(WIP_FILENAME, true);
        mJustLoadedImage = true;

        try {
            final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentUri);
            if (bitmap != null) {
                mSlate.paintBitmap(bitmap);
                Log.d(TAG, "successfully loaded bitmap: " + bitmap);
            } else {
                Log.e(TAG, "couldn't get bitmap from " + contentUri);
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "error loading image from " + contentUri + ": " + ex);
        } catch (IOException ex) {
            Log.e(TAG, "error loading image from " + contentUri + ": " + ex);
        }
    }

}
