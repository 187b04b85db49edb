/*
 * Builds a full-screen chat overlay on the host's layer. With peer 0 it shows the conversation
 * list, and with a peer id it shows that conversation's messages. A self-rescheduling timer polls
 * the server every three seconds while the host is in the foreground. open resets the view state
 * and increments generation, so replies to requests started for an earlier view are dropped by the
 * refresh and photo callbacks. Text and photo messages go out through sendPayload, and the sending
 * flag blocks new sends, view switches and photo picks until the reply arrives. close stops the
 * timer and detaches the overlay.
 */
package com.galtatra.yueyu;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChat {
    final MainActivity host;
    final NativeApi api;
    final long me;
    long peer;
    /**
     * Highest message id already rendered. It is sent as the after query so the server returns
     * newer messages, and items at or below it are skipped again on the client.
     */
    long after;
    boolean busy;
    boolean closed;
    /**
     * Incremented by open. Async callbacks compare it with the value captured at request time and
     * return early if the view has changed since.
     */
    int generation;
    final LinearLayout root;
    final TextView title;final TextView status;final ScrollView scroll;final LinearLayout body;EditText input;Button send;
    /**
     * pending holds the unconfirmed text payload. sendText reuses it while the input text is
     * unchanged, so retries carry the same request_id.
     */
    boolean sending;JSONObject pending;String pendingImage="";
    /**
     * Keeps rescheduling itself until closed, but only calls refresh while the host is in the
     * foreground, so polling pauses in the background.
     */
    final Runnable timer=new Runnable(){public void run(){if(!closed&&host.foreground)refresh();if(!closed)NativeApi.UI.postDelayed(this,3000);}};

    NativeChat(MainActivity h,NativeApi a,long m,long p){
        host=h;api=a;me=m;peer=p;
        root=new LinearLayout(h);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xfff6f3fa);root.setPadding(h.dp(12),h.dp(8),h.dp(12),h.dp(8));
        LinearLayout top=new LinearLayout(h);top.setGravity(Gravity.CENTER_VERTICAL);
        // From a conversation this returns to the list; from the list it closes the overlay.
        top.addView(button("返回",v->{if(peer>0)open(0);else close();}));
        title=new TextView(h);title.setTextSize(20);title.setTextColor(0xff332341);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);title.setGravity(Gravity.CENTER_VERTICAL);top.addView(title,new LinearLayout.LayoutParams(0,h.dp(56),1));
        top.addView(button("语音",v->call("audio")));top.addView(button("视频",v->call("video")));root.addView(top);
        status=new TextView(h);status.setTextColor(0xff756480);status.setPadding(8,8,8,8);root.addView(status);
        scroll=new ScrollView(h);body=new LinearLayout(h);body.setOrientation(LinearLayout.VERTICAL);scroll.addView(body);
        root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // open already issues a refresh, and the busy flag keeps the timer's immediate tick from
        // starting a second request while that one is in flight.
        h.layer.addView(root,new FrameLayout.LayoutParams(-1,-1));open(p);NativeApi.UI.post(timer);
    }
    Button button(String text,View.OnClickListener l){Button b=new Button(host);b.setText(text);b.setTextSize(13);b.setMinWidth(0);b.setMinimumWidth(0);b.setOnClickListener(l);return b;}
    void call(String type){if(peer>0)host.startNativeCall(api,peer,type);else host.notice("请先打开一个聊天");}
    void open(long p){
        if(sending){host.notice("正在发送，请稍候");return;}
        peer=p;after=0;generation++;busy=false;pending=null;pendingImage="";body.removeAllViews();
        title.setText(p==0?"消息":"聊天");status.setText("正在加载…");
        // Root children 0–2 are the top bar, status and scroll view; a fourth child is a previous
        // conversation's input bar and is removed so at most one exists.
        if(root.getChildCount()>3)root.removeViewAt(3);
        if(p>0){
            LinearLayout bar=new LinearLayout(host);input=new EditText(host);input.setHint("想说的话，慢慢说…");input.setTextSize(16);input.setMaxLines(4);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
            bar.addView(button("照片",v->pick()));bar.addView(input,new LinearLayout.LayoutParams(0,-2,1));
            bar.addView(send=button("发送",v->sendText()));root.addView(bar);
        }
        refresh();
    }
    void refresh(){
        // busy allows only one poll in flight; g records which view this request belongs to.
        if(closed||busy||!host.foreground)return;busy=true;int g=generation;
        api.call(peer==0?"/conversations":"/messages/"+peer+"?after="+after,"GET",null,(j,e)->{
            // When generation has moved on, busy is left alone here because open already cleared
            // it for the new view.
            if(closed||g!=generation)return;busy=false;if(e!=null){status.setText(e+" · 稍后自动重试");return;}JSONArray items=j.optJSONArray("items");if(items==null)return;
            if(peer==0){body.removeAllViews();title.setText("消息（"+j.optInt("unread")+" 未读）");
                // Each row captures its own user id, so tapping it opens that conversation.
                for(int i=0;i<items.length();i++){JSONObject it=items.optJSONObject(i),u=it.optJSONObject("user"),last=it.optJSONObject("last");long id=u.optLong("id");Button b=button(u.optString("nickname")+(it.optInt("unread")>0?"  · "+it.optInt("unread")+" 条未读":"")+"\n"+last.optString("content"),v->open(id));b.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);b.setPadding(18,20,18,20);body.addView(b,new LinearLayout.LayoutParams(-1,-2));}
                status.setText(items.length()==0?"还没有聊天，去首页认识新朋友吧。":"点击朋友继续聊天");
            }else{JSONObject user=j.optJSONObject("user");title.setText(user.optString("nickname"));for(int i=0;i<items.length();i++){JSONObject it=items.optJSONObject(i);if(it.optLong("id")<=after)continue;after=it.optLong("id");message(it);}status.setText(after==0?"用一句真诚的你好，开启新的相遇。":"");if(items.length()>0)scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));}
        });
    }
    /**
     * Messages whose sender equals me are right-aligned with a tinted bubble; all others are
     * left-aligned on white.
     */
    void message(JSONObject m){LinearLayout line=new LinearLayout(host);line.setOrientation(LinearLayout.VERTICAL);line.setGravity(m.optLong("sender")==me?Gravity.RIGHT:Gravity.LEFT);line.setPadding(8,10,8,10);
        TextView t=new TextView(host);t.setText(m.optString("content"));t.setTextSize(17);t.setTextIsSelectable(true);t.setPadding(18,12,18,12);t.setBackgroundColor(m.optLong("sender")==me?0xffe5d6f4:0xffffffff);line.addView(t);
        // Images load only on tap. The button is disabled to stop duplicate fetches and re-enabled
        // on error. The Base64 data is decoded off the UI thread at half resolution, and the
        // button is then replaced by the image.
        if(!m.optString("image_id").isEmpty()){String imageId=m.optString("image_id");Button b=button("查看图片",null);line.addView(b);b.setOnClickListener(v->{b.setEnabled(false);api.call("/chat-images/"+imageId,"GET",null,(j,e)->{if(closed)return;if(e!=null){b.setEnabled(true);host.notice(e);return;}NativeApi.IO.execute(()->{try{byte[] data=Base64.decode(j.optString("data"),Base64.DEFAULT);BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=2;Bitmap bmp=BitmapFactory.decodeByteArray(data,0,data.length,o);NativeApi.UI.post(()->{if(closed||bmp==null)return;ImageView i=new ImageView(host);i.setImageBitmap(bmp);i.setAdjustViewBounds(true);i.setMaxWidth(800);i.setMaxHeight(600);line.removeView(b);line.addView(i,new LinearLayout.LayoutParams(-1,400));});}catch(Exception ex){NativeApi.UI.post(()->host.notice("图片无法显示"));}});});});}
        // created is in seconds and is multiplied by 1000 because DateFormat expects milliseconds.
        TextView time=new TextView(host);time.setText(DateFormat.format("MM-dd HH:mm",m.optLong("created")*1000));time.setTextSize(11);line.addView(time);body.addView(line);}
    void sendText(){if(sending||peer==0)return;
        String c=input.getText().toString().trim();if(c.isEmpty())return;
        // A changed text gets a fresh request_id; an unchanged text keeps the old one, so a resend
        // after an unconfirmed reply repeats the same id.
        if(pending==null||!c.equals(pending.optString("content")))pending=NativeApi.object("content",c,"request_id",UUID.randomUUID().toString());
        sendPayload(pending);
    }
    /**
     * The peer is captured in to, so the POST targets the conversation that was open when sending
     * began.
     */
    void sendPayload(JSONObject m){if(sending||closed)return;sending=true;send.setEnabled(false);status.setText("正在发送…");long to=peer;
        // On failure, pending is kept and the dialog resends the identical object. Only on success
        // of the pending text is the input cleared; any success pulls new messages with refresh.
        api.call("/messages/"+to,"POST",m,(j,e)->{sending=false;if(closed)return;send.setEnabled(true);if(e!=null){status.setText("发送未确认，重试会自动去重");new AlertDialog.Builder(host).setTitle("发送未确认").setMessage(e).setPositiveButton("重试",(d,w)->sendPayload(m)).setNegativeButton("稍后",null).show();return;}if(m==pending){pending=null;input.setText("");}pendingImage="";refresh();});
    }
    /**
     * Launches the system document picker for images with request code 31 and reports failure to
     * launch as a notice.
     */
    void pick(){if(sending)return;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");try{host.startActivityForResult(i,31);}catch(Exception e){host.notice("无法打开相册");}}
    /**
     * First decodes only the bounds, then doubles the sample size until the longest side is at
     * most 1600. For example, a 5000-pixel side gives 2500 at sample 2 and 1250 at sample 4, so 4
     * is used. The image is re-encoded as JPEG at quality 85 and rejected if over 3 MB. After
     * confirmation it is uploaded, and the returned id is sent as an image_id message.
     */
    void photo(Uri uri){if(closed||peer==0||uri==null)return;int g=generation;status.setText("正在处理照片…");NativeApi.IO.execute(()->{try{BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;try(InputStream in=host.getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(in,null,o);}if(o.outWidth<=0)throw new IOException("请选择有效图片");int sample=1;while(Math.max(o.outWidth,o.outHeight)/sample>1600)sample*=2;o.inSampleSize=sample;o.inJustDecodeBounds=false;Bitmap bmp;try(InputStream in=host.getContentResolver().openInputStream(uri)){bmp=BitmapFactory.decodeStream(in,null,o);}if(bmp==null)throw new IOException("图片读取失败");ByteArrayOutputStream out=new ByteArrayOutputStream();bmp.compress(Bitmap.CompressFormat.JPEG,85,out);bmp.recycle();if(out.size()>3*1024*1024)throw new IOException("图片不能超过3MB");String base64=Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);NativeApi.UI.post(()->{if(closed||g!=generation)return;new AlertDialog.Builder(host).setTitle("发送照片").setMessage("将所选照片发送给当前聊天对象？").setPositiveButton("发送",(d,w)->{sending=true;send.setEnabled(false);api.call("/chat-images","POST",NativeApi.object("data",base64),(j,e)->{sending=false;if(closed||g!=generation)return;send.setEnabled(true);if(e!=null){host.notice(e);return;}sendPayload(NativeApi.object("image_id",j.optString("id"),"request_id",UUID.randomUUID().toString()));});}).setNegativeButton("取消",null).show();});}catch(Exception e){NativeApi.UI.post(()->host.notice("照片处理失败，请选择其他图片"));}});}
    /**
     * Clearing host.chat and removing the timer callbacks leaves no further polling, and the
     * closed flag makes pending callbacks return early.
     */
    void close(){closed=true;NativeApi.UI.removeCallbacks(timer);host.layer.removeView(root);host.chat=null;}
}
