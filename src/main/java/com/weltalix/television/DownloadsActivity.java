/*
 * Shows the device's downloads list, and gives other screens static entry points for queuing
 * movies or episodes. The static helpers show a confirmation or multi-select dialog, add the items
 * on DownloadStore's worker, then post a result dialog back to the main thread. While the activity
 * is started, it refreshes store state on the worker, hands the snapshot to the main thread,
 * updates or rebuilds the rows, and schedules the next poll two seconds later. Tapping a row opens
 * a dialog to play, delete, cancel or remove that entry.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadsActivity extends Activity {
    /**
     * Main-thread handler for posted results and the poll timer; onStop clears every callback and
     * message on it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * content holds the title and Back button; items holds only download rows or the empty/warning
     * text, so its children can be matched against shown by index.
     */
    LinearLayout content, items;
    /**
     * active is true between onStart and onStop; busy blocks a second refresh while one runs on
     * the worker; generation rises on each onStop so stale results are ignored; shown is the last
     * snapshot received.
     */
    boolean active, busy; int generation; JSONArray shown = new JSONArray();
    /**
     * Kept as a single instance so remove can cancel the pending poll by identity with
     * ui.removeCallbacks.
     */
    final Runnable poll = this::refresh;
    /**
     * Wraps the item in a one-element array so single movies and episodes share enqueue's path;
     * type "series" titles the dialog as an episode, and any other type says movie.
     */
    static void confirm(Activity owner,String scope,String type,JSONObject item){new BrandTypography.DialogBuilder(owner).setTitle("Download "+("series".equals(type)?"episode":"movie")+"?").setMessage(WatchHistory.resumeLabel(item)+"\n\nSaved on this device for offline viewing. Downloads use a server connection and may interrupt watching on a one-connection account.").setPositiveButton("Download",(d,w)->enqueue(owner,scope,type,new JSONArray().put(item))).setNegativeButton("Cancel",null).show();}
    /**
     * The checked array is shared by the multi-choice listener and the positive button, carrying
     * selections between them; labels flatten the resume label onto one line, and an empty
     * selection only shows a toast.
     */
    static void chooseEpisodes(Activity owner,String scope,JSONArray episodes){String[]labels=new String[episodes.length()];boolean[]checked=new boolean[labels.length];for(int i=0;i<labels.length;i++)labels[i]=WatchHistory.resumeLabel(episodes.optJSONObject(i)).replace('\n',' ')+" • "+episodes.optJSONObject(i).optString("title","Episode");new BrandTypography.DialogBuilder(owner).setTitle("Download episodes").setMultiChoiceItems(labels,checked,(d,i,value)->checked[i]=value).setPositiveButton("Download selected",(d,w)->{JSONArray selected=new JSONArray();for(int i=0;i<checked.length;i++)if(checked[i])selected.put(episodes.optJSONObject(i));if(selected.length()==0){Toast.makeText(owner,"Select at least one episode",Toast.LENGTH_SHORT).show();return;}enqueue(owner,scope,"series",selected);}).setNegativeButton("Cancel",null).show();}
    /**
     * Items are added in order and the loop stops at the first exception, leaving earlier ones
     * added. Only IllegalArgumentException or IllegalStateException messages are shown as-is. The
     * count message replaces the text only when all of several items succeeded: 3 of 3 gives "3
     * episodes added to Downloads", while 2 of 3 keeps the error. A failing store refresh
     * overrides any message. The result dialog is skipped if the owner is finishing or destroyed.
     */
    static void enqueue(Activity owner,String scope,String type,JSONArray episodes){Context app=owner.getApplicationContext();DownloadStore.worker.execute(()->{int added=0;String message="";try{for(int i=0;i<episodes.length();i++){message=DownloadStore.add(app,scope,type,episodes.getJSONObject(i));added++;}}catch(Exception e){message=e instanceof IllegalArgumentException||e instanceof IllegalStateException?e.getMessage():"Unable to add this download";}if(episodes.length()>1&&added==episodes.length())message=added+" episodes added to Downloads";try{DownloadStore.refresh(app,DownloadStore.directory(app));}catch(Exception e){message="Downloads are unavailable on this device";}String result=message;new Handler(Looper.getMainLooper()).post(()->{if(owner.isFinishing()||owner.isDestroyed())return;new BrandTypography.DialogBuilder(owner).setTitle("Downloads").setMessage(result).setPositiveButton("View Downloads",(d,w)->owner.startActivity(new Intent(owner,DownloadsActivity.class))).setNegativeButton("Close",null).show();});});}

    /**
     * Forces sensor landscape and sticky immersive full screen before any views are built.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The Back button is added to content above items, so clearing the rows never removes it.
        ScrollView scroll=new ScrollView(this);content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(20),dp(12),dp(20),dp(12));content.setBackgroundColor(MobileColors.tone(0xff12294b));scroll.addView(content);setContentView(scroll);TextView title=new TextView(this);title.setText("Downloads");title.setTextSize(24);title.setTextColor(Color.WHITE);content.addView(title);button(content,"‹ Back",this::finish);items=new LinearLayout(this);items.setOrientation(LinearLayout.VERTICAL);content.addView(items);}
    /**
     * Converts dp to pixels with rounding, e.g. 20 at density 1.5 gives 30.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Focus swaps to black text on the focus colour and back on focus loss; -1 and -2 make the
     * button match the parent's width and wrap its height.
     */
    Button button(LinearLayout parent,String label,Runnable action){Button button=new Button(this);button.setText(label);button.setAllCaps(false);button.setTextSize(14);button.setTextColor(Color.WHITE);button.setBackgroundTintList(ColorStateList.valueOf(MobileColors.tone(0xff1c3556)));button.setOnFocusChangeListener((view,focus)->{button.setTextColor(focus?Color.BLACK:Color.WHITE);button.setBackgroundTintList(ColorStateList.valueOf(focus?NavigationColors.focus():MobileColors.tone(0xff1c3556)));});button.setOnClickListener(v->action.run());parent.addView(button,new LinearLayout.LayoutParams(-1,-2));return button;}
    /**
     * busy is reset here because onStop may have removed a posted result before it could clear the
     * flag, which would otherwise block every later refresh.
     */
    @Override protected void onStart(){super.onStart();active=true;busy=false;refresh();}
    /**
     * Bumping generation invalidates a refresh still on the worker, and removing callbacks stops
     * the poll loop, so no updates arrive while stopped.
     */
    @Override protected void onStop(){active=false;generation++;ui.removeCallbacksAndMessages(null);super.onStop();}
    // Results from a refresh started before the last onStop are dropped via the generation token
    void refresh(){if(!active||busy)return;busy=true;int current=generation;DownloadStore.worker.execute(()->{JSONArray result;String warning="";try{result=DownloadStore.refresh(getApplicationContext(),DownloadStore.directory(getApplicationContext()));}catch(Exception e){result=DownloadStore.list(getApplicationContext());warning="Download status unavailable. This device may not support Android downloads.";}JSONArray snapshot=result;String message=warning;ui.post(()->{busy=false;if(!active||current!=generation)return;shown=snapshot;publish(message);ui.postDelayed(poll,2000);});});}
    // Updates the existing rows in place when the keys are unchanged, otherwise rebuilds the list and restores focus
    void publish(String warning){boolean sameRows=items.getChildCount()==shown.length()&&shown.length()>0;for(int index=0;sameRows&&index<shown.length();index++)sameRows=("download:"+shown.optJSONObject(index).optString("key")).equals(items.getChildAt(index).getTag());if(sameRows&&warning.isEmpty()){for(int index=0;index<shown.length();index++){JSONObject entry=shown.optJSONObject(index);Button button=(Button)items.getChildAt(index);button.setText(WatchHistory.resumeLabel(entry.optJSONObject("item"))+"\n"+status(entry));button.setOnClickListener(v->actions(entry));}return;}String focused="";View focus=getCurrentFocus();if(focus!=null&&focus.getTag() instanceof String)focused=(String)focus.getTag();items.removeAllViews();if(!warning.isEmpty()||shown.length()==0){TextView empty=new TextView(this);empty.setText(warning.isEmpty()?"No downloads yet. Select a movie or episode, then choose Download.":warning);empty.setTextColor(Color.WHITE);empty.setTextSize(16);items.addView(empty);}for(int index=0;index<shown.length();index++){JSONObject entry=shown.optJSONObject(index);if(entry==null)continue;String label=WatchHistory.resumeLabel(entry.optJSONObject("item"))+"\n"+status(entry);Button button=button(items,label,()->actions(entry));button.setTag("download:"+entry.optString("key"));}View restored=items.findViewWithTag(focused);if(restored!=null)restored.requestFocus();}
    /**
     * Adds the server name after a bullet only when it is non-empty.
     */
    static String status(JSONObject entry){return progressStatus(entry)+(entry.optString("server_name").isEmpty()?"":" • "+entry.optString("server_name"));}
    /**
     * Ready, queued and failed get fixed text; any other state shows progress. The percentage
     * appears only when total is positive and is capped at 100 using integer division: 52428800 of
     * 104857600 bytes gives "50% • 50.0 MB". Remaining time is (total-bytes)*1000/speed ms, so
     * 52428800 bytes left at 1048576 B/s gives 50000 ms.
     */
    static String progressStatus(JSONObject entry){String state=entry.optString("state");if("ready".equals(state))return "Ready to watch offline";if("queued".equals(state))return "Queued";if("failed".equals(state))return entry.optString("message","Download failed");long bytes=entry.optLong("bytes"),total=entry.optLong("total",-1);double megabytes=bytes/1048576.0;StringBuilder line=new StringBuilder(entry.optString("message","Downloading")).append(" • ");if(total>0)line.append(Math.min(100,bytes*100/total)).append("% • ");line.append(String.format(Locale.ROOT,"%.1f MB",megabytes));long speed=entry.optLong("rate_bps");if(speed>0){line.append(" • ").append(rate(speed));if(total>bytes)line.append(" • ~").append(WatchHistory.time((long)((total-bytes)*1000.0/speed))).append(" remaining");}return line.toString();}
    /**
     * Switches units at 1 MiB/s: 524288 gives "512 KB/s", and 1572864 gives "1.5 MB/s".
     */
    static String rate(long bytesPerSecond){return bytesPerSecond>=1048576?String.format(Locale.ROOT,"%.1f MB/s",bytesPerSecond/1048576.0):String.format(Locale.ROOT,"%.0f KB/s",bytesPerSecond/1024.0);}
    /**
     * Ready entries get two options, where index 0 plays and index 1 confirms deletion. Other
     * entries get one option that always goes to confirmation, labelled Cancel for downloading or
     * queued states and Remove for any other state.
     */
    void actions(JSONObject entry){boolean ready="ready".equals(entry.optString("state"));String[] options=ready?new String[]{"Play offline","Delete download"}:new String[]{"downloading".equals(entry.optString("state"))||"queued".equals(entry.optString("state"))?"Cancel download":"Remove failed download"};new BrandTypography.DialogBuilder(this).setTitle(WatchHistory.resumeLabel(entry.optJSONObject("item"))).setItems(options,(dialog,option)->{if(!ready||option!=0){new BrandTypography.DialogBuilder(this).setTitle(ready?"Delete downloaded video?":"Remove this download?").setPositiveButton(ready?"Delete":"Remove",(confirmed,choice)->remove(entry)).setNegativeButton("Cancel",null).show();return;}playOffline(entry);}).setNegativeButton("Close",null).show();}
    /**
     * After removal the pending poll is cancelled and refresh runs at once, so the list shows the
     * change without waiting two seconds; this is skipped if the activity has stopped.
     */
    void remove(JSONObject entry){DownloadStore.worker.execute(()->{String error="";try{DownloadStore.remove(getApplicationContext(),entry.optString("key"),DownloadStore.directory(getApplicationContext()));}catch(Exception e){error="Unable to remove the download. Stop playback and try again.";}String result=error;ui.post(()->{if(!active)return;if(!result.isEmpty())Toast.makeText(this,result,Toast.LENGTH_LONG).show();ui.removeCallbacks(poll);refresh();});});}
    /**
     * Looks up history by the entry's scope, type and the item's stream_id; resume is offered only
     * past 1000 ms and passed as resume_ms. Any exception while building the intent or reading the
     * item ends in the toast.
     */
    void playOffline(JSONObject entry){try{Intent intent=DownloadStore.playback(this,entry);JSONObject item=entry.getJSONObject("item");JSONObject saved=WatchHistory.find(this,entry.optString("scope"),entry.optString("type"),item.optString("stream_id"));long resume=WatchHistory.resumePosition(saved);if(resume>1000)new BrandTypography.DialogBuilder(this).setTitle("Resume watching?").setMessage(WatchHistory.resumeLabel(item)+"\n\nContinue from "+WatchHistory.time(resume)).setPositiveButton("Resume",(d,w)->startActivity(intent.putExtra("resume_ms",resume))).setNeutralButton("Start from beginning",(d,w)->startActivity(intent)).setNegativeButton("Cancel",null).show();else startActivity(intent);}catch(Exception e){Toast.makeText(this,"Downloaded video is unavailable. Refresh Downloads and try again.",Toast.LENGTH_LONG).show();}}
}
