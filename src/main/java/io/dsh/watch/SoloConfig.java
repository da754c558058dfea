/*
 * Serves a small HTTP form from the device on port 8788 so a phone on the same network can enter a
 * provider base URL, an API key and a model. start binds the ServerSocket once and runs serve on a
 * daemon thread, which hands each accepted connection to its own daemon thread running handle.
 * handle parses the raw request itself: a POST to a /save path either fetches the provider's model
 * list, rejects missing fields, or commits the values to the "dshwatch" SharedPreferences and
 * notifies the Listener. Any other request gets the form prefilled from those preferences. socket,
 * thread and listener are shared static state, and stop clears all three.
 */
package io.dsh.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Solo mode setup: the watch serves a config page itself. Open the URL on your
 * phone, fill in key/base/model, tap save.
 */
final class SoloConfig {
    private static final String TAG="DSHWatch";
    /**
     * Fixed port; if another process already holds it, start logs the bind failure and returns
     * null.
     */
    private static final int PORT = 8788;
    /**
     * socket also acts as serve's run flag: once stop closes and nulls it, the loop condition
     * fails and the thread exits.
     */
    private static ServerSocket socket; private static Thread thread;
    private static Listener listener;
    /**
     * Invoked on a per-connection handler thread after the values are committed, with the key
     * actually stored, which may be the previously saved one.
     */
    interface Listener { void onSaved(String baseUrl, String apiKey, String model); }
    static void setListener(Listener l) { listener = l; }

    /** Start the page server; returns e.g. "http://192.168.2.106:8788/" or null. */
    static String start(final Context context) {
        try {
            // Binds only once, so repeated calls while the server is open just recompute the URL.
            if (socket==null || socket.isClosed()) {
                socket = new ServerSocket(PORT);
                thread = new Thread(new Runnable(){ public void run(){ serve(context); } });
                thread.setDaemon(true); thread.start();
            }
        } catch(Throwable e){ Log.w(TAG,"solo server bind failed",e); socket=null; return null; }
        // The result can be null even though the server is running, when no usable IPv4 address is
        // found.
        String ip = localIp();
        return ip==null ? null : "http://"+ip+":"+PORT+"/";
    }

    static void stop() {
        try{ if(socket!=null) socket.close(); }catch(Exception ignored){}
        // The listener is cleared too, so setListener must be called again before the next start.
        socket=null; thread=null; listener=null;
    }

    static String localIp() {
        try{
            // Returns the first IPv4 address of the first interface that is up and not loopback,
            // in enumeration order; any exception yields null.
            for(NetworkInterface ni: Collections.list(NetworkInterface.getNetworkInterfaces())){
                if(!ni.isUp()||ni.isLoopback()) continue;
                for(InetAddress a: Collections.list(ni.getInetAddresses()))
                    if(a instanceof Inet4Address && !a.isLoopbackAddress()){
                        String ip=a.getHostAddress();
                        if(ip!=null && !ip.startsWith("127.")) return ip;
                    }
            }
        }catch(Throwable e){}
        return null;
    }

    /** Common providers for the dropdown: label → OpenAI-compatible base URL. */
    private static final String[][] PROVIDERS = new String[][]{
        {"DeepSeek","https://api.deepseek.com/v1"},
        {"阿里云百炼（通义）","https://dashscope.aliyuncs.com/compatible-mode/v1"},
        {"火山方舟（豆包）","https://ark.cn-beijing.volces.com/api/v3"},
        {"智谱 GLM","https://open.bigmodel.cn/api/paas/v4"},
        {"月之暗面 Kimi","https://api.moonshot.cn/v1"},
        {"MiniMax","https://api.minimax.cn/v1"},
        {"硅基流动","https://api.siliconflow.cn/v1"},
        {"百度千帆","https://qianfan.baidubce.com/v2"},
        {"腾讯混元","https://api.hunyuan.cloud.tencent.com/v1"},
        {"阶跃星辰","https://api.stepfun.com/v1"},
        {"OpenAI","https://api.openai.com/v1"},
        {"OpenRouter","https://openrouter.ai/api/v1"},
        {"xAI Grok","https://api.x.ai/v1"},
        {"Gemini（OpenAI 兼容）","https://generativelanguage.googleapis.com/v1beta/openai"},
    };

