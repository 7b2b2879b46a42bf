/*
 * Reads a set-top-box style IPTV portal through its JSON query API. The constructor runs the
 * handshake, an optional login and a profile check, and stores the bearer token and cookie headers
 * that every later request reuses. read fills a PlaylistImport with categories and paged lists of
 * channels, movies and shows. Episode listing, playback and guide loading each build a new client
 * from the saved credentials. Episode ids encode show, season and number, so play can list the
 * episodes again, find the matching command and have create_link turn it into a stream address.
 */
package com.weltalix.television;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class StalkerClient {
    /**
     * Receives each row of a paged list; an exception thrown here stops paging and propagates out
     * of pages.
     */
    interface Consumer { void accept(JSONObject row) throws Exception; }
    final JSONObject credentials;
    /**
     * endpoint is the script every request goes to; base is its directory, used for the Referer
     * and for resolving relative logo paths.
     */
    final String endpoint,base;
    /**
     * Sent with every request; Authorization is only added after the handshake, so the handshake
     * itself goes out with just the cookie and identity headers.
     */
    final Map<String,String>headers=new HashMap<>();
    /**
     * Order matters: the handshake yields the token that the login (sent only when a login is
     * stored) and the profile request need. Any refusal ends construction with the access problem,
     * so a built client is always authorized.
     */
    StalkerClient(JSONObject credentials)throws Exception{
        this.credentials=credentials;endpoint=endpoint(credentials.getString("url"));base=endpoint.replaceFirst("/(?:server/)?[^/]+\\.php$","/");
        String mac=Portal.mac(credentials.getString("mac"));headers.put("Cookie","mac="+Uri.encode(mac)+"; stb_lang=en; timezone="+Uri.encode(TimeZone.getDefault().getID()));
        headers.put("Referer",base+"c/");headers.put("Accept","application/json");headers.put("X-User-Agent","Model: WeltaLixTV; Link: Ethernet");
        JSONObject hello=object(request("stb","handshake","token","","prehash","0"));String token=Portal.value(hello,"token");
        // A token containing CR or LF is rejected because it is copied into a request header.
        if(token.isEmpty()||token.contains("\r")||token.contains("\n"))throw access();headers.put("Authorization","Bearer "+token);
        if(!credentials.optString("login").isEmpty()){JSONObject auth=object(request("stb","do_auth","login",credentials.getString("login"),"password",credentials.getString("password")));if(!auth.optBoolean("auth",false)&&auth.optInt("auth",0)!=1)throw access();}
        JSONObject profile=object(request("stb","get_profile","hd","1","stb_type","WeltaLixTV","sn",credentials.optString("serial"),"device_id",credentials.optString("device"),"device_id2",credentials.optString("device2"),"signature",credentials.optString("signature"),"ver","WeltaLix TeleVision 1.4.104","num_banks","2","client_type","STB","auth_second_step","1"));
        // The profile counts as refused when it is empty, has a nonzero status, auth "0" or
        // "false", blocked "1", or an error other than 0, false or empty.
        if(profile.length()==0||profile.optInt("status",0)!=0||"0".equals(profile.optString("auth"))||"false".equals(profile.optString("auth"))||"1".equals(profile.optString("blocked"))||!Portal.value(profile,"error").matches("0|false|"))throw access();
    }
    static String endpoint(String address)throws Exception{String u=Portal.normal(address,true);if(u.endsWith(".php"))return u;u=u.replaceFirst("/c$","");if(u.endsWith("/server"))return u+"/load.php";return u+(u.endsWith("/stalker_portal")?"/server/load.php":"/portal.php");}
    static Portal.Problem access(){return new Portal.Problem("Portal refused access. Check your registered MAC address and provider login."); }
    static JSONObject object(Object data)throws Portal.Problem{if(!(data instanceof JSONObject))throw new Portal.Problem("Unexpected portal response. Check the portal address.");return(JSONObject)data;}
    /**
     * pairs alternate name and value, so an odd count fails on the missing value. Only the "js"
     * member is returned. Null, JSON null, false or a string there counts as refused access, as
     * does an object whose error is anything but 0, false or empty.
     */
    Object request(String type,String action,String...pairs)throws Exception{Uri.Builder q=Uri.parse(endpoint).buildUpon().appendQueryParameter("type",type).appendQueryParameter("action",action);for(int i=0;i<pairs.length;i+=2)q.appendQueryParameter(pairs[i],pairs[i+1]);String response=Portal.fetch(q.appendQueryParameter("JsHttpRequest","1-xml").build().toString(),headers,32<<20);if(!response.startsWith("{"))throw new Portal.Problem("Check the portal address and registered device. Expected a Stalker response.");Object data=new JSONObject(response).opt("js");if(data==null||data==JSONObject.NULL||Boolean.FALSE.equals(data)||data instanceof String)throw access();if(data instanceof JSONObject&&!Portal.value((JSONObject)data,"error").matches("0|false|"))throw access();return data;}
    /**
     * Accepts a bare array or an object's data or items list. An object with neither but
     * total_items 0 is an empty list, not an error.
     */
    static JSONArray array(Object data)throws Portal.Problem{if(data instanceof JSONArray)return(JSONArray)data;JSONObject o=object(data);JSONArray a=o.optJSONArray("data");if(a==null)a=o.optJSONArray("items");if(a==null&&o.optInt("total_items",-1)==0)return new JSONArray();if(a==null)throw new Portal.Problem("Portal did not supply a compatible list.");return a;}
    /**
     * Fetches up to 6000 pages. Channels are filtered by genre and sorted by number; other types
     * use category and sort by date added. Paging stops once total_items rows are read, or,
     * without a total, when max_page_items is missing or a page is shorter than it. For example,
     * with total 25 and 14 per page it stops after page 2. An empty page before the total is
     * reached, or a page whose first row matches the previous page's first row, is an error.
     */
    void pages(String type,String category,String movie,String season,Consumer consumer)throws Exception{String firstId=null;int read=0;for(int page=1;page<=6000;page++){Portal.check();Object response=request(type,"get_ordered_list",type.equals("itv")?"genre":"category",category,"p",""+page,"movie_id",movie,"season_id",season,"episode_id","0","sortby",type.equals("itv")?"number":"added","fav","0");JSONArray rows=array(response);int total=response instanceof JSONObject?((JSONObject)response).optInt("total_items",-1):-1,size=response instanceof JSONObject?((JSONObject)response).optInt("max_page_items",0):0;if(rows.length()==0){if(read<total)throw new Portal.Problem("Incomplete portal list. Try again.");return;}String id=Portal.id(String.valueOf(rows.opt(0)));if(id.equals(firstId))throw new Portal.Problem("The portal repeated a page. Try updating later.");firstId=id;for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null)consumer.accept(row);}read+=rows.length();if((total>=0?read>=total:size<=0||rows.length()<size))return;}throw new Portal.Problem("This portal list is too large.");}
    /**
     * Takes cmd, url or stream_url, and only if all are empty falls back to the first entry of the
     * cmds array.
     */
    static String command(JSONObject row){String value=Portal.value(row,"cmd","url","stream_url");JSONArray cmds=row.optJSONArray("cmds");if(value.isEmpty()&&cmds!=null)value=Portal.value(cmds.optJSONObject(0),"url","cmd");return value;}
    /**
     * Channels come from get_all_channels, with paging over genre * used when that call fails or
     * returns nothing. A channel paging failure is only turned into a warning when VOD is also
     * imported, no channel was added and it is not a database error. Each VOD section pages
     * category * first. If that adds nothing but categories are known, each category other than *
     * and 0 is paged, and its id is written into rows lacking one. Sections that still fail with
     * nothing seen are appended to the warning, e.g. "Portal did not supply movies, shows".
     */
    static void read(PlaylistImport out)throws Exception{StalkerClient client=new StalkerClient(out.credentials);if(out.live){out.stage("Loading TV channels…");client.categories(out,"itv","live");JSONArray channels;try{channels=array(client.request("itv","get_all_channels"));}catch(Exception all){Portal.check();channels=new JSONArray();}if(channels.length()==0)try{client.pages("itv","*","0","0",row->client.add(out,"live",row));}catch(Exception error){Portal.check();if(!out.vod||out.channels.length()>0||error instanceof SQLiteException)throw error;out.warning="Portal did not supply TV channels";}else for(int i=0;i<channels.length();i++)if(channels.optJSONObject(i)!=null)client.add(out,"live",channels.getJSONObject(i));}if(out.vod)for(String section:TvVodWarm.SECTIONS){String label=section.equals("vod")?"movies":"shows";out.stage("Loading "+label+"…");client.categories(out,section,section);try{client.pages(section,"*","0","0",row->client.add(out,section,row));if(out.seen.get(section).isEmpty()&&!out.groups.get(section).isEmpty())for(String group:new ArrayList<>(out.groups.get(section).keySet()))if(!group.equals("*")&&!group.equals("0"))client.pages(section,group,"0","0",row->{if(Portal.value(row,"category_id","category").isEmpty())row.put("category_id",group);client.add(out,section,row);});}catch(Exception error){Portal.check();if(!out.seen.get(section).isEmpty()||error instanceof SQLiteException)throw error;out.warning+=(out.warning.isEmpty()?"Portal did not supply ":", ")+label;}}}
    /**
     * Categories are optional: any failure is swallowed after Portal.check, and the *
     * pseudo-category is never registered.
     */
    void categories(PlaylistImport out,String type,String section)throws Exception{try{JSONArray rows=array(request(type,type.equals("itv")?"get_genres":"get_categories"));for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);String id=Portal.value(row,"id","category_id");if(!id.equals("*"))out.group(section,id,Portal.value(row,"title","name","category_name"));}}catch(Exception ignored){Portal.check();}}
    /**
     * Rows without an id, or non-show rows without a command, are skipped. A non-live row flagged
     * is_series is filed as a show. Unknown groups are registered on first sight, named by the row
     * or a default label. A bare live logo file name gets the misc/logos/320/ prefix before
     * resolving against base. Shows are keyed "show:" plus id. An inline series list is expanded
     * into episode links keyed by Portal.id of id|season|episode, with the show id as parent.
     */
    void add(PlaylistImport out,String requested,JSONObject row)throws Exception{Portal.check();boolean live=requested.equals("live"),series=requested.equals("series");String id=Portal.value(row,"id","stream_id","series_id","movie_id"),cmd=command(row);if(!live&&row.optInt("is_series",0)==1)series=true;if(id.isEmpty()||!series&&cmd.isEmpty())return;String section=series?"series":requested;String group=Portal.value(row,"tv_genre_id","category_id","genre_id","category");if(group.isEmpty())group="all";String title=Portal.value(row,"name","title","o_name"),logo=Portal.value(row,"logo","screenshot_uri","cover","poster");if(!logo.isEmpty()&&!logo.contains("/")&&live)logo="misc/logos/320/"+logo;logo=Portal.resolve(base,logo);if(!out.groups.get(section).containsKey(group))out.group(section,group,Portal.value(row,"category_name","genre_name").isEmpty()?(live?"TV channels":series?"Shows":"Movies"):Portal.value(row,"category_name","genre_name"));JSONObject item=new JSONObject().put(series?"series_id":"stream_id",id).put("name",title.isEmpty()?id:title).put("category_id",group).put("stream_icon",logo);JSONObject link=new JSONObject().put("cmd",cmd);if(live)item.put("epg_channel_id",id);else{item.put("cover",logo).put("year",row.optString("year")).put("rating",Portal.value(row,"rating_imdb","rating"));link.put("plot",Portal.value(row,"description","plot")).put("director",row.optString("director")).put("cast",row.optString("actors")).put("cover",logo).put("name",title).put("year",row.optString("year"));if(!series)item.put("container_extension",M3uReader.extension(cmd));}out.links.put((series?"show":section)+":"+id,"",link);if(series&&row.optJSONArray("series")!=null&&row.optJSONArray("series").length()>0){JSONArray episodes=new JSONArray();append(episodes,row,1);for(int i=0;i<episodes.length();i++){JSONObject episode=episodes.getJSONObject(i);String episodeId=Portal.id(id+"|"+episode.optString("season")+"|"+episode.optString("episode_num"));episode.put("id",episodeId);out.links.put("series:"+episodeId,id,episode);}}out.add(section,item);}
    /**
     * Builds ids like st.12~1~3 (show 12, season 1, episode 3), which episodeLink splits back
     * apart.
     */
    static String episodeId(String show,String season,String episode){return "st."+Uri.encode(show)+"~"+Uri.encode(season)+"~"+Uri.encode(episode);}
    /**
     * Returns null for ids without the st. prefix or with fewer than three parts; the split limit
     * keeps any extra ~ inside the last part.
     */
    static JSONObject episodeLink(String id)throws Exception{if(!id.startsWith("st."))return null;String[]parts=id.substring(3).split("~",3);return parts.length==3?new JSONObject().put("show",Uri.decode(parts[0])).put("sid",Uri.decode(parts[1])).put("number",Uri.decode(parts[2])):null;}
    /**
     * Uses a numeric season_number or season; otherwise a name like "Season 2" or "S2" gives "2";
     * otherwise the fallback position.
     */
    static String seasonNumber(JSONObject container,int fallback){String value=Portal.value(container,"season_number","season");if(value.matches("[0-9]+"))return value;Matcher m=Pattern.compile("(?i)(?:season|s)\\s*(\\d+)").matcher(Portal.value(container,"name","title"));return m.find()?m.group(1):String.valueOf(fallback);}
    /**
     * Episode rows come from series or episodes. A container that has neither, is not flagged
     * is_season and has a command is itself one episode. Items may be plain values, and a
     * non-numeric number becomes the position i+1. An episode without its own command uses the
     * container's command. In that case number is kept so create_link can pick the episode; an
     * episode with its own command gets an empty number. For example, a container with command X
     * and series [1,2,3] yields three entries with command X and numbers 1, 2, 3.
     */
    static void append(JSONArray output,JSONObject container,int season)throws Exception{String sid=seasonNumber(container,season);JSONArray rows=container.optJSONArray("series");if(rows==null)rows=container.optJSONArray("episodes");if(rows==null&&container.optInt("is_season",0)==0&&!command(container).isEmpty())rows=new JSONArray().put(container);for(int i=0;rows!=null&&i<rows.length();i++){JSONObject item=rows.optJSONObject(i);String number=item==null?rows.optString(i):Portal.value(item,"episode_num","episode_number","number","series_number");if(!number.matches("[0-9]+"))number=String.valueOf(i+1);String title=Portal.value(item,"title","name");boolean inline=item!=null&&!command(item).isEmpty()&&item!=container;String cmd=item==null?"":command(item);if(cmd.isEmpty())cmd=command(container);output.put(new JSONObject().put("season",sid).put("title",title.isEmpty()?"Episode "+number:title).put("episode_num",number).put("number",inline?"":number).put("cmd",cmd).put("container_extension",M3uReader.extension(cmd)));}}
    /**
     * Commands are removed before returning; play looks them up again by episode id.
     */
    static JSONArray episodes(JSONObject credentials,String show)throws Exception{JSONArray output=new StalkerClient(credentials).listEpisodes(show);for(int i=0;i<output.length();i++)output.getJSONObject(i).remove("cmd");return output;}
    /**
     * Paging with movie_id set to the show returns its seasons. A season flagged is_season that
     * yields no episodes is paged again with its own id, and append is retried on the rows
     * fetched. Every new entry then gets an episodeId, so play can match it.
     */
    private JSONArray listEpisodes(String show)throws Exception{JSONArray output=new JSONArray();List<JSONObject>seasons=new ArrayList<>();pages("series","*",show,"0",seasons::add);for(int i=0;i<seasons.size();i++){JSONObject season=seasons.get(i);int start=output.length();append(output,season,i+1);if(output.length()==start&&season.optInt("is_season",0)==1){JSONArray rows=new JSONArray();pages("series","*",show,season.optString("id"),rows::put);season.put("series",rows);append(output,season,i+1);}for(int j=start;j<output.length();j++){JSONObject ep=output.getJSONObject(j);ep.put("id",episodeId(show,ep.getString("season"),ep.getString("episode_num")));}}return output;}
    static String direct(String raw){String value=raw.trim().replaceFirst("(?i)^(ffmpeg|ffrt|auto|ffrt2)\\s+","").split("\\s+",2)[0];try{String url=Portal.normal(value,false),host=new URL(url).getHost();return host.equalsIgnoreCase("localhost")||host.equals("0.0.0.0")?"":url;}catch(Exception ignored){return"";}}
    /**
     * A link carrying show is an episode reference: episodes are listed again and matched by their
     * rebuilt id. Live links use the itv type and all others vod. An empty resulting address is
     * reported as unplayable.
     */
    static String play(JSONObject credentials,JSONObject link,String section)throws Exception{boolean live=section.equals("live");StalkerClient client=new StalkerClient(credentials);if(link.has("show")){JSONArray episodes=client.listEpisodes(link.getString("show"));String id=episodeId(link.getString("show"),link.getString("sid"),link.getString("number"));link=null;for(int i=0;i<episodes.length();i++)if(episodes.getJSONObject(i).optString("id").equals(id))link=episodes.getJSONObject(i);if(link==null)throw new Portal.Problem("Episode is no longer available.");}String localCommand=link.optString("cmd");if(localCommand.isEmpty())throw new Portal.Problem("This portal did not supply a link.");Object response=client.request(live?"itv":"vod","create_link","cmd",localCommand,"series",link.optString("number"),"forced_storage","0","disable_ad","0","download","0");String url=direct(command(object(response)));if(url.isEmpty())throw new Portal.Problem("The portal did not return a playable address.");return url;}
    /**
     * The guide generation is read before the network call so checkGeneration can detect a newer
     * update. Each key is a channel id mapping to a list. That channel's old programmes are
     * deleted before inserting, and rows lacking a positive start or ending at or before their
     * start are skipped. With zero rows or a generation change, the transaction is not marked
     * successful, so the deletes are rolled back too.
     */
    static int epg(JSONObject credentials,Context context,GuideStore store)throws Exception{int token=UpdatePolicy.prefs(context).getInt("epg_generation",0);JSONObject response=object(new StalkerClient(credentials).request("itv","get_epg_info","period","48")),data=response.optJSONObject("data");if(data==null)data=response;int count=0;SQLiteDatabase database=store.getWritableDatabase();database.beginTransactionNonExclusive();try(SQLiteStatement statement=database.compileStatement("INSERT INTO programme(channel,start,end,title,description) VALUES(?,?,?,?,?)")){for(Iterator<String>keys=data.keys();keys.hasNext();){Portal.check();String key=keys.next();JSONArray day=data.optJSONArray(key);if(day==null)continue;database.delete("programme","channel=?",new String[]{key});for(int i=0;i<day.length();i++){JSONObject row=day.optJSONObject(i);if(row==null)continue;long begins=store.entryTime(row,"start_timestamp","time","start"),end=store.entryTime(row,"stop_timestamp","time_to","end");if(begins<=0||end<=begins)continue;statement.bindString(1,key);statement.bindLong(2,begins);statement.bindLong(3,end);statement.bindString(4,Portal.value(row,"name","title"));statement.bindString(5,Portal.value(row,"descr","description"));statement.executeInsert();count++;}}store.checkGeneration(token);if(count==0)throw new Portal.Problem("No guide data supplied by the portal.");database.setTransactionSuccessful();}finally{database.endTransaction();}return count;}
}
