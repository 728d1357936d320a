/*
 * Turns a list of ChatMessage objects into chat rows for an Android list. An incoming message
 * (getMsgInOrOut() == 0) gets the left layout and any other value gets the right one.
 * getItemViewType reports the same split, so a recycled row always comes from the matching layout.
 * getView reuses a ViewHolder kept in the row's tag, and shows a send time when the gap to the
 * previous message is at least 250000 ms. It draws the avatar from HttpConnService's savePath,
 * then switches on the message type: 0 text, 1 image, 2 voice, 3 video. A missing incoming image
 * is fetched by DownloadImgTask, which fills the row only if the content view's tag still names
 * that image. Many public fields are overwritten on every bind and shared by all rows.
 */
package com.syvenia.talkall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads coll directly in getCount, getItem, getItemViewType and getView, so the caller's list is
 * the only source of rows and positions.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

    private Context ctx;

    /**
     * entity is reassigned at the start of each getView and so holds only the message bound last;
     * the listeners below capture their own final locals instead of reading it.
     */
    public ChatMessage entity, entity1;
    public String vedioName, vedioNamebendi;
    public Boolean iscopy = false;
    /**
     * These name fields are written during binds and clicks for whichever row was handled last, so
     * no value here belongs to a particular row.
     */
    public String voiceName, largeimage, largeimage1;
    /**
     * Set by a long press on a text message and read by showDialog's copy item, so the dialog
     * always copies the text of the most recent long press.
     */
    private String copystr = "";
    /**
     * Decoded bitmaps from the latest bind. bit is written by both the incoming avatar code and
     * the outgoing image case.
     */
    public Bitmap bit, bit0, bit2;
    public String msession, voiceNamepath;
    private MessageSession msgsession;
    public String imageName, voiceContent;
    /**
     * Scratch values for the send-time check; each holds the msgID of the last row bound, parsed
     * as a long.
     */
    public Long initsendtime, oldsendtime, newsendtime;

    /**
     * These values are what getItemViewType returns, so they must stay in the range 0 to
     * getViewTypeCount() - 1.
     */
    public static interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();

    /**
     * Backing list, kept by reference; position indexes into it directly.
     */
    private List<ChatMessage> coll;

    private LayoutInflater mInflater;

    /**
     * The inflater is taken from the same context that later starts activities and shows the copy
     * dialog.
     */
    public ChatMsgViewAdapter(Context context, List<ChatMessage> coll) {
        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Fetches an image by m_filename off the UI thread. On success, while m_content's tag still
     * names m_filename, it shows the image there and makes a click open the large image in Image1.
     * All four public fields must be set before execute.
     */
    public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {


        public TextView m_content;
        public ImageView m_image;
        public String m_filename;
        public TextView m_tv;

        /**
         * Runs on a worker thread. It ignores the URL passed to execute and sends
         * HttpConnService.getImage an intent that carries only m_filename.
         */
        @Override
        protected Bitmap doInBackground(String... arg0) {




            Intent intent = new Intent();
            intent.putExtra("filename", m_filename);
            return HttpConnService.getInstance().getImage(intent);
        }

        @Override
        protected void onPostExecute(Bitmap bit) {
            Log.v("ChatAdapter_________downloadbit!!!!!!!!!!!!!!!!", "" + bit);

            // A null bitmap, or a row bound to another message meanwhile, is left untouched.
            if (bit!=null && m_filename.equals(m_content.getTag())) {


                // The 100x100 bounds are required because setCompoundDrawables draws a drawable at
                // its own bounds.
                Drawable d = new BitmapDrawable(bit);
                Log.v("ChatAdapter_downloadbit!!!!!!!!!!!!!!!!", "" + d);
                d.setBounds(0, 0, 100, 100);
                m_content.setCompoundDrawables(d, null, null, null);
                // Hides the voice icon and duration views, so a recycled voice row shows only the
                // picture.
                m_image.setVisibility(View.INVISIBLE);
                m_tv.setVisibility(View.INVISIBLE);
                m_content.setText("");
                m_content.setClickable(true);

                // Computed once here and captured by the listener; for example "p_1_2_small.png"
                // becomes "p_1_2_large.png".
                final String largeimage = largeImageName(m_filename);

                //监听信息列表点击事件，跳入大图
                m_content.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // A name with fewer than three underscore-separated parts yields null, so
                        // the click does nothing.
                        if (largeimage == null) {
                            return;
                        }
                        Log.v("chatactivity_textviewonclick\u00b5\u201e\u00aa\u02dc\u00a5\u00db\u00d5\u00ba\u2206\u00a8-\u03a9\u201d\u00a0\u2019\u2211\u03a9", largeimage);
                        Intent intent2 = new Intent(ctx, Image1.class);
                        intent2.putExtra("image", largeimage);
                        ctx.startActivity(intent2);


                    }
                });
            }


        }


    }

    @Override
    public int getCount() {
        return coll.size();
    }

    @Override
    public Object getItem(int position) {
        return coll.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items are inserted or removed before
        // a message.
        return position;
    }


    /**
     * Only 0 maps to the left type, and every other value maps to the right. This must agree with
     * the layout choice in getView, or a recycled row could carry the wrong layout.
     */
    public int getItemViewType(int position) {
        ChatMessage entity = coll.get(position);
        if (entity.getMsgInOrOut() == 0) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }
    }

    /**
     * Two layouts, one per IMsgViewType value.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Binds one row. It resolves the holder, sets the time label and avatar for the row's
     * direction, then sets the content views for the message type. Every branch resets the views
     * it uses, because a recycled row keeps whatever the previous message left behind.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        entity = coll.get(position);
        new MessageSessionDB(ctx);
        // Drives both the layout inflated and the branch taken below, the same test
        // getItemViewType uses.
        Integer isComMsg = entity.getMsgInOrOut();


        ViewHolder viewHolder = null;
        // A row is inflated only when the list has none to recycle; otherwise the holder saved in
        // its tag is reused.
        if (convertView == null) {
            if (isComMsg == 0) {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
            } else {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            viewHolder.tvImageView = (ImageView) convertView.findViewById(R.id.iv_userhead);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.tv_imgv);
            viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_tv);
            // Recorded only when the row is first inflated; later binds do not update it.
            viewHolder.isComMsg = isComMsg;


            // Storing the holder in the tag lets later binds skip findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A picture download fills this row only while the tag still names its picture.
        viewHolder.tvContent.setTag(null);
        // Incoming branch: left-side avatar comes from the friend's picture, and image content is
        // read from the message text.
        if (isComMsg == 0) {

            // Used only to build the friend's avatar file name below.
            String friendId = entity.getFriendUserID();

            //判断间隔时间
            if (position == 0) {
                //第一条显示时间
                initsendtime = Long.parseLong(entity.getMsgID());
                // Displays as month/day/year and hours:minutes in 24-hour time.
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                TimeZone t = TimeZone.getDefault();
                formatter.setTimeZone(t);
                // getMsgID() is treated as epoch milliseconds. In this branch it must parse as a
                // long, since no NumberFormatException is caught here.
                Date sentdata = new Date(initsendtime);
                String dateString = formatter.format(sentdata);
                viewHolder.tvSendTime.setText(dateString);

                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
            } else {
                //从第二条开始每两个紧挨着的时间比较，相隔250秒以上显示时间，否则不显示
                newsendtime = Long.parseLong(entity.getMsgID());
                // Compares with the message just before it in coll, whatever its direction.
                oldsendtime = Long.parseLong(coll.get(position - 1).getMsgID());
                // For example, msgIDs 1000000 then 1300000 give 300000, so the time is shown;
                // 1000000 then 1200000 give 200000, so the label is hidden.
                Long timer = newsendtime - oldsendtime;
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                Date sentdata = new Date(newsendtime);
                String dateString = formatter.format(sentdata);
                // 250000 ms is 250 seconds. The formatted string is built even when the label ends
                // up hidden.
                if (timer < 250000) {
                    viewHolder.tvSendTime.setVisibility(View.GONE);
                } else {
                    viewHolder.tvSendTime.setText(dateString);
                    viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                }
            }

            //左侧头像
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first decode only fills opts.outWidth and opts.outHeight; it loads no pixels.
            opts.inJustDecodeBounds = true;
            // Avatar files are expected at savePath/profilepic_<friendId>_small.png.
            String thumbImage = HttpConnService.getInstance().savePath + "/" + "profilepic_" + friendId + "_small.png";
            BitmapFactory.decodeFile(thumbImage, opts);
            // The sample size comes from Size.computeSampleSize with the measured bounds, -1 and
            // 320 * 120 = 38400.
            opts.inSampleSize = Size.computeSampleSize(opts, -1, 320 * 120);
            // This must be reset, or the second decode would again return no bitmap.
            opts.inJustDecodeBounds = false;
            try {
                // decodeFile returns null when the file is missing or cannot be decoded, which
                // sends the row to the default avatar.
                bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + "profilepic_" + friendId + "_small.png", opts);
                if (bit != null) {
                    //对图片进行圆角处理
                    Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit, 8));
                    viewHolder.tvImageView.setBackgroundDrawable(drawable);

                } else {
                    //如果没下载到该用户的头像，那么使用默认头像
                    Bitmap bit1 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.headimage_default);
                    Drawable drawable = new BitmapDrawable(bit1);
                    viewHolder.tvImageView.setBackgroundDrawable(drawable);
                }
            } catch (OutOfMemoryError e) {

            }

            // Type codes: 0 text, 1 image, 2 voice, 3 video; any other value leaves the content
            // views as the recycled row had them.
            switch (entity.getType()) {
                case 0:
                    final String str = entity.getTextContent();
                    // Clears a picture left by an image or video row.
                    viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
                    viewHolder.image.setVisibility(View.INVISIBLE);
                    viewHolder.tv.setVisibility(View.INVISIBLE);
                    viewHolder.tvContent.setText(str);
                    // Removes an image or video click handler that a recycled row may still hold.
                    viewHolder.tvContent.setOnClickListener(null);
                    viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            copystr = str;
                            showDialog();
                            // Returning false leaves the long press unconsumed.
                            return false;
                        }
                    });
                    break;
                case 1:
                    String imagecontent = entity.getTextContent();
                    // Only the part after the last '/' names the file; for example
                    // "dir/sub/p_1_2_small.png" gives "p_1_2_small.png".
                    String[] imagecontentarr = imagecontent.split("/");
                    // A content made only of slashes splits into an empty array, so the name
                    // becomes "".
                    imageName = imagecontentarr.length > 0 ? imagecontentarr[imagecontentarr.length - 1] : "";
                    Intent intent = new Intent();
                    intent.putExtra("filename", imageName);

                    BitmapFactory.Options opts1 = new BitmapFactory.Options();
                    opts1.inJustDecodeBounds = true;
                    // The image is looked up by that name directly under savePath.
                    BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + imageName, opts1);
                    opts1.inSampleSize = Size.computeSampleSize(opts1, -1, 320 * 120);
                    opts1.inJustDecodeBounds = false;
                    try {
                        // An OutOfMemoryError is treated like a missing file and leads to the
                        // download path.
                        bit0 = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + imageName, opts1);
                    } catch (OutOfMemoryError e) {
                        bit0 = null;
                    }
                    // A local copy is shown at once; otherwise the row is blanked and a download
                    // is started.
                    if (bit0 != null) {
                        Drawable d = new BitmapDrawable(bit0);
                        d.setBounds(0, 0, 100, 100);
                        viewHolder.tvContent.setCompoundDrawables(d, null, null, null);
                        viewHolder.image.setVisibility(View.INVISIBLE);
                        viewHolder.tv.setVisibility(View.INVISIBLE);
                        viewHolder.tvContent.setText("");
                        viewHolder.tvContent.setClickable(true);

                        // Computed while binding, so the listener opens the same large name on
                        // every click.
                        final String largeimage = largeImageName(imageName);

                        //监听信息列表点击事件，跳入大图
                        viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // A name with fewer than three underscore-separated parts gives
                                // null and disables the click.
                                if (largeimage == null) {
                                    return;
                                }

                                // Incoming images open in Image1; outgoing ones use Image.
                                Intent intent2 = new Intent(ctx, Image1.class);
                                intent2.putExtra("image", largeimage);
                                ctx.startActivity(intent2);

                            }
                        });
                    } else {
                        // Used when the image is not in savePath. The row shows nothing of the
                        // message it last held, and the task fills it once it finishes.
                        viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
                        viewHolder.image.setVisibility(View.INVISIBLE);
                        viewHolder.tv.setVisibility(View.INVISIBLE);
                        viewHolder.tvContent.setText("");
                        viewHolder.tvContent.setOnClickListener(null);
                        // DownloadImgTask compares this tag with its file name, so a row rebound
                        // to another message before the download ends is not overwritten.
                        viewHolder.tvContent.setTag(imageName);
                        // A new task starts on each bind that finds the file missing, including
                        // rebinds caused by scrolling.
                        DownloadImgTask download = new DownloadImgTask();
                        download.m_content = viewHolder.tvContent;
                        download.m_filename = imageName;
                        download.m_image = viewHolder.image;
                        download.m_tv = viewHolder.tv;
                        // This string arrives as arg0 in doInBackground, which does not read it.
                        download.execute("http://media.example/mediamessages/" + imageName);
                    }

                    break;
                case 2:
                    // Voice rows show the duration text and a clickable icon instead of content
                    // text.
                    viewHolder.tv.setVisibility(View.VISIBLE);
                    viewHolder.image.setBackgroundResource(R.drawable.voice_msg);
                    viewHolder.tvContent.setText("");
                    viewHolder.tvContent.setOnClickListener(null);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    viewHolder.tvContent.setCompoundDrawables(null, null, null, null);

                    final String voicecontent = entity.getTextContent();
                    // The duration is the text after the last '|'. For example, "dir/v_9.amr|5''"
                    // splits into "dir/v_9.amr" and "5''", so the label shows 5''.
                    String[] fields = voicecontent.split("\\|");
                    String time = fields.length > 0 ? fields[fields.length - 1] : "0''";
                    viewHolder.tv.setText(time);
                    try {
                        final String filePath;
                        String[] voicecontentarr = voicecontent.split("/");
                        // The file name is the part after the last '/' and before the last '|'. In
                        // the example, "v_9.amr|5''" splits into "v_9.amr" and "5''", and index
                        // length - 2 picks "v_9.amr".
                        voiceNamepath = voicecontentarr[voicecontentarr.length - 1];
                        String[] voiceName1 = voiceNamepath.split("\\|");
                        // With no '|' in that last part, the index is -1; the exception goes to
                        // the catch below, which shows 0'' and sets no click handler.
                        voiceName = voiceName1[voiceName1.length - 2];
                        filePath = HttpConnService.getInstance().savePath + "/" + voiceName;
                        // When the voice file is not yet in savePath, it is fetched during binding
                        // and played only on click.
                        if (!checkFileExists(filePath)) {
                            Intent voiceIntent = new Intent();
                            voiceIntent.putExtra("filename", voiceName);
                            HttpConnService.getInstance().startCommand(Constants.DownloadImage, voiceIntent);
                        }

                        viewHolder.image.setClickable(true);
                        viewHolder.image.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                //实例化语音名字
                                String[] voicecontentarr = voicecontent.split("/");
                                // Recomputes the name at click time from the captured content,
                                // rewriting the shared voiceNamepath and voiceName fields.
                                voiceNamepath = voicecontentarr[voicecontentarr.length - 1];
                                String[] voiceName1 = voiceNamepath.split("\\|");
                                voiceName = voiceName1[voiceName1.length - 2];
                                Log.v("chatactivity_textviewonclick\u2026\u02d8\u201c\u00d9\u03a9\u201d\u00a0\u2019\u2211\u03a9\u0152\u0192\u00ba\u02db\u221a\u02da", voiceName);
                                // Plays by bare file name, whether or not the download started
                                // during binding has finished.
                                HttpConnService.getInstance().playvoice(voiceName);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        viewHolder.tv.setText("0''");
                    }


                    break;
                case 3:
                    // Video rows show a fixed placeholder picture rather than a frame of the
                    // video.
                    Bitmap bit5 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.moviedefault);
                    Drawable drawable1 = new BitmapDrawable(bit5);
                    drawable1.setBounds(0, 0, 100, 100);
                    viewHolder.tvContent.setCompoundDrawables(drawable1, null, null, null);
                    viewHolder.image.setVisibility(View.INVISIBLE);
                    viewHolder.tv.setVisibility(View.INVISIBLE);
                    final String vedioContent = entity.getTextContent();
                    viewHolder.tvContent.setText("");
                    viewHolder.tvContent.setClickable(true);

                    viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            final String vedioNamearr[] = vedioContent.split("/");
                            // A content made only of slashes splits into nothing, and the click is
                            // ignored.
                            if (vedioNamearr.length == 0) {
                                return;
                            }
                            // The file name is the last '/'-separated part of the content.
                            vedioName = vedioNamearr[vedioNamearr.length - 1];
                            // The name is copied to a final local so the task below opens the file
                            // it downloaded, even if another click rewrites vedioName first.
                            final String tappedName = vedioName;
                            Log.v("chatactivity_textviewonclick\u00b5\u201e\u00aa\u02dc\u222b\u00db\u00aa\u00d2\u00b5\u221a\u00a0\u201d\u2206\u00b5\u03a9\u201d\u00a0\u2019\u2211\u03a9\u0152\u0192\u00ba\u02db\u221a\u02da", vedioName);
                            final String filePath;
                            filePath = HttpConnService.getInstance().savePath + "/" + vedioName;
                            // A local copy plays at once; otherwise it is downloaded first and
                            // then played.
                            if (checkFileExists(filePath)) {
                                Log.v("\u00a0\u201d\u2206\u00b5\u00a5\u00ca\u2018\u2044", "++++++++++++++++++");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.fromFile(new File(HttpConnService.getInstance().savePath, vedioName));
                                Log.v("chatactivity-\u00a0\u201d\u2206\u00b5\u2264\u2022\u2211\u2248\u00ac\u2211\u00e6\u2202--\u03a9\u201d\u00a0\u2019\u2211\u03a9", "" + uri);

                                // The MIME type is always video/mp4, whatever the file's
                                // extension.
                                intent.setDataAndType(uri, "video/mp4");
                                ctx.startActivity(intent);
                            } else {
                                Log.v("\u00a0\u201d\u2206\u00b5\u00f8\u0153\u2202\u00ae\u2264\u00aa\u00a5\u00ca\u2018\u2044", "++++++++++++++++++");

                                Intent vedioIntent = new Intent();
                                vedioIntent.putExtra("filename", vedioName);

                                // downloadfile runs on a worker thread, and onPostExecute then
                                // starts the viewer on the UI thread. The viewer is started
                                // whatever downloadfile did.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        HttpConnService.getInstance().downloadfile(tappedName);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri uri = Uri.fromFile(new File(HttpConnService.getInstance().savePath, tappedName));
                                        Log.i("chatactivity-\u00a0\u201d\u2206\u00b5\u2264\u00aa\u00a5\u00ca\u2018\u2044\u0152\u201c\u0153\u00ac\u2018\u00ff\u00d5\u00cd\u00a1\u00c0\u00ac\u00d4--\u2264\u2022\u2211\u2248\u00ac\u2211\u00e6\u2202", "" + uri);

                                        intent.setDataAndType(uri, "video/mp4");
                                        ctx.startActivity(intent);
                                        Log.i("\u00b5\u2044\u201c\u00aa\u00a5\u0152\u2264\u2022\u2211\u2248\u2264\u00aa\u00a5\u00ca\u2018\u2044\u00a0\u201d\u2206\u00b5", "\u00a0\u00ab\u2264\u00aa\u00a0\u00ab\u2264\u2022\u2211\u2248\u00a1\u00c0");
                                    }

                                }.execute(null, null, null);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } else {
            // Outgoing branch: the avatar is the current user's own picture, looked up by the
            // MyProfile user id.
            String id = MyProfile.getInstance().user.getUserId();

            if (position == 0) {
                //第一条显示时间
                initsendtime = Long.parseLong(entity.getMsgID());
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                Date sentdata = new Date(initsendtime);
                String dateString = formatter.format(sentdata);
                viewHolder.tvSendTime.setText(dateString);
                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
            } else {
                //从第二条开始每两个紧挨着的时间比较，相隔250秒以上显示时间，否则不显示
                try {
                    newsendtime = Long.parseLong(entity.getMsgID());
                    oldsendtime = Long.parseLong(coll.get(position - 1).getMsgID());
                    Long timer = newsendtime - oldsendtime;
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                    Date sentdata = new Date(newsendtime);
                    String dateString = formatter.format(sentdata);
                    // Same 250000 ms rule as for incoming rows.
                    if (timer < 250000) {
                        viewHolder.tvSendTime.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvSendTime.setText(dateString);
                        viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            //右侧头像
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Same file pattern as the incoming avatar, keyed by the current user's id.
            String thumbImage = HttpConnService.getInstance().savePath + "/" + "profilepic_" + id + "_small.png";
            BitmapFactory.decodeFile(thumbImage, opts);
            opts.inSampleSize = Size.computeSampleSize(opts, -1, 320 * 120);
            opts.inJustDecodeBounds = false;
            // After an OutOfMemoryError, bit2 still holds the bitmap from an earlier bind, and
            // that bitmap is drawn below.
            try {
                bit2 = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + "profilepic_" + id + "_small.png", opts);
            } catch (OutOfMemoryError e) {

            }

            if (bit2 != null) {
                //先进行圆角处理
                Drawable drawable = new BitmapDrawable(HttpConnService.toRoundCorner(bit2, 8));
                viewHolder.tvImageView.setBackgroundDrawable(drawable);

            } else {
                //如果没下载到该ID用户的头像，那么使用默认头像
                Bitmap bit3 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.headimage_default);
                Drawable drawable = new BitmapDrawable(bit3);
                viewHolder.tvImageView.setBackgroundDrawable(drawable);


            }


            // Same type codes as the incoming switch, but outgoing content is read from different
            // message fields.
            switch (entity.getType()) {
                case 0:
                    final String str = entity.getTextContent();
                    viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
                    viewHolder.image.setVisibility(View.INVISIBLE);
                    viewHolder.tv.setVisibility(View.INVISIBLE);
                    viewHolder.tvContent.setText(entity.getTextContent());
                    viewHolder.tvContent.setOnClickListener(null);
                    viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            copystr = str;
                            showDialog();
                            return false;
                        }
                    });

                    break;
                case 1:
                    // Outgoing images are taken from getSmallImageFileName(), not from the text
                    // content.
                    final String path = entity.getSmallImageFileName();
                    BitmapFactory.Options opts1 = new BitmapFactory.Options();
                    opts1.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + path, opts1);
                    opts1.inSampleSize = Size.computeSampleSize(opts1, -1, 320 * 120);
                    opts1.inJustDecodeBounds = false;
                    try {
                        bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/" + path, opts1);
                    } catch (OutOfMemoryError e) {
                        bit = null;
                    }

                    // Unlike the incoming case, there is no fallback or download here; the
                    // drawable is built even when decoding gave null.
                    Drawable d = new BitmapDrawable(bit);
                    d.setBounds(0, 0, 100, 100);
                    viewHolder.tvContent.setCompoundDrawables(d, null, null, null);

                    viewHolder.image.setVisibility(View.INVISIBLE);
                    viewHolder.tv.setVisibility(View.INVISIBLE);
                    viewHolder.tvContent.setText("");
                    viewHolder.tvContent.setClickable(true);

                    viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Derived at click time and stored in the shared largeimage field.
                            largeimage = largeImageName(path);
                            if (largeimage == null) {
                                return;
                            }
                            Log.v("chatactivity_textviewonclick+++++++++++", largeimage);
                            // Outgoing images open in Image, not Image1.
                            Intent intent = new Intent(ctx, Image.class);
                            intent.putExtra("image", largeimage);
                            ctx.startActivity(intent);

                        }
                    });


                    break;
                case 2:
                    final String voicecontent = entity.getTextContent();
                    String[] fields = voicecontent.split("\\|");
                    // The duration is the text after the last '|', as for incoming voice.
                    String time = fields.length > 0 ? fields[fields.length - 1] : "0''";
                    viewHolder.tv.setText(time);
                    largeimage1 = entity.getVoiceFileName();


                    viewHolder.tv.setVisibility(View.VISIBLE);
                    // Outgoing voice uses the voice_left icon; incoming uses voice_msg.
                    viewHolder.image.setBackgroundResource(R.drawable.voice_left);
                    viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
                    viewHolder.tvContent.setText("");
                    viewHolder.tvContent.setOnClickListener(null);
                    viewHolder.image.setVisibility(View.VISIBLE);

                    viewHolder.image.setClickable(true);
                    viewHolder.image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // These length checks make malformed content a silent no-op instead of
                            // an exception.
                            String[] voicecontentarr = voicecontent.split("/");
                            if (voicecontentarr.length == 0) {
                                return;
                            }
                            String[] voicecontentarr1 = voicecontentarr[voicecontentarr.length - 1].split("\\|");
                            if (voicecontentarr1.length < 2) {
                                return;
                            }
                            // For example, "dir/a.amr|3''" ends in "a.amr|3''", whose
                            // second-to-last '|' part is "a.amr"; it is played without checking
                            // that the file exists.
                            String voicNamebendi = voicecontentarr1[voicecontentarr1.length - 2];
                            HttpConnService.getInstance().playvoice(voicNamebendi);
                            Log.v("chatactivity_\u00b5\u201e\u00aa\u02dc\u00a1\u00c0\u2211\u2248\u2026\u02d8\u201c\u00d9\u00b5\u0192\u00ac\u2211\u00e6\u2202", voicNamebendi);
                        }
                    });
                    break;
                case 3:
                    final String vedioContent = entity.getTextContent();
                    Bitmap bit5 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.moviedefault);
                    viewHolder.image.setVisibility(View.INVISIBLE);
                    viewHolder.tv.setVisibility(View.INVISIBLE);

                    Drawable drawable1 = new BitmapDrawable(bit5);
                    drawable1.setBounds(0, 0, 100, 100);
                    viewHolder.tvContent.setCompoundDrawables(drawable1, null, null, null);
                    viewHolder.tvContent.setText("");
                    viewHolder.tvContent.setClickable(true);

                    viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.v("\u0153\u00bb\u00a5\u00da\u201d\u00b0\u03c0\u02dbvedioContent", vedioContent);
                            final String vedioNamearr[] = vedioContent.split("/");
                            // The file name is taken from index 5, not from the last part. For
                            // example, "/sd/u/a/b/c.mp4" splits into "", "sd", "u", "a", "b",
                            // "c.mp4", and index 5 is "c.mp4". Fewer than six parts ends the
                            // click.
                            if (vedioNamearr.length <= 5) {
                                return;
                            }
                            vedioNamebendi = vedioNamearr[5];
                            Log.v("\u00b1\u00e6\u00b5\u00ff\u00a0\u201d\u2206\u00b5\u2264\u2022\u2211\u2248\u00ac\u2211\u00e6\u2202", vedioNamebendi);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.fromFile(new File(HttpConnService.getInstance().savePath, vedioNamebendi));
                            Log.v("chatactivity-\u00a0\u201d\u2206\u00b5\u2264\u2022\u2211\u2248\u00ac\u2211\u00e6\u2202", "" + uri);
                            intent.setDataAndType(uri, "video/mp4");

                            // The video plays only if the file is already in savePath; nothing is
                            // downloaded here.
                            if (checkFileExists(HttpConnService.getInstance().savePath + "/" + vedioNamebendi)) {
                                Log.v("\u00b1\u00e6\u00b5\u00ff\u00a0\u201d\u2206\u00b5\u00a5\u00ca\u2018\u2044", "++++++++++++++++++");
                                ctx.startActivity(intent);
                            }

                        }
                    });
                    break;

                default:
                    break;
            }
        }

        // The same view object is returned whether it was freshly inflated or recycled.
        return convertView;
    }

    /**
     * Always returns null; showDialog gets the clipboard through ctx.getSystemService instead.
     */
    protected ClipboardManager getSystemService(String clipboardService) {

        return null;
    }

    /**
     * File.exists is also true for a directory with this path.
     */
    public boolean checkFileExists(String filepath) {
        File f = new File(filepath);
        return f.exists();
    }

    /**
     * Rebuilds a name from its first three underscore-separated parts plus "_large.png". For
     * example, "a_b_c_small.png" gives "a_b_c_large.png", and "a_b_c_d_small.png" also gives
     * "a_b_c_large.png". Fewer than three parts gives null.
     */
    private static String largeImageName(String name) {
        String[] parts = name.split("_");
        if (parts.length < 3) {
            return null;
        }
        return parts[0] + "_" + parts[1] + "_" + parts[2] + "_large.png";
    }

    /**
     * Holds the views looked up once when a row is inflated; it is stored in that row's tag.
     */
    public class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public ImageView tvImageView;
        public TextView tvContent;
        /**
         * Set only when the row is inflated, from the message bound at that time.
         */
        public Integer isComMsg = 0;
        public ImageView image;
        public TextView tv;
    }

    /**
     * Delegates to the service by bare file name, then logs.
     */
    protected void playvoice(String vname) {

        HttpConnService.getInstance().playvoice(vname);
        Log.v("ChatMsgViewAdapter", "\u0152\u201c\u03a9\u201d\u00a0\u2019\u00b5\u03a9\u00a1\u00c0\u2026\u02d8\u201c\u00d9\u00a3\u00a8\u00a0\u00ab\u2264\u00aa\u00a0\u00ab\u25ca\u2018\u2202\u00d8\u2264\u2022\u2211\u2248\u00a1\u00c0\u00b0\u00a3\u00b0\u00a3\u00b0\u00a3\u00b0\u00a3\u00b0\u00a3");

    }

    /**
     * Shows one list item, copy, at index 0, plus a cancel button; it is opened by long presses on
     * text rows.
     */
    private void showDialog() {

        String[] str = {ctx.getResources().getString(R.string.copy)};
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.notice)
                .setItems(str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // Index 0 is the only item, so any pick copies copystr.
                        if (which == 0) {
                            // Cast to the android.text ClipboardManager imported here, whose
                            // setText stores plain text.
                            ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            clip.setText(copystr);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel only closes the dialog; the clipboard is left unchanged.
                                dialog.dismiss();
                            }
                        }).show();
    }


}