    private static void serve(Context context){
        while(socket!=null && !socket.isClosed()){
            Socket s=null;
            try{
                // The 8-second read timeout bounds how long a silent client can hold its handler
                // thread.
                s=socket.accept(); s.setSoTimeout(8000);
                final Socket fs=s;
                Thread t=new Thread(new Runnable(){ public void run(){
                    try{ handle(context,fs);}catch(Throwable e){Log.w(TAG,"solo handle failed",e);}
                    try{fs.close();}catch(Exception e){}
                }});
                t.setDaemon(true); t.start();
            }catch(Throwable e){ if(s!=null)try{s.close();}catch(Exception ig){} }
        }
    }

    private static void handle(Context context, Socket s) throws Exception {
        // Read the raw HTTP/1.1 request (headers + Content-Length body) so POST
        // works too.
        InputStream in=s.getInputStream();
        // Reads until the header terminator appears or 16384 bytes have accumulated.
        ByteArrayOutputStream acc=new ByteArrayOutputStream();
        byte[] buf=new byte[2048]; int n;
        while(acc.size()<16384){
            n=in.read(buf); if(n<=0) break; acc.write(buf,0,n);
            // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets
            // in raw, which the body split below relies on.
            String cur=new String(acc.toByteArray(),"ISO-8859-1");
            if(cur.contains("\r\n\r\n")||cur.endsWith("\n\n")) break;
        }
        byte[] raw=acc.toByteArray();
        String headStr=new String(raw,"ISO-8859-1");
        // Bare LF line endings are accepted too; sepLen records the terminator width so the body
        // starts right after it, e.g. hEnd+4 for CRLF CRLF.
        int hEnd=headStr.indexOf("\r\n\r\n"), sepLen=4; if(hEnd<0){hEnd=headStr.indexOf("\n\n"); sepLen=2;}
        String head=hEnd>=0? headStr.substring(0,hEnd) : headStr;
        // Bytes that arrived in the same reads as the header already belong to the body.
        byte[] bodyBytes=hEnd>=0? Arrays.copyOfRange(raw, hEnd+sepLen, raw.length) : new byte[0];
        String[] lines=head.split("\r?\n");
        String reqLine=lines.length>0?lines[0]:"";
        String[] rl=reqLine.split(" ");
        // A missing request line falls back to GET /, which serves the form.
        String method=rl.length>0?rl[0]:"GET", pathq=rl.length>1?rl[1]:"/";
        int contentLength=0;
        // Header names match case-insensitively; a malformed value leaves the length unchanged,
        // and a repeated header overwrites it.
        for(String h:lines){ if(h.toLowerCase().startsWith("content-length:")) try{contentLength=Integer.parseInt(h.substring(15).trim());}catch(Exception ignored){} }
        // read the rest of the body if Content-Length says there's more than arrived
        int want=Math.max(0, Math.min(contentLength, 8192)); byte[] full=new byte[want];
        // The body is capped at 8192 bytes. Example: Content-Length 300 with 120 bytes already
        // read gives want=300, have=120, and the loop reads the remaining 180.
        int have=Math.min(bodyBytes.length, want); System.arraycopy(bodyBytes,0,full,0,have);
        // Stops early on end of stream; a read timeout throws out of handle and the connection is
        // closed without a reply.
        while(have<want){
            n=in.read(full,have,want-have); if(n<=0) break; have+=n;
        }
        String body=new String(full,0,have,"UTF-8");

        // Any path starting with /save matches, with or without a query string.
        if("POST".equals(method) && pathq.startsWith("/save")) {
            SharedPreferences sp = context.getSharedPreferences("dshwatch",0);
            String base=""; String key=""; String model="";
            boolean fetch=false, keyGiven=false;
            // Pairs without '=' or with an empty name are skipped; for repeated names base and
            // model keep the last value.
            for(String part: body.split("&")){
                int e=part.indexOf('='); if(e<=0) continue;
                String k=part.substring(0,e);
                // URLDecoder turns '+' into a space, and surrounding whitespace is trimmed from
                // every value.
                String v=URLDecoder.decode(part.substring(e+1),"UTF-8").trim();
                if("base".equals(k)) base=v;
                else if("key".equals(k) && !v.isEmpty()) { key=v; keyGiven=true; } // blank = keep existing
                else if("model".equals(k)) model=v;
                else if("fetch".equals(k)) fetch=true;
            }
            // the stored key is only reused for the provider it was saved with
            if(!keyGiven && base.equals(sp.getString("soloBase",""))) key=sp.getString("soloKey","");
            // Nothing is written to preferences on this or any of the early-return branches below.
            if(base.isEmpty()) {
                respond(s,200, page("没保存","<p class=bad>Base URL 还是空的。</p><p class=hint>上面选一个供应商就会自动填。</p>"));
                return;
            }
            // Key is still empty here when the field was blank and the base differs from the saved
            // one.
            if(key.isEmpty()) {
                respond(s,200, page("没保存","<p class=bad>还没有 API Key。</p><p class=hint>把 API Key 整段填进那个框（sk-…）。</p>"));
                return;
            }
            if(fetch) {
                // pull the key's own model list from the provider, show as a dropdown
                String[] ml = fetchModels(base,key);
                // The key goes back into the input only if typed in this request; otherwise the
                // field stays blank with a masked placeholder, so a stored key is not sent back to
                // the page.
                if(ml[0]!=null) respond(s,200, formPage(base,keyGiven?key:"",model,ml,null,maskKey(key)));
                else respond(s,200, formPage(base,keyGiven?key:"",model,null,ml.length>1?ml[1]:"获取失败",maskKey(key)));
                return;
            }
            // save: a model must be chosen (from the dropdown, or fetched first)
            if(model.isEmpty()) {
                // Reaches here when no list was fetched, because the hidden model field then
                // submits an empty value.
                respond(s,200, formPage(base,keyGiven?key:"","",null,"先点「从云端获取模型」，再选一个。",maskKey(key)));
                return;
            }
            // commit writes synchronously, so the values are persisted before the listener runs
            // and the reply is sent.
            sp.edit().putString("soloBase",base).putString("soloKey",key)
                .putString("soloModel",model).putString("mode","solo").commit();
            // Copied to a local so a concurrent stop nulling the field cannot cause a null call
            // between the check and the call.
            SoloConfig.Listener l=listener; if(l!=null) l.onSaved(base,key,model);
            // A second network call after saving; the settings stay stored whatever it returns,
            // and check.length is the model count on success.
            String[] check=fetchModels(base,key); // verify the stored key works
            respond(s,200, page("已保存", check[0]!=null
                ? "<p class=ok>Key 可用，看到 "+check.length+" 个模型，可以关掉这个页面了。</p>"
                : "<p class=bad>已存进手表，但这把 Key 试调失败："+escape(check[1])+"</p>"));
        } else {
            SharedPreferences sp = context.getSharedPreferences("dshwatch",0);
            String base=sp.getString("soloBase",""); String model=sp.getString("soloModel","");
            String savedK=sp.getString("soloKey","");
            // The stored key is shown only as a masked placeholder, never as the field's value.
            respond(s,200, formPage(base, "", model, null, null, savedK.isEmpty()?"":maskKey(savedK)));
        }
    }

