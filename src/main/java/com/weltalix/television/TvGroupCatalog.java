/*
 * Supplies the group list for one section of a saved playlist, passing it to a callback that may
 * run twice: first with cached names, then with a refreshed list. A cache under ten minutes old
 * skips the network. Portal playlists fetch groups through Portal.groups, others through the
 * playlist API action for the section. The fetched list is merged with the cached rows.
 */
package com.weltalix.television;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvGroupCatalog {
    /**
     * May be called once or twice per load, and the message is empty on success.
     */
    interface Result { void publish(LinkedHashMap<String, String> groups, String message); }
    /**
     * The digest covers scope, section, prefix and category, so each combination gets its own
     * file.
     */
    static String vodCacheFile(LivePlaylists.Source source, String section, String prefix, String category){return "vod_source_"+prefix+"_"+LivePlaylists.digest(source.scope+"|"+section+"|"+prefix+"|"+category)+".json";}
    static String categoryFile(LivePlaylists.Source source, String section){return "live".equals(section)?"live_"+LivePlaylists.digest(source.scope)+"_categories.json":vodCacheFile(source,section,"categories","");}
    /**
     * Rows without category_id, or with the text "null", are skipped. A nameless duplicate keeps
     * the earlier name, and a named duplicate replaces it in the first position. A nameless new
     * id, e.g. 7, becomes "Category 7".
     */
    static LinkedHashMap<String,String> names(JSONArray rows){LinkedHashMap<String,String>out=new LinkedHashMap<>();for(int index=0;index<rows.length();index++){JSONObject row=rows.optJSONObject(index);if(row==null)continue;String id=row.optString("category_id","");if(id.isEmpty()||"null".equals(id))continue;String name=CategoryNames.name(row);if(name.isEmpty()&&out.containsKey(id))continue;out.put(id,name.isEmpty()?"Category "+id:name);}return out;}
    /**
     * When cached groups were already shown, a failed or interrupted refresh publishes nothing,
     * leaving the cached list in place. Without a cache, a failure publishes an empty list with a
     * retry hint.
     */
    static void load(Context context,String playlistId,String section,Result result){JSONObject playlist=new PlaylistStore(context).get(playlistId);if(playlist==null){result.publish(new LinkedHashMap<>(),"Playlist is no longer available");return;}boolean live="live".equals(section);if(!playlist.optBoolean(live?"include_tv":"include_vod",true)){result.publish(new LinkedHashMap<>(),"This section is disabled for this playlist");return;}String message="";LivePlaylists.Source source=new LivePlaylists.Source(playlist,"");String name=categoryFile(source,section);File cache=new File(context.getFilesDir(),name);JSONArray previous=LivePlaylists.read(context,name);LinkedHashMap<String,String>cached=names(previous);if(!cached.isEmpty()){result.publish(cached,"");if(System.currentTimeMillis()-cache.lastModified()<10*60*1000L)return;}try{if(Thread.currentThread().isInterrupted())return;if(source.secret(context).isEmpty())throw new IOException("Missing credentials");String action=live?"get_live_categories":"series".equals(section)?"get_series_categories":"get_vod_categories";JSONArray fetched=Portal.other(source)?Portal.groups(context,source,section):LivePlaylists.downloadArray(source.api(action));LinkedHashMap<String,String>merged=names(CategoryNames.merge(fetched,previous,false));result.publish(merged,merged.isEmpty()?"No groups in this section":message);}catch(Exception ignored){if(!cached.isEmpty()||Thread.currentThread().isInterrupted())return;result.publish(cached,"Unable to load groups. Press Back and select this section to retry.");}}
    private TvGroupCatalog(){}
}
