/*
 * Shows a browsable poster grid of movies or series, with a category side list, a detail panel for
 * the selected title, and links to other screens. Starting state comes from intent extras, or from
 * a saved-instance bundle plus JSON snapshot files when the activity is recreated. Category lists
 * are fetched over HTTP on one worker pool and published back on the main thread. Per-title info
 * is fetched on a second pool after a short delay. Shared generation counters let results that
 * arrive after a newer load or selection be dropped. filter turns catalogue into the visible list,
 * select fills the detail panel and counter, and PosterAdapter draws visible into the grid.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodActivity extends Activity {
    final int BG = MobileColors.tone(0xff12294b);
    final int PANEL = MobileColors.tone(0xff1c3556);
    final int YELLOW = NavigationColors.focus();

    LinearLayout root, categoryList, categoryButtons; NavigationRail navigation; TextView categoryHeading, title, details, synopsis, credits, counter;
    Button removeHistory, mobileLeft, mobileRight; StableCategoryScroll categoryScroll; GridView grid; ImageView backdrop;
    /**
     * catalogue holds every item of the shown category, and filter narrows it into visible.
     * categories holds the category records, each read for category_name and category_id.
     */
    JSONArray catalogue = new JSONArray(), categories = new JSONArray();
    /**
     * visible is the filtered subset of catalogue that the adapter shows, so an index into it is
     * also a grid position.
     */
    ArrayList<JSONObject> visible = new ArrayList<>(); PosterAdapter adapter; PosterLoader images;
    /**
     * section is compared against "series" throughout and defaults to "vod". currentSearch is the
     * last filter query, which is saved in the bundle and reapplied on recreate and on resume.
     */
    String section, categoryId, categoryName, currentSearch="";
    SettingsDrawer settingsDrawer;
    /**
     * A non-null owner turns on group hiding and the long-press group panel. It is only set when
     * this is not a MultiVodActivity.
     */
    String legacyGroupOwner;
    /**
     * Starts at -1 so the first refreshLegacyGroups call applies the hidden set, unless the stored
     * revision is also -1.
     */
    long legacyGroupRevision = -1;
    /**
     * tileHeight is the poster tile height in pixels. mobilePosterIndex remembers the grid
     * selection while the mobile category panel is open, and -1 means none. historySelection is
     * the selected index into visible for every category, not only History.
     */
    int tileHeight, mobilePosterIndex = -1, historySelection = 0;
    /**
     * Workers post results through this main-thread handler, because views and the caches below
     * are only touched on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two fixed pools of two threads each: one fetches category lists and the other fetches
     * per-title info, so slow info calls never queue behind a category load.
     */
    final java.util.concurrent.ExecutorService categoryWorker =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    final java.util.concurrent.ExecutorService infoWorker =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    /**
     * Keyed "section:id". select evicts the first-inserted entry once 60 are stored.
     */
    final LinkedHashMap<String, JSONObject> infoCache = new LinkedHashMap<>();
    /**
     * Each category load takes the next value as its token, and a worker result is published only
     * while the token still matches. It is volatile because worker threads read it.
     */
    volatile int categoryGeneration = 0;
    /**
     * Futures of the latest submissions, kept so a newer load or selection can cancel them with
     * interruption.
     */
    java.util.concurrent.Future<?> pendingCategory, pendingInfo;
    /**
     * Bumped by select, filter and loadCategory, so an info response for an earlier selection is
     * cached but not shown. destroyed is checked by every posted callback and worker.
     */
    int selectionGeneration = 0; volatile boolean destroyed = false;
    /**
     * Kept in a field so a pending delayed info request can be removed from the handler before a
     * new one is posted.
     */
    Runnable infoRequest = () -> {};
    boolean tv = true;
    final CategoryPress categoryPress = new CategoryPress();
    /**
     * previewRequest is true while a focus-triggered (preview) load is in flight. enterWhenReady
     * records that the user confirmed that category meanwhile, so finishCategoryDisplay moves into
     * the grid.
     */
    boolean previewRequest = false, enterWhenReady = false;
    String requestedCategory = "";
    /**
     * False from the start of loadCategory until the category is published or the load fails.
     */
    boolean categoryReady = true;
    /**
     * Access-ordered, so the first key from the iterator is the least recently read entry.
     * cacheCategory keeps at most three lists.
     */
    final LinkedHashMap<String, JSONArray> categoryCache = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * elapsedRealtime at caching time, used for the two-minute freshness check in loadCategory.
     */
    final Map<String, Long> categoryCacheTimes = new HashMap<>();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // tv picks the phone or TV layout once. Several later checks call AppVariant.isTv()
        // directly instead.
        tv = AppVariant.isTv();
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Missing extras fall back to section "vod", category "" (all titles), and a name chosen
        // by section.
        section=getIntent().getStringExtra("section"); if(section==null)section="vod";
        categoryId=getIntent().getStringExtra("category_id"); if(categoryId==null)categoryId="";
        categoryName=getIntent().getStringExtra("category_name"); if(categoryName==null)categoryName=section.equals("series")?"Shows":"Movies";
        // Only a bundle written by onSaveInstanceState carries browser_saved, so other non-null
        // bundles are treated as a fresh start.
        final boolean recreated = saved != null && saved.getBoolean("browser_saved", false);
        if (recreated) {
            categoryId = saved.getString("browser_category", categoryId);
            categoryName = saved.getString("browser_name", categoryName);
        }
        images = new PosterLoader();
        // History is read from WatchHistory. Other categories read the per-category snapshot on
        // recreate, or the shared vod_items.json otherwise, and readArray yields an empty array on
        // any failure.
        catalogue = "@history".equals(categoryId) ? historyItems() : readArray(recreated ?
                browserFile("items") : "vod_items.json");
        categories = readArray(recreated ? browserFile("categories") : "vod_categories.json");
        // When VOD is disabled for the active playlist, the titles are dropped but the category
        // list is still built.
        if(!vodEnabled()) catalogue=new JSONArray();

        root=new LinearLayout(this); root.setBackgroundColor(BG); setContentView(root);
        LinearLayout split = root;
        // On phones the root stacks vertically, and split takes all height left after the top bar,
        // which is appended to root later and so sits below split.
        if(!tv){ root.setOrientation(LinearLayout.VERTICAL); split=new LinearLayout(this); root.addView(split,new LinearLayout.LayoutParams(-1,0,1f)); }
        navigation = new NavigationRail(this);
        navigation.manageMobileStages();
        split.addView(navigation,new LinearLayout.LayoutParams(dp(48),-1));
        navigation.entry("▣", "Live TV", this::navigateLiveCategories);
        Casting.entry(navigation);
        navigation.entry("▶", "Movies", () -> navigate("vod"));
        navigation.entry("▦", "Series", () -> navigate("series"));
        navigation.entry("↓", "Downloads", () -> startActivity(new Intent(this, DownloadsActivity.class)));
        navigation.entry("⌕", "Search", this::search);
        navigation.entry("☆", "Favorites", () -> navigate("favorites"));
        navigation.entry("⚙", "Settings", this::settings);
        navigation.markActive(section.equals("series") ? "Series" : "Movies");

        // The category panel is 178dp wide on TV. On phones the width comes from
        // MobileBrowserStyle.
        categoryList=new LinearLayout(this); categoryList.setOrientation(LinearLayout.VERTICAL); categoryList.setBackgroundColor(AppVariant.isTv()?PANEL:BG);
        split.addView(categoryList,new LinearLayout.LayoutParams(dp(AppVariant.isTv()?178:MobileBrowserStyle.categoryWidth(this)),-1));
        categoryScroll=new StableCategoryScroll(this);
        categoryList.addView(categoryScroll,new LinearLayout.LayoutParams(-1,-1));
        categoryButtons=new LinearLayout(this); categoryButtons.setOrientation(LinearLayout.VERTICAL);
        categoryScroll.addView(categoryButtons);
        // On TV, a real change in the scroll view's height re-centres the focused category,
        // because revealCategory's target depends on that height. Zero and unchanged heights are
        // ignored.
        categoryScroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (!AppVariant.isTv() || b - t <= 0 || b - t == ob - ot || categoryList.getVisibility() != View.VISIBLE) return;
            View focused = categoryList.findFocus();
            if (focused != null && categoryButtons.indexOfChild(focused) >= 0) revealCategory(focused);
        });
        // Group hiding is set up only for this exact class, not for MultiVodActivity.
        if (!(this instanceof MultiVodActivity)) {
            legacyGroupOwner = TvVisibility.legacyPlaylist(this, historyScope());
        }
        // Button order is History, All, then each category in file order. moveCategoryFocus and
        // revealCategory rely on this child order, and null category records are skipped.
        categoryButton(categoryButtons,"History","@history");
        categoryButton(categoryButtons,"All "+(section.equals("series")?"shows":"movies"),"");
        for(int i=0;i<categories.length();i++){ JSONObject c=categories.optJSONObject(i); if(c!=null)categoryButton(categoryButtons,c.optString("category_name","Category"),c.optString("category_id")); }

        LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(8),dp(6),dp(8),dp(6)); split.addView(content,new LinearLayout.LayoutParams(0,-1,1f));
        LinearLayout top=new LinearLayout(this);
        // On TV the top bar sits inside the content column with a categories button. On phones it
        // is the root bar with arrow buttons on both sides.
        if (tv) {
            content.addView(top,new LinearLayout.LayoutParams(-1,dp(36)));
            button(top,"‹ Categories",()->showCategories(true));
        } else {
            root.addView(top,new LinearLayout.LayoutParams(-1,dp(48))); top.setGravity(android.view.Gravity.CENTER_VERTICAL);
            mobileLeft = MobileBrowserStyle.arrow(top, true, () -> moveMobilePanel(true));
        }
        // The weighted spacer pushes the remaining top-bar buttons to the far end.
        View spacer=new View(this); top.addView(spacer,new LinearLayout.LayoutParams(0,1,1f));
        removeHistory=button(top,"Remove from history",this::removeSelectedHistory); removeHistory.setVisibility(View.GONE);
        Button searchButton = button(top,"Search",this::search);
        if (!tv) {
            removeHistory.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            searchButton.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            mobileRight = MobileBrowserStyle.arrow(top, false, () -> moveMobilePanel(false));
        }

        // Screens shorter than 450dp use smaller title and detail text.
        boolean shortLandscape = getResources().getConfiguration().screenHeightDp < 450;
        LinearLayout detailRow = new LinearLayout(this); detailRow.setPadding(0, 0, 0, dp(4));
        // The detail row weight 1.08 against the grid weight 1 splits the leftover height: for
        // 416px the details get about 216px and the grid about 200px.
        content.addView(detailRow,new LinearLayout.LayoutParams(-1,0,1.08f));
        ScrollView detailScroll = new ScrollView(this); detailScroll.setFillViewport(false); detailScroll.setVerticalScrollBarEnabled(true);
        // The text column takes 62 percent of the detail row's width and the backdrop image the
        // other 38 percent.
        detailRow.addView(detailScroll,new LinearLayout.LayoutParams(0,-1,.62f));
        LinearLayout detail=new LinearLayout(this); detail.setOrientation(LinearLayout.VERTICAL); detailScroll.addView(detail,new FrameLayout.LayoutParams(-1,-2));
        title=text("Choose a category",shortLandscape?18:21); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); detail.addView(title);
        details=text("",shortLandscape?11:12); details.setSingleLine(); details.setEllipsize(TextUtils.TruncateAt.END); detail.addView(details);
        credits=text("",11); detail.addView(credits);
        synopsis=text("",shortLandscape?11:12); detail.addView(synopsis);
        backdrop=new ImageView(this); backdrop.setScaleType(ImageView.ScaleType.FIT_CENTER); backdrop.setContentDescription("Selected title artwork");
        detailRow.addView(backdrop,new LinearLayout.LayoutParams(0,-1,.38f));

        LinearLayout header=new LinearLayout(this); content.addView(header,new LinearLayout.LayoutParams(-1,dp(30)));
        if (tv) {
            categoryHeading = text(categoryName, 12);
        } else {
            MobileLabelMarquee.Label heading = new MobileLabelMarquee.Label(this);
            heading.setText(categoryName);
            heading.setTextSize(12);
            heading.setTextColor(0xffffffff);
            heading.setPadding(dp(5), dp(3), dp(5), dp(3));
            categoryHeading = heading;
        }
        categoryHeading.setSingleLine(); categoryHeading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(categoryHeading,new LinearLayout.LayoutParams(0,-1,1f)); counter=text("",11); counter.setGravity(android.view.Gravity.END|android.view.Gravity.CENTER_VERTICAL); header.addView(counter,new LinearLayout.LayoutParams(-2,-1));

        // The grid shows 7 columns without the category panel and 5 with it. Blocking descendants
        // keeps focus on the grid itself, so highlighting is driven by selection and paint.
        grid=new GridView(this); grid.setNumColumns(7); grid.setHorizontalSpacing(dp(8)); grid.setVerticalSpacing(dp(8)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setClipToPadding(false); grid.setSelector(android.R.color.transparent); grid.setDescendantFocusability(GridView.FOCUS_BLOCK_DESCENDANTS);
        content.addView(grid,new LinearLayout.LayoutParams(-1,0,1f)); tileHeight=dp(120); adapter=new PosterAdapter(); grid.setAdapter(adapter);
        // Tile height follows the grid's full height (at least 1), so a 300px tall grid gets 300px
        // tiles. The change is posted out of the layout pass and rechecked before the adapter
        // refreshes.
        grid.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{ final int next=Math.max(1,b-t); if(next!=tileHeight) grid.post(()->{ if(!destroyed&&next!=tileHeight){tileHeight=next; adapter.notifyDataSetChanged(); grid.requestLayout();} }); });
        // Selection changes and focus gains both call select, so the details follow D-pad movement
        // and returning focus.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> p,View v,int i,long id){select(i);} public void onNothingSelected(AdapterView<?> p){} });
        grid.setOnFocusChangeListener((v,focus)->{ final int i=grid.getSelectedItemPosition(); if(i>=0&&i<visible.size())select(i); });
        // DPAD_LEFT in the first column opens the categories. With 7 columns, position 14 gives 14
        // % 7 = 0 and opens them, while position 15 does not. No selection (-1) counts as column
        // 0.
        grid.setOnKeyListener((v,key,event)->{ if(event.getAction()==KeyEvent.ACTION_DOWN&&key==KeyEvent.KEYCODE_DPAD_LEFT&&Math.max(0,grid.getSelectedItemPosition())%grid.getNumColumns()==0){showCategories(true);return true;} return false;});
        // Opening a title hands the item JSON, section and history scope to MainActivity.
        grid.setOnItemClickListener((p,v,i,id)->{ JSONObject item=visible.get(i); startActivity(new Intent(this,MainActivity.class).putExtra("open_item",item.toString()).putExtra("item_section",section).putExtra("history_scope", historyScope())); });
        // A long press asks to remove the title in History and offers the favorites toggle
        // everywhere else.
        grid.setOnItemLongClickListener((p,v,i,id)->{ if("@history".equals(categoryId)) confirmRemoveHistory(visible.get(i)); else favorite(visible.get(i)); return true; });
        // Browse mode means the category panel is open at start, taken from the bundle on recreate
        // or from the choose_category extra.
        final boolean browse = recreated ? saved.getBoolean("browser_categories", false)
                : getIntent().getBooleanExtra("choose_category",false);
        categoryList.setVisibility(browse?View.VISIBLE:View.GONE); grid.setNumColumns(browse?5:7);
        // filter must run before restoreSelection, which searches the freshly built visible list.
        filter(recreated ? saved.getString("browser_search", "") : "");
        if (recreated) restoreSelection(saved.getString("browser_selected", ""), saved.getInt("browser_index", 0));
        if(browse){ if (!recreated) title.setText("Choose a category"); showCategories(true); } else grid.requestFocus();
        if (!tv && recreated && saved.getBoolean("browser_menu", false)) openBrowserMenu();
        updateMobileArrows();
        // A recreated non-history category whose snapshot file is missing, because writing was
        // skipped or failed, is fetched again.
        if (recreated && !"@history".equals(categoryId) && !new File(getFilesDir(),
                browserFile("items")).isFile()) loadCategory(categoryId, categoryName);
    }

    JSONArray historyItems() { return WatchHistory.list(this, historyScope(), section); }
    /**
     * An explicit history_scope extra wins over the current scope from WatchHistory.
     */
    String historyScope() { String s=getIntent().getStringExtra("history_scope"); return s==null?WatchHistory.currentScope(this):s; }
    /**
     * Hashing scope, section and categoryId gives each category its own snapshot pair, with kind
     * "items" or "categories". It uses categoryId as it stands at call time.
     */
    String browserFile(String kind) {
        return "vod_browser_" + LivePlaylists.digest(historyScope() + "|" + section + "|" + categoryId)
                + "_" + kind + ".json";
    }
    /**
     * Series items are keyed by series_id, except history episodes (flagged _history_episode),
     * which use stream_id like movies. A null item gives "".
     */
    String itemKey(JSONObject item) {
        if (item == null) return "";
        return item.optString(!item.optBoolean("_history_episode") && "series".equals(section)
                ? "series_id" : "stream_id");
    }
    /**
     * Empty when historySelection is outside visible, which makes restoreSelection fall back to
     * the index.
     */
    String selectedKey() {
        return historySelection < 0 || historySelection >= visible.size() ? ""
                : itemKey(visible.get(historySelection));
    }
    /**
     * Prefers the item whose key matches and otherwise uses the clamped fallback. A fallback of 9
     * with 4 items picks 3, and an empty key skips the search.
     */
    void restoreSelection(String key, int fallback) {
        if (visible.isEmpty()) return;
        int index = Math.max(0, Math.min(fallback, visible.size() - 1));
        for (int i = 0; i < visible.size(); i++) {
            if (!key.isEmpty() && key.equals(itemKey(visible.get(i)))) {
                index = i;
                break;
            }
        }
        grid.setSelection(index);
        select(index);
    }
    /**
     * Saves the category, search, selected key and index, and panel state. The JSON snapshots are
     * written so recreation need not refetch. History items are not written because onCreate
     * re-reads them, and write failures are ignored because onCreate reloads when the file is
     * missing.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("browser_saved", true);
        if (!tv) state.putBoolean("browser_menu", navigation.expanded);
        state.putString("browser_category", categoryId);
        state.putString("browser_name", categoryName);
        state.putString("browser_search", currentSearch);
        state.putString("browser_selected", selectedKey());
        state.putInt("browser_index", historySelection);
        state.putBoolean("browser_categories", categoryList.getVisibility()==View.VISIBLE);
        if (!persistBrowserSnapshot()) return;
        try {
            if (!"@history".equals(categoryId)) {
                LivePlaylists.write(this, browserFile("items"), catalogue);
            }
            LivePlaylists.write(this, browserFile("categories"), categories);
        } catch (IOException ignored) {}
    }
    /**
     * Returning false skips the snapshot files while the bundle keys are still saved.
     */
    boolean persistBrowserSnapshot() {
        return true;
    }
    /**
     * On each resume the groups are rechecked and History is re-read, keeping the selection by key
     * and falling back to the previous index.
     */
    @Override protected void onResume() {
        super.onResume();
        refreshLegacyGroups();
        if("@history".equals(categoryId)&&adapter!=null) {
            String key = selectedKey(); int before = historySelection;
            catalogue=historyItems(); filter(currentSearch); restoreSelection(key, before);
        }
    }
    /**
     * Reads the whole app-private file into memory and parses it as a UTF-8 JSON array. A missing
     * file, a read error or bad JSON all give an empty array.
     */
    JSONArray readArray(String file){ try(InputStream in=openFileInput(file); ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192]; for(int n;(n=in.read(b))!=-1;)out.write(b,0,n); return new JSONArray(out.toString("UTF-8"));}catch(Exception e){return new JSONArray();}}
    /**
     * Converts dp to pixels with rounding: 36dp at density 1.5 is 54 + 0.5, truncated to 54.
     */
    int dp(float value){ return (int)(value*getResources().getDisplayMetrics().density+.5f); }
    TextView text(String value,int textSize){ TextView text=new TextView(this); text.setText(value==null?"":value); text.setTextSize(textSize); text.setTextColor(0xffffffff); text.setPadding(dp(5),dp(3),dp(5),dp(3)); return text; }
    /**
     * Category buttons are recognised by their "vod-category:" tag, and the one matching
     * categoryId counts as active. Fill is the focus colour when focused, a distinct tone when
     * active, and the panel colour otherwise. Phones draw category rows with a thin 1dp stroke,
     * and a new drawable is built on every call.
     */
    void paint(View view,boolean focused){
        boolean category=view.getTag() instanceof String&&view.getTag().toString().startsWith("vod-category:");
        boolean active=category&&("vod-category:"+categoryId).equals(view.getTag());
        if(category){
            view.setSelected(active);
            view.setActivated(active);
            // On phones the label marquee runs when focused, or when active while the list is in
            // touch mode or does not hold focus.
            if (!tv) MobileLabelMarquee.setReading((TextView)view,
                    focused || active && (categoryList.isInTouchMode() || !categoryList.hasFocus()));
        }
        GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(focused ? YELLOW : active ? MobileColors.tone(0xff174f89) : PANEL);
        drawable.setCornerRadius(dp(4));
        boolean subtle=category&&!AppVariant.isTv();
        drawable.setStroke(dp(subtle?1:2),focused?YELLOW:subtle?0xff528e98:active?MobileColors.tone(0xff49b4ff):PANEL);
        view.setBackground(drawable);
        if(view instanceof TextView)((TextView)view).setTextColor(focused?0xff000000:0xffffffff);
    }
    /**
     * filter calls this, so the active highlight follows categoryId after every category change.
     */
    void updateCategoryHighlight(){
        if(categoryButtons==null)return;
        for(int i=0;i<categoryButtons.getChildCount();i++){
            View child=categoryButtons.getChildAt(i);
            paint(child,child.hasFocus());
        }
    }
    /**
     * Collapses the navigation rail, then focuses the button of the current category, or the first
     * focusable row when that button is not found.
     */
    void focusCurrentCategory(){
        navigation.expand(false);
        updateCategoryHighlight();
        View current=categoryList.findViewWithTag("vod-category:"+categoryId);
        if(current==null){
            categoryList.requestFocus(View.FOCUS_DOWN);
        }else{
            current.requestFocus();
            revealCategory(current);
            // Re-assert focus one frame later if nothing else has taken it meanwhile.
            current.post(() -> {
                if (!destroyed && categoryList.getVisibility() == View.VISIBLE &&
                        ("vod-category:" + categoryId).equals(current.getTag()) &&
                        current.isAttachedToWindow() && (root.findFocus() == null ||
                        root.findFocus() == root || current.hasFocus())) {
                    current.requestFocus();
                    revealCategory(current);
                }
            });
        }
    }
    Button button(LinearLayout parent,String caption,Runnable action){ return button(parent,new Button(this),caption,action); }
    /**
     * Minimum heights are cleared so the layout params alone set the row height. categoryButton
     * later replaces this focus listener with one that also repaints.
     */
    Button button(LinearLayout parent,Button button,String caption,Runnable action){ button.setText(caption); button.setAllCaps(false); button.setSingleLine(); button.setEllipsize(TextUtils.TruncateAt.END); button.setTextSize(12); button.setTextColor(0xffffffff); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(5),0,dp(5),0); paint(button,false); button.setOnFocusChangeListener((v,f)->{paint(v,f);button.setTextColor(f?0xff000000:0xffffffff);}); button.setOnClickListener(v->action.run()); parent.addView(button); return button; }

    void previewCategory(String id,String name) {
        // Do not reload the already-displayed category when D-pad focus returns to it.
        if(id.equals(categoryId)&&categoryReady) return;
        // Also skips restarting a preview load that is already running for the same category.
        if (previewRequest&&id.equals(requestedCategory)) return;
        loadCategory(id,name,true);
    }
    /**
     * Every key first goes through categoryPress.cancelFor. On TV, up and down presses that start
     * on a category row, or arrive while categoryPress reports a held press, are handled here and
     * consumed instead of going through default focus search.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent key) {
        categoryPress.cancelFor(key);
        if (AppVariant.isTv()
                && (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || key.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (categoryPress.end(key)) return true;
            View focused = categoryList == null ? null : categoryList.findFocus();
            boolean ownsFocus = categoryList != null
                    && categoryList.getVisibility() == View.VISIBLE
                    && focused != null
                    && focused.getTag() instanceof String
                    && focused.getTag().toString().startsWith("vod-category:");
            if (ownsFocus || categoryPress.held()) {
                if (categoryPress.begin(key) && ownsFocus) {
                    final int direction = key.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                    // The first press wraps around the list; held repeats stop at its ends.
                    moveCategoryFocus(direction, true);
                    // While the key is held, categoryPress repeats the move without wrapping.
                    categoryPress.repeatWhile(() -> moveCategoryFocus(direction, false));
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(key);
    }
    /**
     * Wrapping is on for TV and off for phones when no mode is given.
     */
    boolean moveCategoryFocus(int direction) {
        return moveCategoryFocus(direction, AppVariant.isTv());
    }
    /**
     * Returns false when the panel is hidden or unfocused, the settings drawer is showing, focus
     * is not on a category row, or there are fewer than two rows. Without wrapping, stepping past
     * either end also returns false.
     */
    boolean moveCategoryFocus(int direction, boolean wrap) {
        if (destroyed || categoryList.getVisibility() != View.VISIBLE ||
                !categoryList.hasFocus() ||
                settingsDrawer != null && settingsDrawer.panel.isShowing()) return false;
        View focused = categoryList.findFocus();
        int current = categoryButtons.indexOfChild(focused);
        int count = categoryButtons.getChildCount();
        int next = current;
        if (current < 0 || count < 2) return false;
        // Rows of hidden groups are GONE and take no focus, so they are passed over.
        do {
            // With 5 rows, current 0 and direction -1, next becomes -1 and wraps to 4.
            next += direction;
            if (next < 0 || next >= count) {
                if (!wrap) return false;
                next = next < 0 ? count - 1 : 0;
            }
        } while (categoryButtons.getChildAt(next).getVisibility() != View.VISIBLE);
        // The scroll position and translation before the focus change let RemoteListMotion animate
        // from where the list was. The last flag is set when the move skipped rows or wrapped.
        int oldY = categoryScroll.getScrollY();
        float oldTY = categoryButtons.getTranslationY();
        View target = categoryButtons.getChildAt(next);
        if(!target.requestFocus()) return false;
        revealCategory(target);
        if (AppVariant.isTv()) RemoteListMotion.move(categoryButtons, oldY,
                categoryScroll.getScrollY(), oldTY, dp(36), Math.abs(next - current) > 1);
        return true;
    }
    /**
     * Phones scroll the row into view. TV centres the row assuming 36dp rows: with dp=1, index 10
     * and a 200px viewport, the centre is 378, so the target is 278, clamped between 0 and content
     * height minus viewport.
     */
    void revealCategory(View view) {
        if(!AppVariant.isTv()){
            view.requestRectangleOnScreen(new Rect(0,0,view.getWidth(),view.getHeight()),true);
        } else {
            int index=categoryButtons.indexOfChild(view), height=categoryScroll.getHeight();
            if(index<0||height<=0)return;
            int contentHeight=categoryButtons.getChildCount()*dp(36),
                    top=dp(36)*index+dp(18);
            categoryScroll.keepPosition(Math.max(0,Math.min(Math.max(0,contentHeight-height),top-height/2)));
        }
    }
    /**
     * Press tracking is reset when paused or when window focus is lost, so a held repeat cannot
     * continue in the background.
     */
    @Override protected void onPause() { categoryPress.reset(); super.onPause(); }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (!focused) categoryPress.reset();
    }

    /**
     * The scope prefix keeps equal category ids from different playlists apart in the cache.
     */
    String categoryCacheKey(String id) {
        return historyScope()+"|"+id;
    }
    /**
     * Any old entry for the key is removed first, so a list over 1000 items leaves no entry at
     * all. Least recently read lists are evicted until fewer than three remain before the new one
     * is added.
     */
    void cacheCategory(String id, JSONArray items) {
        String key = categoryCacheKey(id);
        categoryCache.remove(key); categoryCacheTimes.remove(key);
        if (items.length() > 1000) return;
        while (categoryCache.size() >= 3) {
            String oldest = categoryCache.keySet().iterator().next();
            categoryCache.remove(oldest); categoryCacheTimes.remove(oldest);
        }
        categoryCache.put(key, items);
        categoryCacheTimes.put(key, SystemClock.elapsedRealtime());
    }
    /**
     * The category is also written back into the intent extras with choose_category cleared, so
     * later reads of the intent see the shown category and not browse mode.
     */
    void publishCategory(String id, String name, JSONArray items, boolean preview) {
        categoryId=id; categoryName=name;
        getIntent().putExtra("category_id",id).putExtra("category_name",name).putExtra("choose_category",false);
        catalogue=items; categoryHeading.setText(name); filter(""); finishCategoryDisplay(preview);
    }
    /**
     * A preview keeps the panel open at 5 columns unless enterWhenReady was set, in which case the
     * panel closes and the grid takes focus. On phones nothing moves if the menu is open or the
     * panel changed during the load.
     */
    void finishCategoryDisplay(boolean preview) {
        categoryReady=true; previewRequest=false;
        if(tv||!navigation.expanded&&!changedPanelDuringLoad){
            if(preview&&!enterWhenReady){categoryList.setVisibility(View.VISIBLE); grid.setNumColumns(5);}
            else{showCategories(false); grid.requestFocus();}
        }
        enterWhenReady=false; updateMobileArrows();
    }
    /**
     * Does nothing unless a group owner exists and the stored revision changed since the last
     * call. Then it hides each category row whose id is in the hidden set, with All matching the
     * empty id.
     */
    void refreshLegacyGroups() {
        if (legacyGroupOwner == null || categoryButtons == null) return;
        long revision = TvVisibility.groupRevision(this, section);
        if (revision == legacyGroupRevision) return;
        legacyGroupRevision = revision;
        Set<String> hidden = TvVisibility.hiddenGroups(
                this, legacyGroupOwner, section);
        for (int index = 0; index < categoryButtons.getChildCount(); index++) {
            View child = categoryButtons.getChildAt(index);
            String id = child.getTag().toString().substring("vod-category:".length());
            child.setVisibility(hidden.contains(id) ? View.GONE : View.VISIBLE);
        }
        // While a load is pending the requested id is checked instead of the shown one. The shown
        // id still counts when no preview is in flight, and the fallback loads All as a preview.
        String currentId = categoryReady ? categoryId : requestedCategory;
        // Fall back to all titles when the shown or requested category is now hidden.
        if (hidden.contains(currentId) || hidden.contains(categoryId) && !previewRequest) {
            // The name matches the All button built in onCreate.
            String allName = "All " + ("series".equals(section) ? "shows" : "movies");
            loadCategory("", allName, true);
        }
    }
    /**
     * Rows are tagged "vod-category:" plus the id, the tag that paint, focusCurrentCategory and
     * refreshLegacyGroups look up. Clicking closes the phone menu and then either enters the grid
     * or starts a full load.
     */
    void categoryButton(LinearLayout parent,String name,String id){ final Button button=button(parent,tv?new Button(this):new MobileLabelMarquee.Choice(this),name,()->{
        if(!tv&&navigation.expanded) navigation.expand(false);
        // On TV, clicking the category whose preview is still loading only marks it to open when
        // ready, instead of restarting the fetch.
        if(AppVariant.isTv()&&previewRequest&&id.equals(requestedCategory)){enterWhenReady=true;return;}
        // On TV, clicking the category already shown just moves into the grid.
        if(AppVariant.isTv()&&categoryReady&&id.equals(categoryId)){showCategories(false);grid.requestFocus();}else loadCategory(id,name);}); button.setTag("vod-category:"+id);
        // The group panel gets a null id for All, and History has no long-press action.
        if (legacyGroupOwner != null && !"@history".equals(id))
            button.setOnLongClickListener(v -> { TvActionPanel.groups(this,
                    legacyGroupOwner, section, id.isEmpty() ? null : id, name,
                    TvGroupCatalog.names(categories),
                    this::refreshLegacyGroups); return true; });
        // On TV, focusing a visible row scrolls it into place and starts a preview load, which
        // previewCategory skips when that category is already shown or loading.
        button.setOnFocusChangeListener((v,f)->{paint(button,f);button.setTextColor(f?0xff000000:0xffffffff);if(f&&AppVariant.isTv()&&grid!=null&&categoryHeading!=null&&categoryList.getVisibility()==View.VISIBLE){revealCategory(button);previewCategory(id,name);}});
        button.setFocusableInTouchMode(true); button.setGravity(android.view.Gravity.CENTER_VERTICAL|android.view.Gravity.START);
        button.setTextSize(MobileBrowserStyle.categoryText());
        button.setPadding(dp(MobileBrowserStyle.categoryInset()),0,dp(6),0);
        button.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(MobileBrowserStyle.categoryRow())));
        // RIGHT enters the grid only when titles are shown. During a TV preview load it defers
        // instead, and it is consumed either way. LEFT opens the rail on TV or the menu on phones.
        button.setOnKeyListener((v,key,event)->{
            if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
            if(key==KeyEvent.KEYCODE_DPAD_RIGHT){
                if(AppVariant.isTv()&&previewRequest){enterWhenReady=true;return true;}
                if(!visible.isEmpty()){showCategories(false); grid.requestFocus();} return true;
            }
            else if(key==KeyEvent.KEYCODE_DPAD_LEFT){
                if(tv){navigation.expand(true); navigation.requestFocus(View.FOCUS_DOWN);}
                else openBrowserMenu();
                return true;
            }
            return false;
        }); }

    /**
     * mobileRight is only created on phones, so TV returns immediately. Left is disabled while the
     * menu is open. Right works to leave the menu, or when a loaded, non-empty category can show
     * posters, and disabled arrows are dimmed to 35 percent.
     */
    void updateMobileArrows(){
        if(mobileRight==null)return;
        boolean mainOpen=navigation.expanded, categoriesOpen=categoryList.getVisibility()==View.VISIBLE;
        MobileLabelMarquee.setReading(categoryHeading,
                !mainOpen&&!categoriesOpen&&categoryReady);
        boolean posterAvailable=categoriesOpen&&categoryReady&&!previewRequest
                &&!visible.isEmpty();
        mobileLeft.setEnabled(!mainOpen);
        mobileLeft.setAlpha(mainOpen?.35f:1f);
        mobileRight.setEnabled(mainOpen||posterAvailable);
        mobileRight.setAlpha(mainOpen||posterAvailable?1f:.35f);
        mobileLeft.setContentDescription(categoriesOpen?"Open main menu":"Open categories");
        mobileRight.setContentDescription(mainOpen?"Return to categories":
                "Return to "+("series".equals(section)?"series":"movies"));
    }
    /**
     * Opens the phone menu and puts focus on the entry of the current section.
     */
    void openBrowserMenu() {
        navigation.expand(true);
        View active=navigation.findViewWithTag("navigation:"+
                ("series".equals(section)?"Series":"Movies"));
        if(active!=null)active.requestFocusFromTouch();
        updateMobileArrows();
    }
    void moveMobilePanel(boolean left) {
        // A title that resolved underneath this drawer must not auto-open the
        // poster grid after the user chooses another screen or category.
        if (!categoryReady) changedPanelDuringLoad = true;
        // Panels form a chain of menu, categories, grid. Left moves one step toward the menu and
        // right one step toward the grid, and the grid step needs a loaded category with titles.
        if(left){
            if(categoryList.getVisibility()!=View.VISIBLE) showCategories(true);
            else if(!navigation.expanded) openBrowserMenu();
        } else if(navigation.expanded) showCategories(true);
        else if(categoryReady&&!previewRequest&&!visible.isEmpty()) showCategories(false);
    }
    /**
     * Cleared at the start of every load and read by finishCategoryDisplay.
     */
    boolean changedPanelDuringLoad = false;
    /**
     * On phones, opening the panel remembers the grid position, and closing restores it, calling
     * select only when the selection actually differs. On TV, closing does not move focus here, so
     * callers request grid focus themselves.
     */
    void showCategories(boolean show){
        if(!tv){
            if(show&&categoryList.getVisibility()!=View.VISIBLE)
                mobilePosterIndex=historySelection;
            navigation.expand(false);
        }
        categoryList.setVisibility(show?View.VISIBLE:View.GONE); grid.setNumColumns(show?5:7);
        if(show)focusCurrentCategory();
        else if(!tv){
            grid.requestFocus();
            if(mobilePosterIndex>=0&&mobilePosterIndex<visible.size()){
                grid.setSelection(mobilePosterIndex);
                if(historySelection!=mobilePosterIndex)select(mobilePosterIndex);
            }
            mobilePosterIndex=-1;
        }
        updateMobileArrows();
    }
    /**
     * Plain GET with 10s connect and 15s read timeouts, read fully into memory and decoded as
     * UTF-8. cancel(true) interrupts the loop with InterruptedIOException, responses over
     * 64,000,000 bytes are rejected, and the connection is closed in every case.
     */
    String fetch(String address) throws Exception{ HttpURLConnection c=(HttpURLConnection)new URL(address).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestProperty("User-Agent","WeltaLixTeleVision/1.4"); try(InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192]; int n; for(;(n=in.read(b))!=-1;){if(Thread.currentThread().isInterrupted())throw new java.io.InterruptedIOException(); out.write(b,0,n); if(out.size()>64_000_000)throw new IOException("Response too large");} return out.toString("UTF-8");} finally{c.disconnect();} }
    void loadCategory(final String id,final String name){ loadCategory(id,name,false); }
    /**
     * Marks the request as pending, cancels the previous category and info work, then resolves
     * History locally, uses a fresh cached list for previews, or fetches on categoryWorker.
     */
    void loadCategory(final String id,final String name,final boolean preview){
        if(destroyed)return;
        previewRequest=preview; requestedCategory=id; categoryReady=false; enterWhenReady=false;
        changedPanelDuringLoad=false; updateMobileArrows();
        if(pendingCategory!=null)pendingCategory.cancel(true);
        if(pendingInfo!=null)pendingInfo.cancel(true); ui.removeCallbacks(infoRequest);
        // With VOD disabled, the load ends at once with an empty list and a notice in the counter.
        if(!vodEnabled()){previewRequest=false;categoryReady=true;catalogue=new JSONArray();filter("");counter.setText("VOD is disabled for this playlist");return;}
        // History loads synchronously. Bumping both generations still discards any network result
        // that is in flight.
        if("@history".equals(id)){
            categoryGeneration++; selectionGeneration++;
            ui.removeCallbacks(infoRequest); categoryId=id; categoryName="History";
            getIntent().putExtra("category_id",id).putExtra("category_name",categoryName)
                    .putExtra("choose_category",false);
            catalogue=historyItems(); categoryHeading.setText("History"); filter("");
            finishCategoryDisplay(preview); return;
        }
        // Without an items_api extra nothing can be fetched: a preview shows a hint, and a direct
        // selection returns to the section in MainActivity.
        final String api=getIntent().getStringExtra("items_api"); if(api==null){previewRequest=false;categoryReady=true;if(preview)counter.setText("Open Playlists in Settings to reconnect this category.");else navigate(section);return;}
        // The token ties this request to the current generation, and the selection generation is
        // bumped so older info responses are not shown.
        final int token=++categoryGeneration; selectionGeneration++; counter.setText("Loading " + name + "…");
        String cacheKey=categoryCacheKey(id);
        // Only previews use the cache, and only under two minutes old: cached at 100000 ms and
        // checked at 190000 ms gives 90000, which is fresh. Direct selections always refetch.
        if(preview&&categoryCache.containsKey(cacheKey)&&SystemClock.elapsedRealtime()-categoryCacheTimes.get(cacheKey)<120000L){
            publishCategory(id,name,categoryCache.get(cacheKey),true); return;
        }
        // Exits early if cancelled or superseded. The All category adds no category_id parameter.
        // The result is cached and published on the main thread only if its token is still
        // current, and a failure clears the pending flags only for the current load.
        pendingCategory=categoryWorker.submit(()->{ try{
            if(Thread.currentThread().isInterrupted()||destroyed||token!=categoryGeneration)return;
            final JSONArray items=new JSONArray(fetch(api+(id.isEmpty()?"":"&category_id="+Uri.encode(id)))); ui.post(()->{ if(destroyed||token!=categoryGeneration)return; cacheCategory(id,items); publishCategory(id,name,items,preview); });
        }catch(Exception e){ ui.post(()->{if(!destroyed&&token==categoryGeneration){previewRequest=false;categoryReady=true;counter.setText("Unable to load this category. Select it again to retry.");}}); } });
    }
    /**
     * Returns the first http or https value among the image keys in order, or "".
     */
    static String artwork(JSONObject item){ for(String key:new String[]{"stream_icon","cover","movie_image","cover_big","poster"}){ String value=item.optString(key); if(value.startsWith("http://")||value.startsWith("https://"))return value;} return ""; }
    /**
     * Prefers the first entry of a backdrop_path array, then a backdrop_path string starting with
     * "http", then the poster artwork.
     */
    static String backdrop(JSONObject item){ JSONArray paths=item.optJSONArray("backdrop_path"); if(paths!=null&&paths.length()>0)return paths.optString(0); String value=item.optString("backdrop_path"); return value.startsWith("http")?value:artwork(item); }

    /**
     * Matches the query case-insensitively as a substring of name, or of title when name is
     * missing: "star" matches "Lone Star". An empty query keeps every non-null item. Pending info
     * work is cancelled and the selection resets to the first item.
     */
    void filter(String query){
        if(!vodEnabled())catalogue=new JSONArray();
        updateCategoryHighlight(); currentSearch=query; mobilePosterIndex=-1; selectionGeneration++; ui.removeCallbacks(infoRequest);
        if(pendingInfo!=null)pendingInfo.cancel(true); visible.clear(); String needle=query.toLowerCase(Locale.ROOT);
        for(int i=0;i<catalogue.length();i++){ JSONObject item=catalogue.optJSONObject(i); if(item==null)continue; if(!needle.isEmpty()){String name=item.optString("name",null); if(name==null)name=item.optString("title",""); if(!name.toLowerCase(Locale.ROOT).contains(needle))continue;} visible.add(item); }
        adapter.notifyDataSetChanged(); grid.setSelection(0); boolean history="@history".equals(categoryId);
        removeHistory.setVisibility(history&&!visible.isEmpty()?View.VISIBLE:View.GONE);
        // An empty result clears the detail texts and loads an empty address into the backdrop.
        if(visible.isEmpty()){title.setText(history?"No watch history yet":"No titles found");details.setText("");synopsis.setText("");credits.setText("");counter.setText("0 titles");images.load("", backdrop);} else select(0);
        updateMobileArrows();
    }
    /**
     * Details show the list fields at once and the counter reads, for example, "3 / 20". Visible
     * tiles are repainted with child c standing for position first visible plus c.
     */
    void select(int index){ if(index<0||index>=visible.size())return; historySelection=index; JSONObject item=visible.get(index); showDetails(item,null); counter.setText((index+1)+" / "+visible.size());
        for(int c=0;c<grid.getChildCount();c++){ View child=grid.getChildAt(c); boolean focused=grid.getFirstVisiblePosition()+c==index&&grid.hasFocus(); paint(child,focused); ((TextView)((LinearLayout)child).getChildAt(1)).setTextColor(focused?0xff000000:0xffffffff); }
        // Cached info is shown immediately. Otherwise only the latest selection's request
        // survives, posted after 250ms so quick D-pad scrolling does not fetch every title.
        // Responses are cached even when stale, but only displayed while the token matches.
        final int token=++selectionGeneration; final String id=item.optString(section.equals("series")?"series_id":"stream_id"); final String key=section+":"+id; final JSONObject cached=infoCache.get(key); if(cached!=null){showDetails(item,cached);return;} final String api=getIntent().getStringExtra("info_api");
        if(api==null||id.isEmpty())return; ui.removeCallbacks(infoRequest); infoRequest=()->{ if(pendingInfo!=null)pendingInfo.cancel(true); pendingInfo=infoWorker.submit(()->{try{
            JSONObject full=new JSONObject(fetch(api+"&"+(section.equals("series")?"series_id":"vod_id")+"="+Uri.encode(id)));
            JSONObject info=full.optJSONObject("info"); if(info==null)return; ui.post(()->{ if(destroyed)return; if(infoCache.size()>=60)infoCache.remove(infoCache.keySet().iterator().next()); infoCache.put(key,info); if(token==selectionGeneration)showDetails(item,info); });
        }catch(Exception ignored){ } }); }; ui.postDelayed(infoRequest,250); }
    /**
     * Tries each name in order, preferring info over item and skipping empty values and the
     * literal "null". If info rating is empty and item rating is "7.1", the result is "7.1".
     */
    static String field(JSONObject info, JSONObject item, String... names) {
        for (String name : names) {
            String value = info != null ? info.optString(name) : "";
            if (!value.isEmpty() && !value.equals("null")) return value;
            value = item.optString(name);
            if (!value.isEmpty() && !value.equals("null")) return value;
        }
        return "";
    }
    /**
     * The metadata line starts with the episode label or the kind and adds the year, duration,
     * genre and rating that exist, such as "Movie  •  2010  •  Rating 7". The backdrop prefers
     * info and falls back to the item.
     */
    void showDetails(JSONObject item,JSONObject info){
        title.setText(item.optString("name",item.optString("title","Untitled")));
        String rating = field(info, item, "rating", "rating_5based");
        String year = field(info, item, "year", "releaseDate", "releasedate");
        String duration = field(info, item, "duration");
        String genre = field(info, item, "genre");
        String episode=WatchHistory.episodeLabel(item); String metadata=episode.isEmpty()?(section.equals("series")?"Series":"Movie"):episode;
        // An empty rating stays empty, so no bare "Rating" label is added.
        for(String value:new String[]{year, duration, genre,
                rating.isEmpty() ? "" : "Rating "+rating}) {
            if (!value.isEmpty()) metadata += "  •  " + value;
        }
        details.setText(metadata);
        String cast=field(info, item, "cast"), director=field(info, item, "director");
        credits.setText((cast.isEmpty() ? "" : "Cast: " + cast) +
                (director.isEmpty() ? "" : (cast.isEmpty() ? "" : "\n") +
                "Director: " + director));
        String plot=field(info, item, "plot", "description"); synopsis.setText(plot);
        String background=info==null?backdrop(item):backdrop(info); if(background.isEmpty())background=backdrop(item); images.load(background,backdrop);
    }

    /**
     * Search filters the current category by the typed text, and Show all clears the filter.
     */
    void search(){ EditText edit=new EditText(this); edit.setSingleLine(); edit.setHint("Movie or series name"); new BrandTypography.DialogBuilder(this).setTitle("Search titles").setView(edit).setPositiveButton("Search",(d,w)->filter(edit.getText().toString())).setNeutralButton("Show all",(d,w)->filter("")).setNegativeButton("Cancel",null).show(); }
    /**
     * VOD counts as enabled when there is no active playlist record, or when it lacks include_vod
     * or sets it true.
     */
    boolean vodEnabled(){ PlaylistStore playlists=new PlaylistStore(this); JSONObject source=playlists.get(playlists.active()); return source==null||source.optBoolean("include_vod",true); }
    /**
     * When the drawer closes after catalogue_revision changed, the activity restarts through
     * MainActivity: in fullscreen when no playlists remain, else in this section.
     */
    void settings(){ final int before=UpdatePolicy.prefs(this).getInt("catalogue_revision",0); settingsDrawer=new SettingsDrawer(this,()->{ if(before!=UpdatePolicy.prefs(this).getInt("catalogue_revision",0))navigate(new PlaylistStore(this).all().length()==0?null:section); }); settingsDrawer.show(); }
    void removeSelectedHistory(){ if("@history".equals(categoryId)&&historySelection>=0&&historySelection<visible.size())confirmRemoveHistory(visible.get(historySelection)); }
    /**
     * Only acts inside History. The entry is removed by stream_id, and the same index is then
     * reselected, clamped to the shorter list. An emptied list returns to the categories.
     */
    void confirmRemoveHistory(JSONObject item){
        if(!"@history".equals(categoryId))return;
        final String scope=historyScope(), type=section, id=item.optString("stream_id");
        final int oldIndex=Math.max(0,visible.indexOf(item));
        new BrandTypography.DialogBuilder(this).setTitle("Remove from history?")
                .setMessage(item.optString("name",item.optString("title","Title"))
                        +"\n\nThis also clears its saved resume position.")
                .setPositiveButton("Remove",(d,w)->{
                    WatchHistory.remove(this,scope,type,id);
                    catalogue=historyItems(); filter(currentSearch);
                    if(visible.isEmpty())showCategories(true); else{
                        int next=Math.min(oldIndex,visible.size()-1); grid.setSelection(next); select(next); grid.requestFocus();
                    }
                    Toast.makeText(this,"Removed from history",Toast.LENGTH_SHORT).show();
                }).setNegativeButton("Cancel",null).show();
    }
    /**
     * The favorite key uses the same "section:id" form as infoCache, and the dialog offers
     * whichever toggle fits the current state.
     */
    void favorite(JSONObject item){ String key=section+":"+item.optString(section.equals("series")?"series_id":"stream_id"); boolean present=FavoriteItems.contains(this,key); new BrandTypography.DialogBuilder(this).setTitle(item.optString("name",item.optString("title","Title"))).setItems(new String[]{present?"Remove from Favorites":"Add to Favorites"},(d,w)->{FavoriteItems.set(this,key,item.optString("name",item.optString("title","Title")),!present);Toast.makeText(this,present?"Removed from Favorites":"Added to Favorites",Toast.LENGTH_SHORT).show();}).setNegativeButton("Cancel",null).show(); }
    void navigateLiveCategories(){ startActivity(new Intent(this,MainActivity.class).putExtra("open_live_categories",true).putExtra("start_fullscreen",false)); finish(); }
    /**
     * A null target opens MainActivity fullscreen. Every navigation here finishes this activity.
     */
    void navigate(String where){ Intent intent=new Intent(this,MainActivity.class); if(where!=null)intent.putExtra("open_section",where); else intent.putExtra("start_fullscreen",true); startActivity(intent); finish(); }
    void navigateSectionMenu() {
        startActivity(new Intent(this, MainActivity.class).putExtra("open_main_menu", true)
                .putExtra("menu_entry", section.equals("series") ? "Series" : "Movies")
                .putExtra("start_fullscreen", false));
        finish();
    }
    /**
     * Back closes the grid into the categories first, then leaves for the section menu.
     */
    @Override public void onBackPressed(){
        if (categoryList.getVisibility() == View.GONE) showCategories(true);
        else navigateSectionMenu();
    }
    /**
     * Generations are bumped and handler messages cleared so no queued result touches views. Both
     * pools are interrupted and the poster loader is closed.
     */
    @Override protected void onDestroy(){ destroyed=true; categoryPress.reset(); if(settingsDrawer!=null)settingsDrawer.panel.dismiss(); categoryGeneration++; selectionGeneration++; ui.removeCallbacksAndMessages(null); categoryWorker.shutdownNow(); infoWorker.shutdownNow(); images.close(); super.onDestroy(); }

    /**
     * Each tile is a vertical layout whose child 0 is a frame holding an initial label and the
     * image, and whose child 1 is the name. select and getView both depend on these child
     * positions.
     */
    class PosterAdapter extends BaseAdapter {
        public int getCount(){return visible.size();} public Object getItem(int p){return visible.get(p);} public long getItemId(int p){return p;}
        public View getView(int p,View reuse,ViewGroup parent){ LinearLayout item; TextView name; if(reuse instanceof LinearLayout){item=(LinearLayout)reuse;name=(TextView)item.getChildAt(1);} else{item=new LinearLayout(VodActivity.this);item.setOrientation(LinearLayout.VERTICAL);item.setPadding(dp(4),dp(4),dp(4),dp(3));FrameLayout art=new FrameLayout(VodActivity.this);TextView initial=text("",15);initial.setGravity(android.view.Gravity.CENTER);art.addView(initial,new FrameLayout.LayoutParams(-1,-1));ImageView image=new ImageView(VodActivity.this);image.setScaleType(ImageView.ScaleType.FIT_CENTER);art.addView(image,new FrameLayout.LayoutParams(-1,-1));item.addView(art,new LinearLayout.LayoutParams(-1,0,1f));name=text("",11);name.setSingleLine();if(!tv)name.setHorizontallyScrolling(false);name.setGravity(android.view.Gravity.CENTER);name.setEllipsize(TextUtils.TruncateAt.END);item.addView(name,new LinearLayout.LayoutParams(-1,dp(30)));}
            // Height is reapplied on every bind, so a new tileHeight takes effect after
            // notifyDataSetChanged. The tile is highlighted only when it is selected and the grid
            // holds focus.
            item.setLayoutParams(new AbsListView.LayoutParams(-1,tileHeight)); JSONObject record=visible.get(p); name.setText(record.optString("name",record.optString("title","Untitled"))); boolean focused=p==grid.getSelectedItemPosition()&&grid.hasFocus(); paint(item,focused); name.setTextColor(focused?0xff000000:0xffffffff); ImageView image=(ImageView)((FrameLayout)item.getChildAt(0)).getChildAt(1); images.load(artwork(record),image); return item; }
    }
}
