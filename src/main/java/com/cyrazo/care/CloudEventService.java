/*
 * Keeps a foreground service that polls the cloud every 30 seconds for one device's events and
 * posts a notification for each new one. onStartCommand binds the device and schedules poll on a
 * single worker thread. poll fetches events through the shared CloudApi session, advances a
 * timestamp cursor, dedupes by event id and updates the ongoing connection notification. onDestroy
 * sets stopped so a poll already in flight drops its result.
 */
package com.cyrazo.care;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudEventService extends Service {
  /**
   * seen, cursor and baseline are touched only inside poll, which always runs on this single
   * worker thread.
   */
  private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor(); private CloudApi api; private String device="";
  private final LinkedHashSet<String> seen=new LinkedHashSet<>(); private long cursor; private boolean baseline; private volatile boolean stopped;
  public void onCreate(){super.onCreate();api=CloudApi.shared(this);NotificationManager m=getSystemService(NotificationManager.class);
    m.createNotificationChannel(new NotificationChannel("cyrazo_connection","CyraZo 連線",NotificationManager.IMPORTANCE_LOW));
    m.createNotificationChannel(new NotificationChannel("cyrazo_events","CyraZo 家屬事件",NotificationManager.IMPORTANCE_DEFAULT));}
  public int onStartCommand(Intent intent,int flags,int id){String d=intent==null?"":intent.getStringExtra("device_id");
    // A start is refused unless the id is 36 lowercase-hex-or-dash characters and the
    // native_events "enabled" preference is true.
    if(d==null||!d.matches("[0-9a-f-]{36}")||!getSharedPreferences("native_events",MODE_PRIVATE).getBoolean("enabled",false)){stopSelf();return START_NOT_STICKY;}
    // Once a device is bound, later starts are ignored, so a second device id never replaces the
    // first.
    if(!device.isEmpty())return START_NOT_STICKY; device=d;
    startForeground(4100,notification("cyrazo_connection","CyraZo 事件通知","正在連接雲端…"));
    // With a fixed delay, the next poll starts 30 s after the previous one ends, so polls never
    // overlap.
    worker.scheduleWithFixedDelay(this::poll,0,30,TimeUnit.SECONDS);return START_NOT_STICKY;}
  private Notification notification(String channel,String title,String text){Intent open=new Intent(this,MainActivity.class);PendingIntent pi=PendingIntent.getActivity(this,1,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this,channel).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pi).setOnlyAlertOnce(channel.equals("cyrazo_connection")).setOngoing(channel.equals("cyrazo_connection")).setAutoCancel(!channel.equals("cyrazo_connection")).build();}
  // The first poll only records already-known events; notifications start once a baseline exists.
  private void poll(){if(stopped)return;try{api.load();if(!api.signedIn()){stopSelf();return;}JSONObject r=api.request("GET",CloudApi.API+"/devices/"+device+(baseline?"/events?after="+Math.max(0,cursor-1):""),null);if(stopped)return;JSONArray a=r.optJSONArray("events");NotificationManager m=getSystemService(NotificationManager.class);
    // The query uses cursor minus one, so events sharing the latest timestamp are returned again
    // and filtered by seen. For example, a cursor of 1700 requests after=1699.
    if(a!=null)for(int i=0;i<a.length();i++){JSONObject e=a.optJSONObject(i);if(e==null)continue;cursor=Math.max(cursor,e.optLong("received_at",0));String eventId=e.optString("id");if(eventId.isEmpty()||seen.contains(eventId))continue;seen.add(eventId);
      // Notification ids fall in 5000 to 14999, clear of the 4100 connection id. For example, a
      // hash of -12345 gives 2345, so the id is 7345.
      if(baseline){JSONObject d=e.optJSONObject("data");if(d!=null)m.notify(Math.abs(eventId.hashCode()%10000)+5000,notification("cyrazo_events",limit(d.optString("title",d.optString("kind","CyraZo 事件")),100),limit(d.optString("message",d.optString("text","有一則新的事件，請開啟 App 查看。")),500)));}}
    while(seen.size()>300)seen.remove(seen.iterator().next()); baseline=true;m.notify(4100,notification("cyrazo_connection","CyraZo 事件通知","已連線，等待新的裝置事件。"));
  }catch(Exception e){if(stopped)return;if(!api.signedIn()){getSharedPreferences("native_events",MODE_PRIVATE).edit().putBoolean("enabled",false).apply();stopSelf();return;}try{getSystemService(NotificationManager.class).notify(4100,notification("cyrazo_connection","CyraZo 事件通知","暫時無法連線，恢復網路後會繼續更新。"));}catch(Exception ignored){stopSelf();}}}
  private static String limit(String text,int limit){return text.length()>limit?text.substring(0,limit):text;}
  public IBinder onBind(Intent i){return null;} public void onDestroy(){stopped=true;worker.shutdownNow();stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
}