    /** The whole config page — a <select> when we have a model list, else a hint to fetch one first. */
    private static String formPage(String base, String key, String cur, String[] models, String err, String keyMask) {
        StringBuilder f=new StringBuilder();
        f.append("<form method=post action=/save>");
        // preset provider dropdown (just fills the Base URL field — no auto-fetch)
        f.append("<label>供应商</label><select id=pick onchange=\"document.getElementById('base').value=this.value\">");
        // No option is marked selected, so the first provider shows by default and only picking
        // another one fires onchange to fill Base URL.
        for(String[] pr: PROVIDERS) f.append("<option value=\"").append(escape(pr[1])).append("\">").append(escape(pr[0])).append("</option>");
        f.append("</select>");
        f.append("<label>Base URL").append(base.isEmpty()?"（必填，现在是空的）":"").append("</label>")
          .append("<input id=base name=base value=\"").append(escape(base)).append("\" placeholder=\"https://api.deepseek.com/v1\">");
        f.append("<label>API Key</label><input name=key value=\"").append(escape(key))
          .append("\" placeholder=\"").append(escape(keyMask!=null&&!keyMask.isEmpty()?keyMask:"sk-…")).append("\">");
        if(models!=null && models.length>0){
            f.append("<label>模型（已从云端取到 ").append(models.length).append(" 个）</label><select name=model>");
            // Null entries are skipped, and the entry equal to the current model is preselected.
            for(String m:models) if(m!=null) f.append("<option value=\"").append(escape(m)).append("\"")
                .append(m.equals(cur)?" selected":"").append(">").append(escape(m)).append("</option>");
            f.append("</select>");
        } else {
            f.append("<label>模型</label><div class=pick>还没选。先点下面的「从云端获取模型」，列表来自这把 Key 能用的模型。</div>")
              .append("<input type=hidden name=model value=\"\">");
        }
        // Both buttons submit the same form; only the first adds fetch=1, which makes handle list
        // models instead of saving.
        f.append("<button name=fetch value=1 class=ghost>从云端获取模型</button><button>保存到手表</button></form>");
        if(err!=null) f.append("<p class=bad>").append(escape(err)).append("</p>");
        return page("配置 DSH on wear", f.append("<p class=hint>填完点保存，手表会自动填入并开始用。</p>").toString());
    }

