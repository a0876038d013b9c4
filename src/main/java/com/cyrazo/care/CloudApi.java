package com.cyrazo.care;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Process-wide API client. Session and generation are shared by every caller through shared().
 */
final class CloudApi {
  /**
   * Readers take a local snapshot of the volatile session because save() may swap it at any time.
   */
  static final String ORIGIN = System.getProperty("cyrazo.origin", "https://cloud.example"), PROD="https://cloud.example", API="/api/robot/v2", CALLBACK="cyrazo://oauth/callback"; private static CloudApi shared; private final SecureStore store; private volatile JSONObject session; private boolean loaded;
  // Bumped whenever the stored session changes; in-flight work compares against it to detect logouts/logins.
  private volatile long generation;
  /**
   * The stored session is read only on the first load(); later calls do nothing. That first load
   * also bumps the generation.
   */
  static synchronized CloudApi shared(Context c){ if(shared==null)shared=new CloudApi(c); return shared; } long epoch(){ return generation; } CloudApi(Context c){store=new SecureStore(c);} synchronized void load() throws Exception{ if(!loaded){session=store.get("session");generation++;loaded=true;}} boolean signedIn(){JSONObject s=session; return s!=null && s.optString("access_token").length()>0;}
  /**
   * Name lookup falls back from name to display_name to the fixed "已登入" label. A missing user
   * object gives the same label.
   */
  String account(){ JSONObject s=session; JSONObject u=s==null?null:s.optJSONObject("user"); return u!=null?u.optString("name", u.optString("display_name", "已登入")):"已登入"; }
  void fixture() throws Exception{ throw new SecurityException(); }
  /**
   * The store is written before the field, so a failing put() leaves the in-memory session
   * unchanged.
   */
  private synchronized void save(JSONObject next) throws Exception{store.put("session",next);session=next;}
  // On a 401 the session is refreshed once and the call retried with the new access token.
  JSONObject request(String method,String path,JSONObject body) throws Exception{ if(!signedIn()) throw new Failure(401,"LOGIN_REQUIRED","請先登入後選擇 CyraZo。"); long before=generation; JSONObject snapshot=session; if(snapshot==null) throw new Failure(401,"SESSION_CANCELLED","登入狀態已變更。"); JSONObject out; try{out=raw(method,path,body,snapshot.optString("access_token"));}catch(Failure e){if(e.status!=401)throw e; out=raw(method,path,body,refresh(snapshot,before).optString("access_token"));} if(before!=generation) throw new Failure(401,"SESSION_CANCELLED","登入狀態已變更。"); return out;}
  /**
   * The epoch check makes the refresh fail if a login or logout happened after the caller's
   * snapshot. If the session is already a different signed-in object, another thread has
   * refreshed, and the caller just retries with it. Returns the session to retry with, so a logout
   * right after cannot leave the caller without one. save() does not bump the generation, so a
   * refresh does not trip the caller's later epoch check. A missing refresh token, or a 400 or 401
   * from the refresh endpoint, clears the session; other failures keep it.
   */
  private synchronized JSONObject refresh(JSONObject expected,long epoch) throws Exception{ if(epoch!=generation||session==null) throw new Failure(401,"SESSION_CANCELLED","登入狀態已變更。"); if(session!=expected&&signedIn())return session; String rt=expected==null?"":expected.optString("refresh_token"); if(rt.isEmpty()){save(null);throw new Failure(401,"LOGIN_REQUIRED","登入已到期，請重新登入。");} try{save(raw("POST",API+"/app/auth/refresh",new JSONObject().put("refresh_token",rt),null));}catch(Failure f){if(f.status==401||f.status==400)save(null);throw f;} return session;}
  // PKCE: the verifier and state are stored until the callback comes back.
  String authorize(String provider) throws Exception{ if(!provider.equals("google")&&!provider.equals("chatgpt"))throw new SecurityException("Invalid provider"); String verifier=random(48),state=random(32); String challenge=Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(java.nio.charset.StandardCharsets.US_ASCII))); store.put("oauth",new JSONObject().put("verifier",verifier).put("state",state).put("created_ms",System.currentTimeMillis())); return Uri.parse(ORIGIN+API+"/app/auth/authorize").buildUpon().appendQueryParameter("provider",provider).appendQueryParameter("redirect_uri",CALLBACK).appendQueryParameter("code_challenge",challenge).appendQueryParameter("code_challenge_method","S256").appendQueryParameter("state",state).build().toString();}
  void exchange(Uri uri) throws Exception{ long epoch=generation; if(!"cyrazo".equals(uri.getScheme())||!"oauth".equals(uri.getHost())||!"/callback".equals(uri.getPath())||uri.getPort()!=-1||uri.getUserInfo()!=null||uri.getFragment()!=null) throw new Failure(400,"INVALID_CALLBACK","這個登入回傳連結不正確。"); JSONObject oauth=store.get("oauth"); if(oauth==null||System.currentTimeMillis()-oauth.optLong("created_ms")>600000||!MessageDigest.isEqual(oauth.optString("state").getBytes(java.nio.charset.StandardCharsets.UTF_8),String.valueOf(uri.getQueryParameter("state")).getBytes(java.nio.charset.StandardCharsets.UTF_8))) throw new Failure(400,"INVALID_STATE","登入流程已失效，請由 App 重新登入。"); String code=uri.getQueryParameter("code"); if(code==null||code.length()<16||code.length()>2048){store.put("oauth",null);throw new Failure(400,"LOGIN_CANCELLED","登入未完成，請重試。");} JSONObject tokens=raw("POST",API+"/app/auth/token",new JSONObject().put("code",code).put("code_verifier",oauth.getString("verifier")).put("redirect_uri",CALLBACK),null); synchronized(this){JSONObject current=store.get("oauth"); if(generation!=epoch||current==null||!oauth.optString("state").equals(current.optString("state")))throw new Failure(401,"SESSION_CANCELLED","登入已取消，未保存回傳的登入資料。");generation++; save(tokens);store.put("oauth",null);}}
  /**
   * The local sign-out and the generation bump happen under the lock before the revoke call, so a
   * failed revoke still leaves the app signed out.
   */
  void logout() throws Exception{ JSONObject snapshot; synchronized(this){generation++;snapshot=session;save(null);store.put("oauth",null);} if(snapshot!=null) raw("POST",API+"/app/auth/revoke",new JSONObject().put("refresh_token",snapshot.optString("refresh_token")),snapshot.optString("access_token"));}
  /**
   * Returns n random bytes as unpadded base64url: 48 bytes give 64 characters, 32 give 43.
   */
  private static String random(int n){byte[]b=new byte[n];new SecureRandom().nextBytes(b);return Base64.getUrlEncoder().withoutPadding().encodeToString(b);}
  /**
   * Only paths under API without "..", backslashes or "://" are sent. Redirects are not followed,
   * so a 3xx becomes a Failure. Paths ending in /commands get 2.5 s connect and 3.5 s read
   * timeouts; other paths get 4.5 s and 10 s. Bodies over 2 MiB are rejected. An empty body parses
   * as {} and then fails the "ok" check. A 2xx is accepted only with "ok": true and schema
   * cyrazo.app.v2.
   */
  private JSONObject raw(String method,String path,JSONObject body,String token) throws Exception{ if(!path.startsWith(API+"/")||path.contains("..")||path.contains("\\")||path.contains("://")) throw new SecurityException("Invalid API path"); HttpURLConnection c=(HttpURLConnection)new URL(ORIGIN+path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(path.endsWith("/commands")?2500:4500); c.setReadTimeout(path.endsWith("/commands")?3500:10000); c.setRequestMethod(method); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("User-Agent","CyraZo-Android/4.1.0"); if(token!=null&&!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token); try{ if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");byte[]b=body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(b.length);try(OutputStream o=c.getOutputStream()){o.write(b);}} int s=c.getResponseCode();InputStream in=s>=200&&s<300?c.getInputStream():c.getErrorStream();ByteArrayOutputStream out=new ByteArrayOutputStream();if(in!=null){try(InputStream stream=in){byte[]buf=new byte[4096];int n;while((n=stream.read(buf))!=-1){out.write(buf,0,n);if(out.size()>2*1024*1024)throw new Failure(s,"RESPONSE_TOO_LARGE","伺服器回覆過大。");}}} JSONObject j; try{j=out.size()==0?new JSONObject():new JSONObject(out.toString("UTF-8"));}catch(org.json.JSONException e){throw new Failure(s,"INVALID_RESPONSE","伺服器回覆無法讀取（HTTP "+s+"）。");} if(s<200||s>=300||!j.optBoolean("ok",false)){String code=j.optString("error_code",j.optString("error",j.optString("code","HTTP_"+s)));throw new Failure(s,code,friendly(code,s));} if(!"cyrazo.app.v2".equals(j.optString("schema")))throw new Failure(s,"INVALID_SCHEMA","伺服器回覆版本不符，請更新 App。"); return j; }catch(SocketTimeoutException e){throw new Failure(0,"TIMEOUT","連線逾時；尚未確認指令是否送達，請查看任務狀態。");}catch(UnknownHostException|ConnectException e){throw new Failure(0,"OFFLINE","手機目前無法連到 CyraZo 雲端，請檢查網路。");}finally{c.disconnect();}}
  /**
   * A status of 0 means no HTTP response was received, as with TIMEOUT or OFFLINE.
   */
  static final class Failure extends Exception{final int status;final String code;Failure(int s,String c,String m){super(m);status=s;code=c;}}
  /**
   * Code substrings are checked before status. For example, a 401 whose code contains EXPIRED gets
   * the retry message, not the login message.
   */
  static String friendly(String code,int status){if(code.contains("NICKNAME"))return "名字請用 1～24 個中英文字、數字或簡單符號。";if(code.contains("OFFLINE"))return "CyraZo 目前離線，請確認電源與 Wi-Fi。";if(code.contains("FRAME")||code.contains("SNAPSHOT"))return "照片需要更新，請重拍後重新框選。";if(code.contains("UNSUPPORTED")||code.contains("CAPABILITY"))return "這台 CyraZo 尚未提供此功能，請更新裝置服務。";if(code.contains("EXPIRED"))return "這次操作等太久了，請重試。";if(status==401)return "登入已到期，請重新登入。";if(status==403)return "請使用配對這台 CyraZo 的帳號登入。";if(status==429)return "操作太頻繁，請稍候再試。";return "這次沒有完成，請稍後再試。";}
}
