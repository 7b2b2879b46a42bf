/*
 * Builds a full-screen overlay on the guide activity in one of two modes: a bottom strip of
 * recently watched channel cards, or a left-side browser with category, channel and programme
 * lists and a details pane. Picking a channel loads its schedule; on TV this runs on a worker, and
 * a generation counter drops stale results. Category changes write guide.category, re-filter the
 * guide and rebuild the channel list from guide.filtered. Clicking a channel or programme closes
 * the overlay and tunes that channel, and close() detaches the view and unregisters the overlay
 * from the guide.
 */
package com.weltalix.television;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveOverlay {
    final GuideActivity guide;
    final boolean history;
    final FrameLayout root;
    ListView categories, channels, programmes;
    TextView details; LinearLayout side;
    /**
     * Bumped by each TV schedule request and by close(), so a posted result whose captured
     * generation no longer matches is ignored.
     */
    int programmeGeneration = 0; Future<?> pendingProgrammes;
    /**
     * Stage 1 shows channels, programmes and details; stage 2 shows categories and channels.
     * left() and right() switch between them.
     */
    JSONObject selected; int stage = 1; List<GuideStore.Program> schedule = new ArrayList<>();
    /**
     * Holds the same list as guide.filtered at the last populateChannels call, so channel row i
     * maps to channelItems.get(i).
     */
    List<JSONObject> channelItems = Collections.emptyList();
    /**
     * Parallel lists: row i of the category list shows categoryNames[i] and selects
     * categoryKeys[i].
     */
    final List<String> categoryKeys = new ArrayList<>(), categoryNames = new ArrayList<>();

    /**
     * The root view is attached to guide.frame immediately, and its tag records which mode was
     * built.
     */
    LiveOverlay(GuideActivity owner, boolean recent){ guide=owner; history=recent; root=new FrameLayout(owner); root.setTag(recent?"recent_overlay":"ghost_overlay"); owner.frame.addView(root,new FrameLayout.LayoutParams(-1,-1)); if(recent) recent(); else ghost(); }
    int dp(int v){ return guide.dp(v); } TextView text(String s,int sp){ TextView t=guide.text(s,sp); t.setPadding(dp(10),dp(9),dp(10),dp(9)); return t; }
    /**
     * The generation is bumped before cancelling, so a result already posted to the handler is
     * also discarded. guide.liveOverlay is cleared only if it still points here, so closing an
     * older overlay cannot unregister a newer one.
     */
    void close(){ programmeGeneration++; if(pendingProgrammes!=null) pendingProgrammes.cancel(true); guide.frame.removeView(root); if(guide.liveOverlay==this) guide.liveOverlay=null; guide.preview.requestFocus(); }

    void recent(){ root.removeAllViews(); LinearLayout panel=new LinearLayout(guide); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(10),dp(4),dp(10),dp(8)); panel.setBackgroundColor(MobileColors.tone(0xE612294B)); root.addView(panel,new FrameLayout.LayoutParams(-1,dp(160),Gravity.BOTTOM)); LinearLayout row=new LinearLayout(guide); panel.addView(row); TextView title=text("Recent channels",17); row.addView(title,new LinearLayout.LayoutParams(0,dp(44),1)); Button clear=new Button(guide); clear.setFocusableInTouchMode(true); clear.setText("Clear history"); clear.setTextSize(13); row.addView(clear,new LinearLayout.LayoutParams(dp(150),dp(44))); clear.setOnClickListener(v->new BrandTypography.DialogBuilder(guide).setTitle("Clear live history?").setMessage("Remove watched TV channels from history?").setPositiveButton("Clear",(d,w)->{LiveRecents.clear(guide); guide.previousChannelKey=""; if("@history".equals(guide.category)){guide.applyFilter(); guide.render();} recent();}).setNegativeButton("Cancel",null).show()); HorizontalScrollView scroll=new HorizontalScrollView(guide); panel.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); LinearLayout cards=new LinearLayout(guide); scroll.addView(cards); JSONArray list=LiveRecents.list(guide); for(int n=0;n<list.length();n++){JSONObject item=list.optJSONObject(n); JSONObject c=item==null?null:guide.findChannel(LivePlaylists.channelKey(item)); if(c==null) continue; TextView b=text(c.optString("name")+"\n"+c.optString("_playlist_name"),13); b.setMaxLines(3); b.setEllipsize(TextUtils.TruncateAt.END); guide.style(b); b.setFocusableInTouchMode(true); guide.loadLogo(c,b); b.setOnFocusChangeListener((v,f)->{b.setBackgroundColor(f?guide.YELLOW:guide.PANEL); b.setTextColor(f?0xFF000000:0xFFFFFFFF);}); b.setOnClickListener(v->{close(); guide.tuneChannel(c);}); cards.addView(b,new LinearLayout.LayoutParams(dp(170),-1)); }
        // Focus goes to the first card when it is focusable, otherwise to the clear button.
        if(cards.getChildCount()==0) cards.addView(text("No recently watched channels",14)); if(cards.getChildCount()>0&&cards.getChildAt(0).isFocusable()) cards.getChildAt(0).requestFocus(); else clear.requestFocus(); }

    /**
     * Lists are added to side in creation order, which fixes their left-to-right layout. In the
     * selection listener the index checks guard against adapters that lag behind their backing
     * lists. A category row changes the filter only while that list has focus and the key differs,
     * so programmatic setSelection calls do not re-filter.
     */
    ListView list(String label,int w){ ListView v=new ListView(guide); v.setContentDescription(label); v.setFocusableInTouchMode(true); v.setBackgroundColor(MobileColors.tone(0xC812294B)); v.setDividerHeight(dp(1)); v.setSelector(new ColorDrawable(guide.YELLOW)); v.setDrawSelectorOnTop(false); side.addView(v,new LinearLayout.LayoutParams(dp(w),-1)); v.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View x,int i,long l){colors(v); if(v==channels&&i<channelItems.size()){selected=channelItems.get(i); populateProgrammes(false);} else if(v==programmes&&i<schedule.size()) showDetails(schedule.get(i)); else if(v==categories&&v.hasFocus()&&i<categoryKeys.size()&&!categoryKeys.get(i).equals(guide.category)){guide.category=categoryKeys.get(i); guide.applyFilter(); if(AppVariant.isTv()) guide.deferHiddenGuide(); else guide.render(); populateChannels(); colors(categories);} } public void onNothingSelected(android.widget.AdapterView<?>p){colors(v);}}); v.setOnFocusChangeListener((x,f)->colors(v)); return v; }

    /**
     * The details width is screenWidthDp minus 440, clamped to 150..270 dp: 960 gives 270, 560
     * gives 150. Categories start hidden because the overlay opens in stage 1. Clicking a
     * programme tunes the selected channel. The long-press handler returns true to consume the
     * event.
     */
    void ghost(){ side=new LinearLayout(guide); root.addView(side,new FrameLayout.LayoutParams(-2,-1,Gravity.LEFT)); categories=list("Categories",175); categories.setVisibility(View.GONE); channels=list("Channels",205); programmes=list("Programmes",220); ScrollView detailScroll=new ScrollView(guide); detailScroll.setBackgroundColor(MobileColors.tone(0xB812294B)); side.addView(detailScroll,new LinearLayout.LayoutParams(dp(Math.max(150,Math.min(270,guide.getResources().getConfiguration().screenWidthDp-440))),-1)); details=text("",14); detailScroll.addView(details); channels.setOnItemClickListener((p,x,i,l)->{if(i<channelItems.size()){JSONObject c=channelItems.get(i); close(); guide.tuneChannel(c);}}); programmes.setOnItemClickListener((p,x,i,l)->{if(selected!=null){JSONObject c=selected; close(); guide.tuneChannel(c);}}); channels.setOnItemLongClickListener((p,v,i,l)->{if(i<channelItems.size()) guide.showFavoriteOptions(channelItems.get(i)); return true;}); categories.setOnItemClickListener((p,v,i,l)->{if(i<categoryKeys.size()){guide.category=categoryKeys.get(i); guide.applyFilter(); if(AppVariant.isTv()) guide.deferHiddenGuide(); else guide.render(); populateChannels(); channels.requestFocusFromTouch();}}); populateCategories(); populateChannels(); channels.requestFocusFromTouch(); }
    /**
     * This applies only on TV in browser mode. If the current category is not listed, it starts
     * from the selected row. The target is clamped, so with 5 keys at index 4 and direction +1 it
     * stays on 4 and does not re-filter.
     */
    void moveCategory(int direction){if(!AppVariant.isTv()||history||categoryKeys.isEmpty())return; int i=categoryKeys.indexOf(guide.category);if(i<0)i=Math.max(0,categories.getSelectedItemPosition());int n=Math.max(0,Math.min(categoryKeys.size()-1,i+direction));categories.setSelection(n);String key=categoryKeys.get(n);if(!key.equals(guide.category)){guide.category=key;guide.applyFilter();if(AppVariant.isTv())guide.deferHiddenGuide();else guide.render();populateChannels();}colors(categories);}
    /**
     * A heading is carried forward from the last id that had one and is prefixed only to ids
     * containing "/". If guide.category is absent, indexOf returns -1 and the selection falls back
     * to row 0.
     */
    void populateCategories(){categoryKeys.clear();categoryNames.clear();String heading="";for(int n=0;n<guide.categoryIds.size();n++){String id=guide.categoryIds.get(n);if(guide.categoryHeadings.containsKey(id))heading=guide.categoryHeadings.get(id)+" • ";categoryKeys.add(id);categoryNames.add((id.contains("/")?heading:"")+guide.categoryTitles.get(n));}adapter(categories,categoryNames);categories.setSelection(Math.max(0,categoryKeys.indexOf(guide.category)));}
    /**
     * The search scans backwards and breaks at the first hit, so if the watched channel appears
     * more than once its last occurrence is selected. Labels are built lazily by the AbstractList
     * and numbered from 1. An empty list clears selected and schedule.
     */
    void populateChannels(){final List<JSONObject>items=guide.filtered;channelItems=items;final String watchingId=guide.watching==null?null:guide.id(guide.watching);int init=0;if(watchingId!=null)for(int i=items.size()-1;i>=0;i--)if(watchingId.equals(guide.id(items.get(i)))){init=i;break;}adapter(channels,new java.util.AbstractList<String>(){public int size(){return items.size();}public String get(int i){JSONObject c=items.get(i);boolean watching=watchingId!=null&&watchingId.equals(guide.id(c));return(watching?"▶ ":"")+(i+1)+"  "+c.optString("name");}});channels.setSelection(init);if(items.isEmpty()){selected=null;schedule=Collections.emptyList();adapter(programmes,Collections.singletonList("No channels"));details.setText("");}else{selected=items.get(init);populateProgrammes(false);}}
    // On TV the guide is loaded off the UI thread; a newer request or a changed selection discards stale results.
    void populateProgrammes(boolean preserveScroll){if(selected==null)return;final JSONObject channel=selected;final int selection=preserveScroll?Math.max(0,programmes.getSelectedItemPosition()):0;if(!AppVariant.isTv()){publishProgrammes(channel,guide.programsFor(channel,System.currentTimeMillis()),selection);return;}final int generation=++programmeGeneration;if(pendingProgrammes!=null)pendingProgrammes.cancel(true);schedule=Collections.emptyList();adapter(programmes,Collections.singletonList("Loading guide…"));details.setText(channel.optString("name"));pendingProgrammes=guide.categoryWorker.submit(()->{List<GuideStore.Program>result;try{result=guide.programsFor(channel,System.currentTimeMillis());}catch(Exception ignored){result=Collections.emptyList();}final List<GuideStore.Program>loaded=result;guide.handler.post(()->{if(guide.destroyed||guide.liveOverlay!=this||generation!=programmeGeneration||selected==null||!guide.id(channel).equals(guide.id(selected)))return;publishProgrammes(channel,loaded,selection);});});}
    /**
     * The selection is clamped to the schedule: a requested row 7 with 3 programmes becomes row 2.
     * On TV the loaded schedule is passed on to requestGhostEpg.
     */
    void publishProgrammes(JSONObject channel,List<GuideStore.Program>loaded,int selection){schedule=loaded;final List<String>rows=new ArrayList<>();for(GuideStore.Program p:schedule)rows.add(guide.time(p.start)+"  "+p.title);adapter(programmes,rows.isEmpty()?Collections.singletonList("No guide data"):rows);programmes.setSelection(Math.min(selection,Math.max(0,schedule.size()-1)));if(schedule.isEmpty())details.setText(channel.optString("name")+"\n\nProgramme details are not available yet.");else showDetails(schedule.get(Math.min(selection,schedule.size()-1)));if(AppVariant.isTv())guide.requestGhostEpg(channel,schedule);else guide.requestGhostEpg(channel);}
    void showDetails(GuideStore.Program p){details.setText(p.title+"\n"+guide.date(p.start)+"\n"+guide.time(p.start)+" – "+guide.time(p.end)+"\n\n"+p.description);}
    /**
     * Recycled views keep the padding, height and line limits set at creation and only get new
     * text and colours. The watched channel is drawn yellow and the active category blue.
     */
    void adapter(ListView target,List<String>values){target.setAdapter(new BaseAdapter(){public int getCount(){return values.size();}public Object getItem(int i){return values.get(i);}public long getItemId(int i){return i;}public View getView(int i,View reuse,android.view.ViewGroup p){String label=values.get(i);TextView v;if(reuse instanceof TextView){v=(TextView)reuse;v.setText(label);}else{v=text(label,13);v.setMinHeight(dp(44));v.setMaxLines(3);v.setEllipsize(TextUtils.TruncateAt.END);}boolean current=target==channels&&guide.watching!=null&&i<channelItems.size()&&guide.id(guide.watching).equals(guide.id(channelItems.get(i)));boolean selectedCategory=target==categories&&i<categoryKeys.size()&&categoryKeys.get(i).equals(guide.category);v.setBackgroundColor(current?guide.YELLOW:selectedCategory?MobileColors.tone(0xFF174F89):Color.TRANSPARENT);v.setTextColor(current?0xFF000000:0xFFFFFFFF);return v;}});}
    /**
     * Re-applies highlights to the visible children, adding focus, which the adapter does not
     * consider. Child n corresponds to adapter position getFirstVisiblePosition() + n.
     */
    void colors(ListView v){for(int n=0;n<v.getChildCount();n++){View x=v.getChildAt(n);int i=v.getFirstVisiblePosition()+n;boolean current=v==channels&&guide.watching!=null&&i<channelItems.size()&&guide.id(guide.watching).equals(guide.id(channelItems.get(i)));boolean focused=v.hasFocus()&&i==v.getSelectedItemPosition();boolean selectedCategory=v==categories&&i<categoryKeys.size()&&categoryKeys.get(i).equals(guide.category);x.setBackgroundColor(current||focused?guide.YELLOW:selectedCategory?MobileColors.tone(0xFF174F89):Color.TRANSPARENT);if(x instanceof TextView)((TextView)x).setTextColor(current||focused?0xFF000000:0xFFFFFFFF);}}
    /**
     * Row height is measured from the visible children: 10 rows spanning 450 px give 45, and a 900
     * px list then pages by 20. Both the target row and the new top are clamped, and the target
     * keeps its offset from the top. The local variable shadows the field, which is why
     * this.selected is assigned.
     */
    void pageChannels(int direction){if(history||channelItems.isEmpty()||channels.getHeight()<=0)return;int row=dp(44)+channels.getDividerHeight();if(channels.getChildCount()>0)row=Math.max(1,(channels.getChildAt(channels.getChildCount()-1).getBottom()-channels.getChildAt(0).getTop())/channels.getChildCount());int page=Math.max(1,(channels.getHeight()-channels.getPaddingTop()-channels.getPaddingBottom())/row);int selected=Math.max(channels.getFirstVisiblePosition(),channels.getSelectedItemPosition());int target=Math.max(0,Math.min(channelItems.size()-1,selected+direction*page));int top=Math.max(0,Math.min(Math.max(0,channelItems.size()-page),channels.getFirstVisiblePosition()+direction*page));channels.requestFocusFromTouch();channels.setSelectionFromTop(target,(target-top)*row);this.selected=channelItems.get(target);populateProgrammes(false);}
    /**
     * In stage 1 the first press switches to stage 2 by hiding programmes and the details scroll
     * view. The method returns false in history mode so the caller handles the key.
     */
    boolean left(){if(history)return false;if(stage==1){stage=2;categories.setVisibility(View.VISIBLE);programmes.setVisibility(View.GONE);((View)details.getParent()).setVisibility(View.GONE);}categories.requestFocusFromTouch();return true;}
    /**
     * Categories move focus to channels. Channels move it to programmes, restoring the stage 1
     * layout first if needed. Any other focus, such as programmes, returns false.
     */
    boolean right(){if(history)return false;if(categories.hasFocus())channels.requestFocusFromTouch();else if(channels.hasFocus()&&stage==1){programmes.requestFocusFromTouch();}else if(channels.hasFocus()&&stage==2){stage=1;categories.setVisibility(View.GONE);programmes.setVisibility(View.VISIBLE);((View)details.getParent()).setVisibility(View.VISIBLE);programmes.requestFocusFromTouch();}else return false;return true;}
}