    /** Ask <base>/models for the id list. Returns the ids, or {null, error}. */
    private static String[] fetchModels(String base, String key){
        HttpURLConnection c=null;
        try{
            String p=base.endsWith("/")?base.substring(0,base.length()-1):base;
            c=(HttpURLConnection)new URL(p+"/models").openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setRequestProperty("Authorization","Bearer "+key);
            int code=c.getResponseCode();
            // On error statuses the error body is read so its text can go into the message; any
            // failure here ends in the catch below.
            InputStream is=code>=400?c.getErrorStream():c.getInputStream();
            ByteArrayOutputStream acc=new ByteArrayOutputStream(); byte[] buf=new byte[2048]; int n;
            while((n=is.read(buf))>0) acc.write(buf,0,n);
            String resp=new String(acc.toByteArray(),"UTF-8");
            // Callers detect failure by result[0] being null, with the message in result[1]; a
            // successful result holds only non-empty ids.
            if(code>=400) return new String[]{null,"HTTP "+code+" "+resp};
            JSONArray data=new JSONObject(resp).optJSONArray("data");
            if(data==null) return new String[]{null,"返回里没有 data"};
            List<String> ids=new ArrayList<String>();
            // Entries that are not objects or lack a non-empty id are skipped.
            for(int i=0;i<data.length();i++){ JSONObject o=data.optJSONObject(i); String id=o==null?null:o.optString("id",""); if(id!=null&&!id.isEmpty()) ids.add(id); }
            if(ids.isEmpty()) return new String[]{null,"这个 Key 没有可用模型"};
            return ids.toArray(new String[0]);
        }catch(Throwable t){ return new String[]{null,String.valueOf(t.getMessage())}; }
        finally{ if(c!=null) c.disconnect(); }
    }

    /**
     * Keeps the first three and last four characters, e.g. "sk-abcdef123456" becomes
     * "sk-****3456"; keys of eight characters or fewer show only "sk-****".
     */
    private static String maskKey(String key){ return key!=null&&key.length()>8? key.substring(0,3)+"****"+key.substring(key.length()-4) : "sk-****"; }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again;
     * null becomes an empty string.
     */
    private static String escape(String s){ if(s==null) return ""; return s.replace("&","&amp;").replace("<","&lt;").replace("\"","&quot;"); }

    private static String page(String title, String body) {
        // The title is inserted without escaping into both the title tag and the heading.
        return "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>"
            +"<title>"+title+"</title><style>"
            +"body{font:15px/1.5 -apple-system,system-ui,sans-serif;margin:24px;background:#0e1116;color:#e8edf5}"
            +"h3{margin:0 0 16px;font-size:17px}"
            +"label{display:block;margin:14px 0 6px;color:#8b98ab;font-size:13px}"
            +"select{width:100%;box-sizing:border-box;padding:11px;border-radius:10px;border:1px solid #2a3444;background:#161c25;color:#e8edf5;font-size:15px}"
            +"input{width:100%;box-sizing:border-box;padding:11px;border-radius:10px;border:1px solid #2a3444;background:#161c25;color:#e8edf5;font-size:15px}"
            +"button{margin-top:18px;width:100%;padding:13px;border:0;border-radius:11px;background:#7ac4ff;color:#0b1220;font-size:16px;font-weight:600}"
            +"button.ghost{background:#243044;color:#cfe0f5;margin-top:10px}"
            +".pick{padding:11px;border-radius:10px;background:#161c25;border:1px dashed #2a3444;color:#8b98ab;font-size:14px}"
            +".ok{color:#7fe0a8}.bad{color:#ff8f8f}.hint{color:#7b8798;font-size:13px}"
            +"</style><h3>"+title+"</h3>"+body;
    }

    private static void respond(Socket s,int code,String html) throws Exception{
        byte[] b=html.getBytes("UTF-8");
        // Content-Length is the UTF-8 byte count, so Chinese text is measured correctly;
        // Connection: close matches the handler closing the socket after this single reply.
        String head="HTTP/1.1 "+code+" "+(code==200?"OK":"ERR")+"\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "+b.length+"\r\nConnection: close\r\n\r\n";
        OutputStream out=s.getOutputStream(); out.write(head.getBytes("UTF-8")); out.write(b); out.flush();
    }
}
