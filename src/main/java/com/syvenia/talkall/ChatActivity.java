/*
 * Runs the chat screen for the one friend passed in the "friend" intent extra: stored messages
 * come from ChatMessageDAO into a MyListView, and typed text and recorded voice clips go out
 * through HttpConnService, which this screen registers with under the notify name
 * "UpdateChatView". It also runs a two-way video exchange over a plain socket. The connect button
 * sends a text message, opens the camera preview and calls connect_vedio, which writes an
 * IvmMessage header and then starts the doThread reader. Once the reader sees "HEADER:CONNECTED"
 * it sets bImgChannelConnected, which lets the preview callback send JPEG frames, and it decodes
 * frames coming back in the same 32-byte-header layout into iv. The streams dis and dos,
 * isVideoConnected, nState and frameCount are shared by the UI thread, the camera callback and the
 * reader thread, and the static fields are shared by every instance.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.common.util.MyListView;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.MessageSession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends Activity implements OnClickListener,UpdateNotify {

	Camera mCamera;
	SurfaceView mVideoCaptureView;
	static double g_nLastImgSendTime = 0.0;
	static double g_nFrameRateTimer = 0.08;
	/**
	 * Path of the current voice clip. MyClickListener.initrecord builds it before each recording,
	 * and startRecording, sendRecord and the delete calls then read it; being static, all
	 * instances share one value.
	 */
	private static String mFileName = null;	
	public Bitmap photo;
	public Bitmap photo1;
	private Bitmap bit;
	public Date date = null;

	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final int COUNT = 8;
	private static final int NUM = 5;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	static int nFrameCountNew = 0;
	public int degree;
	private int intwidth;
	public ImageView iv;
	public Bitmap imbit;
	private InetSocketAddress isa = null;
	/**
	 * Four host:port entries; getVideoRouterFixedMap picks one by index modulo the array length,
	 * and connect_vedio splits it on ':' into host and port.
	 */
	public String[] m_arrayVideoRouters = { "www.videohub.example:5003",
			"v1vcfb.videohub.example:5003", "v2vcfb.videohub.example:5003", "v3vcfb.videohub.example:5003"};
	DataInputStream dis = null;
	DataOutputStream dos = null;
	/**
	 * Set by connect_vedio once its header is written, and cleared by disconnect, back or
	 * onDestroy; the reader loop in doThread runs only while it is true.
	 */
	private boolean isVideoConnected = false;

	private MediaRecorder mRecorder = null;
	Thread thread = null;
	private String[] items = { "Slect from local", "Photo" };

	private Button mBtnSend;
	private Button mBtnBack;
	private TextView mTextView;
	private Button send;
	private EditText mEditTextContent;
	private MyListView mListView;
	private ChatMsgViewAdapter mAdapter;
	
	private List<ChatMessage> mDataArrays = new ArrayList<ChatMessage>();
	private List<MessageSession> mSessions = new ArrayList<MessageSession>();
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();

	public int frameCount = 0;
	private Friend friend;
	/**
	 * After the back paths reassign it, this field refers to HttpConnService's own map, so
	 * removing this contact's key through it changes the service's map directly.
	 */
	public Map<String, Integer> weidu = new HashMap<String, Integer>();
	boolean bStartedAudio = false;
	public String contactId;
	boolean g_bInSession = false;
	private MessageSession msg;
	public MessageSession msgentity;
	public ChatMessage entity;
	public String contString;
	private Button record;
    private String flag = "talk";
    private Button send_voice ;
    public Button meiti_button;
    public RelativeLayout re;
    public ImageButton re_ib;
    public String time;
    private long consumingTime;
    private long timer;
    private int recordSeconds; 
    private long startTime;
    private long endTime;
    private String vedioname;
    private String vicname;
    public Button view_contact;
    public String id;
    public Button vedio_connect;
    public Button vedio_edit;
    public Button vedio_disconnect;
    public Button vedio_hide;
    /**
     * Selects the back camera when true and the front camera when false in startVideo; the switch
     * button flips it.
     */
    private boolean isBack = true; 
    public ImageView vedio_sv_edit;
    /**
     * Set when Camera.open succeeds and cleared by stopVideo; startVideo uses it to close the old
     * camera first, and the switch button acts only while it is true.
     */
    private boolean isCameraOpen = false;
    /**
     * Lets a later connect click start the preview at once, because surfaceCreated is not called
     * again for a surface that already exists.
     */
    private boolean isSurfaceCreated = false;
    public long now;	
    public EditText tv;

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This is the same weidu cleanup as the back button in onClick. This contact's key is
		// removed from the service's map and the service is told with notifyUpdate(6529). When the
		// map is left empty, the "UpdateMSGBtn1" broadcast is sent.
		weidu = HttpConnService.getInstance().weidu;
		if (weidu != null && weidu.get(contactId) != null) {
			weidu.remove(contactId);
			weidu = HttpConnService.getInstance().weidu;
			HttpConnService.getInstance().notifyUpdate(6529);
		}
		if (weidu != null && weidu.size() == 0) {
			Intent mIntent = new Intent("UpdateMSGBtn1");
			sendBroadcast(mIntent);
		}
	}
	@Override
	protected void onDestroy() {
		// Builds a MyActivity carrying the same "UpdateChatView" NotifyName entry that onCreate
		// registered and hands it to removeActivity; unlike the one in onCreate, its activity
		// field is left unset.
		MyActivity ac = new MyActivity();

		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", "UpdateChatView");

		ac.notify = acMap;

		HttpConnService.getInstance().removeActivity(ac);

		super.onDestroy();
		

		// The camera is released when the activity is destroyed, and the video streams are
		// closed as the disconnect button closes them.
		stopVideo();
		if (true == isVideoConnected) {
			isVideoConnected = false;
			_stopReceiveVideoWithStatus();
		}

	}

	/**
	 * The video buttons are wired first, then the screen registers with the service and reads the
	 * friend, then loads messages and sizes the widgets from the screen metrics. initView and
	 * initData must run before the refresh listener is attached, because that listener is set on
	 * the mListView found by initView.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.chat_xiaohei);

		re_ib = (ImageButton)findViewById(R.id.re_ib);
		re = (RelativeLayout)findViewById(R.id.relativ);
		vedio_connect = (Button)findViewById(R.id.vedio_connect);
		vedio_edit = (Button)findViewById(R.id.vedio_edit);
		vedio_hide = (Button)findViewById(R.id.vedio_hide);
		vedio_disconnect = (Button)findViewById(R.id.vedio_disconnect);
		vedio_sv_edit = (ImageView)findViewById(R.id.vedio_sv_edit);
		mVideoCaptureView = (SurfaceView) findViewById(R.id.start);
		iv = (ImageView) findViewById(R.id.image); 

		// Computed once; the same angle sets the camera display orientation in startVideo and
		// rotates every received frame in doThread.
		degree = getPreviewDegree(this);

		re_ib.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				re.setVisibility(View.VISIBLE);
				re_ib.setVisibility(View.GONE);
			}
		});

		// Toggles the connect and disconnect buttons and sends a fixed text through send(), which
		// can still refuse it when the network check fails while connect_vedio runs anyway. It
		// then shows the capture and receive views.
		vedio_connect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (vedio_connect.getVisibility() == View.VISIBLE) {
					vedio_connect.setVisibility(View.GONE);
					vedio_disconnect.setVisibility(View.VISIBLE);
				} else {
					vedio_connect.setVisibility(View.VISIBLE);
					vedio_disconnect.setVisibility(View.GONE);
				}
				// start conecting video
				mEditTextContent.setText("Please watch my video");
				send();
				connect_vedio();
				mVideoCaptureView.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				// 创建视频流
				SurfaceHolder videoCaptureViewHolder = mVideoCaptureView
						.getHolder();
				videoCaptureViewHolder
						.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				// surfaceCreated opens the camera and records that the surface exists;
				// surfaceDestroyed releases the camera.
				videoCaptureViewHolder.addCallback(new SurfaceHolder.Callback() {
					public void surfaceDestroyed(SurfaceHolder holder) {
						// surfaceCreated opens the camera again when the surface comes back.
						stopVideo();
					}
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						startVideo();

						isSurfaceCreated = true;
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder,
							int format, int width, int height) {

					}
				});
				// A surface created on an earlier click gets no new surfaceCreated call, so the
				// preview is started here directly.
				if (isSurfaceCreated)
					startVideo();
			}
		});

		vedio_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching happens only with the camera open and exactly two cameras present;
				// startVideo closes the current camera before opening the other facing one.
				int cameraCount = Camera.getNumberOfCameras();
				if (isCameraOpen && cameraCount == 2) {
					isBack = !isBack;
					startVideo();
				}
			}
		});

		// Hiding only changes visibility; the camera, the socket and the reader thread keep
		// running.
		vedio_hide.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				re.setVisibility(View.GONE);
				iv.setVisibility(View.GONE);
				re_ib.setVisibility(View.VISIBLE);
			}
		});

		// The camera is stopped first so the preview callback stops writing to dos, then both
		// streams are closed; the reader's pending read then fails and its loop ends.
		vedio_disconnect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (vedio_disconnect.getVisibility() == View.VISIBLE) {
					vedio_disconnect.setVisibility(View.GONE);
					vedio_connect.setVisibility(View.VISIBLE);
				} else {
					vedio_disconnect.setVisibility(View.VISIBLE);
					vedio_connect.setVisibility(View.GONE);
				}

				stopVideo();

				if (true == isVideoConnected) {
					isVideoConnected = false;
					_stopReceiveVideoWithStatus();
				}
			}
		});

		// Pairs this instance with the notify name "UpdateChatView" in HttpConnService; onDestroy
		// removes the registration.
		MyActivity ac = new MyActivity();
		ac.activity = this;
		HashMap<String, Object> acMap = new HashMap<String, Object>();

		acMap.put("NotifyName", "UpdateChatView");

		ac.notify = acMap;

		HttpConnService.getInstance().addActivity(ac);
		entity = new ChatMessage();
		// A missing "friend" extra leaves friend null, and the next line then throws before the
		// screen is built.
		friend = (Friend) this.getIntent().getSerializableExtra("friend");
		contactId = friend.getFriendUserId();

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The first load asks for 5 messages; the refresh listener later asks for the current size
		// plus 3, and doSomething for the size plus 1. Any exception here is swallowed and leaves
		// the empty list, so the screen still opens.
		try {
			ChatMessageDAO dao = new ChatMessageDAO(getBaseContext());
			mDataArrays = dao.getMessageById(contactId, 5);
		} catch (Exception e) {
		}

		intwidth = getWindowManager().getDefaultDisplay().getWidth();

		/** 得到屏幕信息 */
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度
		int height = metric.heightPixels; // 屏幕高度

		// Sizes are fractions of the screen width with integer division. For a 720-pixel-wide
		// screen, bilie_width is 360, bilie_toleft 216, bilie_top 720/64 = 11 and bilie_height 90.
		int bilie_width = metric.widthPixels / 2;
		int bilie_toleft = (int) (width * 0.3);
		int bilie_top = width / 64;
		int bilie_height = width / 8;

		/**视频框*/
		RelativeLayout  relative = (RelativeLayout)findViewById(R.id.relativ);
		RelativeLayout.LayoutParams  re_la = (RelativeLayout.LayoutParams)relative.getLayoutParams();
		// The video box takes three quarters of the width and five eighths of the height, for
		// example 540 by 800 on a 720 by 1280 screen.
		re_la.width = width*3/4;
		re_la.height = height*5/8;
		relative.setLayoutParams(re_la);
		
		  tv = (EditText)findViewById(R.id.et_sendmessage);
		
		// The text field and the record button get the same box because they occupy the same
		// place; send_voice toggles their visibility.
		RelativeLayout.LayoutParams imagebtn_params = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		imagebtn_params.height = bilie_height;
		imagebtn_params.width = bilie_width;
		imagebtn_params.leftMargin =bilie_toleft;
		imagebtn_params.topMargin = bilie_top;
        tv.setLayoutParams(imagebtn_params);

        send = (Button)findViewById(R.id.btn_send);
		RelativeLayout.LayoutParams send_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		send_params.height = bilie_height;
		send_params.width =  width/6;
		// On a 720-pixel screen the send button is 120 wide at left margin 720*26/32 = 585, one
		// pixel lower than the text field.
		send_params.leftMargin = width*26/32;
		send_params.topMargin = bilie_top+1;
		send.setLayoutParams(send_params);

		meiti_button = (Button)findViewById(R.id.img_send);
		RelativeLayout.LayoutParams meiti_button_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		meiti_button_params.height = width/9;
	    meiti_button_params.width = width/9;
		// A square of width/9, 80 pixels at 720 wide, placed at left margin 720*3/80 = 27.
		meiti_button_params.leftMargin = width*3/80;
		meiti_button_params.topMargin = bilie_top+1;
		meiti_button.setLayoutParams(meiti_button_params);  
		meiti_button.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(ChatActivity.this,Jia.class);
				intent.putExtra("friend", friend);
				startActivity(intent);
			}

		});

		view_contact = (Button)findViewById(R.id.right_btn);		
		view_contact.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intentRef = new Intent(ChatActivity.this,Translate.class);
				startActivity(intentRef);
			}
		});
		
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		send_voice = (Button)findViewById(R.id.voice_send);
		record = (Button)findViewById(R.id.et_record);
		
		RelativeLayout.LayoutParams record_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		record_params.height = bilie_height;
		record_params.width = bilie_width;
		record_params.leftMargin =bilie_toleft;
		record_params.topMargin = bilie_top;
		record.setLayoutParams(record_params);

		RelativeLayout.LayoutParams voic_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		voic_params.height = bilie_height;
		voic_params.width = width/10;
		// The left margin is 12/64 minus 1/64 of the width: 135 - 11 = 124 pixels at 720 wide,
		// with the button 72 wide.
		voic_params.leftMargin = width*12/64-width/64;
		voic_params.topMargin = bilie_top;
		send_voice.setLayoutParams(voic_params);		

		// Flips the text field and the record button between VISIBLE and INVISIBLE; a GONE view is
		// treated as shown and becomes INVISIBLE. Each time the record button is shown, a new
		// MyClickListener replaces the earlier one.
		send_voice.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(mEditTextContent.getVisibility() == View.INVISIBLE){
					mEditTextContent.setVisibility(View.VISIBLE);
				}else{
					mEditTextContent.setVisibility(View.INVISIBLE);
				}
				if(record.getVisibility() == View.INVISIBLE){
					record.setVisibility(View.VISIBLE);
					record.setOnTouchListener(new MyClickListener());
				}else{
					record.setVisibility(View.INVISIBLE);
				}
			}
		});
		initView();
		initData();

		// Pull-to-refresh. The background step waits one second and reloads three more messages
		// than are held. onPostExecute turns stack-from-bottom off and rebuilds the adapter
		// through initData1, which does not set it again.
		mListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}		
						ChatMessageDAO dao = new ChatMessageDAO(getBaseContext());
						mDataArrays = dao.getMessageById(friend.getFriendUserId(),
								mDataArrays.size()+3);
						return null;
					};

					@Override
					protected void onPostExecute(Void result) {
						mAdapter.notifyDataSetChanged();
						mListView.setStackFromBottom(false);
						mListView.onRefreshComplete();
						initData1();
					}

				}.execute(null, null, null);
			}
		});
	}

	/**
	 * Binds the header, the list and the buttons; send and back both route to this activity's
	 * onClick. The text field is looked up again with the same id onCreate already used.
	 */
	public void initView() {
		mTextView = (TextView) findViewById(R.id.tv_header);
		mTextView.setText(friend.getFriendDisplayName());
		mListView = (MyListView) findViewById(R.id.listview);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);

	}
	
	/**
	 * A fresh adapter is needed because every load replaces the mDataArrays list object rather
	 * than filling the old one; the list is then pinned to its bottom rows.
	 */
	public void initData() {
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setStackFromBottom(true);
	}
	
	/**
	 * Same as initData, but leaves the stack-from-bottom setting as it is.
	 */
	public void initData1() {
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:// chat-to-msgview
		
			// Same weidu cleanup as onBackPressed. If video is on, the camera is released and the
			// streams closed before finish(). isVideoConnected is cleared so that onDestroy does
			// not close them a second time.
			weidu = HttpConnService.getInstance().weidu;
			if (weidu != null && weidu.get(contactId) != null) {
				weidu.remove(contactId);
				weidu = HttpConnService.getInstance().weidu;
				HttpConnService.getInstance().notifyUpdate(6529);
			}
			if (weidu != null && weidu.size() == 0) {
				Intent mIntent = new Intent("UpdateMSGBtn1");
				sendBroadcast(mIntent);
			}
			if (isVideoConnected) {  //that from vedio interface to the chat interface
				stopVideo();
				isVideoConnected = false;
				try {
                   dos.close();
                   dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			finish();
			break;
		case R.id.btn_send:	//the function of sending message
			send();
			break;
		default:
			break;
		}
	}

	/**
	 * 发送消息
	 */
    
	private void send() {
		contString = mEditTextContent.getText().toString();
		Date currDate = new Date(System.currentTimeMillis());
		if (contString.length() > 0) {
			
			entity.setMsgInOrOut(1);
			entity.setTextContent(contString);
			entity.setType(0);
			entity.setFriendUserID(friend.getFriendUserId());
			entity.setMsgID(String.valueOf(currDate.getTime()));
			if (!CheckNetWork.getInstance(MyProfile.getInstance().myContext).isRecive) {
				Toast.makeText(MyProfile.getInstance().myContext,
						R.string.NetWorkNotReachable, Toast.LENGTH_SHORT)
						.show();
				mEditTextContent.setText("");
				Toast.makeText(MyProfile.getInstance().myContext,
						R.string.failtosend, Toast.LENGTH_SHORT).show();
			} else {
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mListView.getCount() - 1);
				HttpConnService.getInstance().sendMsg(
						entity, friend);
				mEditTextContent.setText("");
			}
		}
	}

	/**
	 * Opens ViewContactInformation for this contact, passing its id as the "contactid" extra.
	 */
	public void head_xiaohei(View v){
		Intent intentRef = new Intent(ChatActivity.this,ViewContactInformation.class);
		intentRef.putExtra("contactid", contactId);
		startActivity(intentRef);
	}

	/**
	 * UpdateNotify callback. When the network flag allows it, the list is reloaded with one more
	 * message than it holds and rebuilt with initData, which pins it back to its newest rows.
	 */
	@Override
	public void doSomething(HashMap<String, Object> notify) {
		if (CheckNetWork
				.getInstance(MyProfile.getInstance().myContext).isRecive) {
			ChatMessageDAO dao = new ChatMessageDAO(getBaseContext());
			mDataArrays = dao.getMessageById(
					friend.getFriendUserId(),
					mDataArrays.size() + 1);
			initData();
		}
	}
	/**
	 * The label follows flag: "talk" while the record button is held, and "listen" after it is
	 * released.
	 */
	public void setTextBackground() {

		if ("talk".equals(flag)) {
			record.setText(R.string.songkaifasong);
		} else if ("listen".equals(flag)) {
			record.setText(R.string.anzhushuohua);
		}
	}

	/**
	 * startTime is taken before prepare(), and endTime only after a successful stop in
	 * stopRecording, so the measured length includes the preparation. If any step throws, the
	 * recorder is released and set to null, which the move handler in MyClickListener checks
	 * before stopping.
	 */
	private void startRecording() {
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setOutputFile(mFileName);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			startTime = System.nanoTime();
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	@Override
	protected void onRestart() {
        super.onRestart();
    
	}

	
	/**
	 * State shared by the reader thread, the camera callback and every instance. nState is 0 while
	 * waiting for the connected header and 1 while frames flow. bImgChannelConnected gates
	 * sending, and nFixedHeaderLength is the frame header size in both directions.
	 */
	static boolean bRecordingVoiceMsg = false;
	static boolean bImgChannelConnected = false;
	static int nFixedHeaderLength = 32;
	static int nState = 0;
	static int nRemainingBuffer = 0;
	/**
	 * The blocking socket work runs in an AsyncTask, off the UI thread. The reader thread also
	 * calls this method after errors to reconnect. The bad-frame count is reset here, and nState
	 * is reset at the start of the background step, so a reconnect first waits for the connected
	 * header again.
	 */
	private void connect_vedio() {
		Log.v("ChatActivity", "connect_video");
		nBadImageCount = 0;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// change state to check header
		            nState = 0;
		            nRemainingBuffer = 0;
					String strVideoServerHost = "www.videohub.example";
					int nVideoPort = 5003;
					
					// get the userid
					String myID = MyProfile.getInstance().user.getUserId();
					// Both ids drop their first three characters and parse the rest as an int.
					// With remainders 12 and 30 the index is |12 + 30| % 100 = 42, which
					// getVideoRouterFixedMap turns into entry 42 % 4 = 2. The sum does not depend
					// on which user is which.
					int nMyId = Integer.parseInt(myID.substring(3));
					
					// get the friendid
					friend = (Friend) ChatActivity.this.getIntent().getSerializableExtra("friend");
					contactId = friend.getFriendUserId();
					int nToId = Integer.parseInt(contactId.substring(3));
					
					// get the server index
					int nServerIndex = Math.abs(nMyId + nToId) % 100;
					String strServerRouter = getVideoRouterFixedMap(nServerIndex);
					// parse the address and web port
					if ( strServerRouter != null ){
						// Only a string with exactly one ':' replaces the host and port; anything
						// else keeps the defaults set above.
						String[] arrayHosts = strServerRouter.split(":");
						if ( arrayHosts != null && arrayHosts.length == 2 )
						{
							strVideoServerHost = arrayHosts[0];
							String portStr = arrayHosts[1];
							nVideoPort = Integer.parseInt(portStr);
						}
					}else{
						strVideoServerHost = "www.videohub.example";
						nVideoPort = 5003;
					}

					Log.v("video connection to host:", strVideoServerHost);
					
					Socket m_connectedVideoSocket = new Socket();  

					isa = new InetSocketAddress(strVideoServerHost,nVideoPort);
					// Waits at most 5000 ms to connect. A timeout lands in the
					// SocketTimeoutException handler, which must come before the IOException one
					// because it is a subclass.
					m_connectedVideoSocket.connect(isa, 5000); // 5 seconds
					
					// Linger with a zero timeout makes close() reset the connection at once and
					// drop unsent data; keep-alive lets the system probe an idle link.
					m_connectedVideoSocket.setSoLinger(true, 0);
					m_connectedVideoSocket.setKeepAlive(true);
					if (m_connectedVideoSocket.isConnected()) {
						dos = new DataOutputStream(
								m_connectedVideoSocket.getOutputStream());
						dis = new DataInputStream(
								m_connectedVideoSocket.getInputStream());
						
						// send the header to server
						IvmMessage m_ivmMessage = new IvmMessage();
						m_ivmMessage.m_strFromID = MyProfile.getInstance().user.getUserId();
						m_ivmMessage.m_strMsgBody = "peering video...";
						m_ivmMessage.m_strType = "text";
						m_ivmMessage.m_strToID = contactId;
						m_ivmMessage.m_bStatus = false;
						
				        Date currDate = new Date(System.currentTimeMillis()); 
				        long millns = currDate.getTime(); 
						m_ivmMessage.m_strSendTime = String.valueOf(millns);
						
				        String strMsgToSend = m_ivmMessage.getString();
				        
				        Log.v("strMsgToSend", strMsgToSend);

						dos.writeBytes(strMsgToSend);
						Log.v("send to server!!!!!!!!!!!!!! : ", strMsgToSend);
													
						isVideoConnected = true;
						// The reader thread is started only after isVideoConnected is true, because
						// its loop exits at once when isVideoConnected is false.
						thread = new Thread(null, doThread, "Message");
						thread.start();
					} else {
						isVideoConnected = false;
					}
				} catch (UnknownHostException e) {
					Log.v("\ufb02B\u03a9\u201d\u00a0\u00df\u00ee\u00b0", "\ufb02B\u03a9\u201d\u00a0\u00df\u00ee\u00b0");
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					Log.v("\ufb02B\u03a9\u201d\u2265\u00a8\u00efr\u00a3\u00a8\u2211\u02db\u00d1\u2019\u2206\u02dc\u0152\u00a5\u00c8_\u00dc\u00a2\u00aa\u00daIP\u00c2e\u2019`",
							"\ufb02B\u03a9\u201d\u2265\u00a8\u00efr\u00a3\u00a8\u2211\u02db\u00d1\u2019\u2206\u02dc\u0152\u00a5\u00c8_\u00dc\u00a2\u00aa\u00daIP\u00c2e\u2019`");
					e.printStackTrace();
				} catch (IOException e) {
					Log.v("\u2206\u2030\u00c0\u02da\u201c\u00cf\u2265\u00a3", "\u2206\u2030\u00c0\u02da\u201c\u00cf\u2265\u00a3");
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Falls back to the fixed default entry when the array is null or empty or the index is
	 * negative. Otherwise the index wraps, so with four entries 42 maps to entry 2 and 3 to entry
	 * 3.
	 */
	private String getVideoRouterFixedMap( int nIndex ){
		int nRealIndex = 0;
		String router = "";
		if ( m_arrayVideoRouters == null || m_arrayVideoRouters.length == 0 || nIndex < 0 )
		{
			router = "www.videohub.example:5003";
		} else {
			nRealIndex = nIndex % m_arrayVideoRouters.length;
			router = m_arrayVideoRouters[nRealIndex];
		}
		
		return router;
	}
	
	/**
	 * Closing a socket stream closes the socket itself, so a read blocked in doThread then ends
	 * with an IOException.
	 */
	private void _stopReceiveVideoWithStatus(
			) {
		try {
			dos.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
	
	/**
	 * One Runnable instance serves every reader thread that connect_vedio starts, so its field
	 * carries over between threads. Each chunk from dis is handled by nState. In state 0, the
	 * first 16 bytes must spell "HEADER:CONNECTED"; in state 1, chunks are appended to
	 * bufferBackup and whole frames are cut off its front. A framing error closes the streams,
	 * reconnects and ends this thread.
	 */
	private Runnable doThread = new Runnable() {
		int nBackupBufferFilledWith = 0;

		public void run() {
			// a new connection: nothing of the old one's data is buffered
			nBackupBufferFilledWith = 0;

			// The loop only runs while isVideoConnected is true. connect_vedio sets
			// isVideoConnected before starting this thread, and disconnect or back clears it.
			while ((true == isVideoConnected)){
				try {
					// receive part
					if (dos != null && dis != null) {

						// The buffers are created lazily: 40240 bytes per read, 307200 for
						// accumulated data, and a header copy one byte longer than the header. The
						// error paths null only buffer, which is enough for the next pass to
						// allocate all three again.
						if (buffer == null || bufferBackup == null) {
							buffer = new byte[40240];
							bufferBackup = new byte[307200];
							bufferImgHeader = new byte[nFixedHeaderLength + 1];
						}
						
						int bytesRead = dis.read(buffer);
						
						Log.v("receive byte :", ""+bytesRead);
						// A read of -1 means the peer closed the stream. After the close and
						// reconnect, control falls past this chain to the final break, so this
						// thread ends and the one started by connect_vedio takes over. A read of 0
						// is handled the same way.
						if (bytesRead == -1) {
							// connection error for this channel
				            _stopReceiveVideoWithStatus();
							Log.v("bytesRead==-1", "-------------");
							connect_vedio();
						}else if( bytesRead == 0 ){
							_stopReceiveVideoWithStatus();
							Log.v("bytesRead==0", "-------------");
							connect_vedio();
						} else {
							if (nState == 0 ){
								// check header 
								String strHeader = "HEADER:CONNECTED";
								int nHeaderLength = strHeader.length();
								if ( bytesRead < nHeaderLength )
									Log.v("ChatActivity", "Something wrong, not getting the full header");
								byte[] bufferHeader = new byte[nHeaderLength];
					            System.arraycopy(buffer, 0, bufferHeader, 0, nHeaderLength);
					            String strHeaderReceived = new String(bufferHeader, "UTF-8");
					            Log.v("ReceiveMsg", strHeaderReceived);
						
								// Until the header matches, nState stays 0 and each new chunk is
								// compared from its start. On a match, bImgChannelConnected lets
								// the camera callback start sending. Bytes past the 16-byte header
								// begin the first frame, so they seed bufferBackup.
								if ( strHeaderReceived.equals(strHeader) ){
									Log.v("video input connected, buffer header is %@, starting timer to send image", "kong");
									bImgChannelConnected = true;
									// copy the extra data to the other buffer
									nState = 1;
									if (bytesRead > nHeaderLength){ //still has extra image buffer
							            System.arraycopy(buffer, nHeaderLength, bufferBackup, 0, (bytesRead - nHeaderLength));
							            nBackupBufferFilledWith = bytesRead - nHeaderLength;
										Log.v("ChatActivity", "The backup buffer is first time stored with bytes of " + nBackupBufferFilledWith);								
									}
								}
							}else if ( nState == 1 ){ // continuously get the data and process
								Log.v("nState==1", "----------------");
								// append the new data to the backup buffer
					            if (( nBackupBufferFilledWith + bytesRead ) > 307200)
									throw new Exception("ChatActivity Backup Buffer is full");
								
					            System.arraycopy(buffer, 0, bufferBackup, nBackupBufferFilledWith, bytesRead);
					            nBackupBufferFilledWith += bytesRead;
								Log.v("ChatActivity", "appeneded the new buffer into the backupBuffer bytes=" + bytesRead +" backupBufferFilledWith now is =" + nBackupBufferFilledWith); 
					            
							    // wait until the full picture header is buffered
							    if (nBackupBufferFilledWith <= nFixedHeaderLength) {
									Log.v("ChatActivity", "not enough header in the buffer nBackupBufferFilledWith=" + nBackupBufferFilledWith);
							        continue;
							    }

							    System.arraycopy(bufferBackup, 0, bufferImgHeader, 0, nFixedHeaderLength);
					            String strPictureHeader = new String(bufferImgHeader, "UTF-8");
								Log.v("ChatActivity", "read in picture header =" + strPictureHeader);
							    String strSplit = ":";
							    // The header has the form the preview callback builds, for example
							    // "PICTURE_7:15320:" padded with ':' to 32 bytes. split drops the
							    // trailing empty strings and gives ["PICTURE_7", "15320"]. Fewer
							    // than two parts or a missing "PICTURE_" prefix means the stream
							    // is out of step, and the channel is rebuilt.
							    String[] picHeaders = strPictureHeader.split(strSplit);
							    if ( picHeaders == null || picHeaders.length < 2 ){
									Log.v("ChatActivity", "error get picture leangth ");
									// connection error for this channel
						            _stopReceiveVideoWithStatus();
									buffer = null;
									frameCount = 0;
									connect_vedio();
									break;
							    } else if (!strPictureHeader.startsWith("PICTURE_") ){
									Log.v("ChatActivity", "error about the imageheader!");
									// connection error for this channel
						            _stopReceiveVideoWithStatus();
									buffer = null;
									frameCount = 0;
									connect_vedio();
									break;
							    }

							    // A non-numeric length throws NumberFormatException, which the
							    // generic catch turns into another read with the buffer unchanged.
							    int nPictureSize = Integer.parseInt(picHeaders[1]);
								Log.v("ChatActivity", "get picture leangth "+ nPictureSize);
								
							    // a picture needs at least the two bytes of the end marker and must fit into the backup buffer
							    if (nPictureSize < 2 || nPictureSize > (bufferBackup.length - nFixedHeaderLength)) {
									Log.v("ChatActivity", "invalid picture leangth " + nPictureSize);
									// connection error for this channel
						            _stopReceiveVideoWithStatus();
									buffer = null;
									// A bad header resets frameCount to 0 and reconnects.
									// connect_vedio starts a new reader thread, and this one ends
									// at this break.
									frameCount = 0;
									nBackupBufferFilledWith = 0;
									connect_vedio();
							        break;
							    }
								
							    // With 20000 bytes buffered and a 15320-byte frame, 20000 - 32 =
							    // 19968 are available, so the frame is complete. With 10000 bytes
							    // buffered, the loop reads more first.
							    if (nPictureSize > (nBackupBufferFilledWith - nFixedHeaderLength)) {
									Log.v("ChatActivity", "not enough picture buffer size " + (nBackupBufferFilledWith - nFixedHeaderLength));
							        continue;
							    }

							    // read in the picture
							    byte[] buffOfPic = new byte[nPictureSize];
							    System.arraycopy(bufferBackup, nFixedHeaderLength, buffOfPic, 0, nPictureSize);
							   

							    // put the remaining data into the backup
							    if ( (nBackupBufferFilledWith - nFixedHeaderLength - nPictureSize) >= 0){
								    // The leftover after header and frame moves to the front:
								    // 20000 - 32 - 15320 = 4648 bytes, which begin the next
								    // frame's header.
								    System.arraycopy(bufferBackup, nFixedHeaderLength + nPictureSize, bufferBackup, 0, (nBackupBufferFilledWith - nFixedHeaderLength - nPictureSize));
								    nBackupBufferFilledWith -= nFixedHeaderLength + nPictureSize;
							    }
							    Log.v("ChatActivity", "backupbuffer is now with " + nBackupBufferFilledWith);

							    // create image
								Log.v("ChatActivity", "Now we are going to create the image");
								
								// a complete JPEG ends with the 0xFF 0xD9 marker
								int c0 = buffOfPic[buffOfPic.length-2] & 0xFF;
								// A frame without the marker is dropped. nBadImageCount counts
								// such frames in a row and a good frame resets it, so the sixth
								// bad frame in a row rebuilds the channel.
								int c1 = buffOfPic[buffOfPic.length-1] & 0xFF;
								
								if ( (c0 == 0xFF) && (c1 == 0xD9) ){
									Log.v("ChatActivity", "good image");
									nBadImageCount = 0;
								}else {
									buffOfPic = null;
									Log.v("ChatActivity", "bad image found c0="+c0+" c1="+c1);
									nBadImageCount++;
									if ( nBadImageCount > 5 ){
										Log.v("ChatActivity", "error about the imageheader!");
										// connection error for this channel
							            _stopReceiveVideoWithStatus();
										buffer = null;
										frameCount = 0;
										nBadImageCount = 0;
										connect_vedio();
										break;
									}
								}
								if( buffOfPic != null ){
									// The decoded frame is rotated by degree and kept in imbit.
									// The AsyncTask does nothing in the background and serves only
									// to set the image on iv from onPostExecute on the UI thread.
									// If decoding yields null, getWidth throws and the generic
									// catch moves on to the next read.
									imbit = BitmapFactory.decodeByteArray(buffOfPic, 0, nPictureSize);
									Matrix m = new Matrix();
									m.preRotate(degree);
									imbit = Bitmap.createBitmap(imbit, 0, 0, imbit.getWidth(),
											imbit.getHeight(), m, true);
									new AsyncTask<Void, Void, Void>(){
										@Override
										protected Void doInBackground(Void... params) {
                                           return null;
										}
										@Override
										protected void onPostExecute(Void result) {
											Drawable d = new BitmapDrawable(imbit);
                                            iv.setBackgroundDrawable(d);
										}
									}.execute(null, null, null);
								}
							    nState = 1;
							}else{
								Log.v("wrong state", "");
							}
							continue;
						}
						// receive part finished
					}
				}catch(IOException e){
					// a connection error: the streams are gone
					break;
				}catch(Exception e){
					// Any exception other than an IOException only skips to the next read; an
					// IOException from a closed stream leaves the loop.
					continue;
				}
				// stop this thread after a connection error or without streams
				break;
			}
		}
	};
	/**
	 * Consecutive frames without the JPEG end marker; reset by connect_vedio and by each good
	 * frame.
	 */
	private int nBadImageCount = 0;

	byte[] buffer = null;
	byte[] bufferBackup = null;
	byte[] bufferImgHeader = null;
	 byte[] imageBuffer=new byte[307200]; 
	 int imagebufferlength=0;
	 List<Integer> indexArray=new ArrayList<Integer>();
	 
	private Runnable runnable = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * can set iv's background from imbit; runnable posts message 1 to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Drawable d = new BitmapDrawable(imbit);
				iv.setBackgroundDrawable(d);
				Log.v("ChatActivity", "Now we created  the image and show it");
				break;
			}
		}
	};

	/**
	 * Maps the display rotation to the angle used for the camera preview and received frames:
	 * rotation 0 gives 90, 90 gives 0, 180 gives 270 and 270 gives 180, and any other value leaves
	 * 0. getOrientation returns the same constants as Surface.ROTATION_*.
	 */
	public static int getPreviewDegree(Activity activity) {

		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getOrientation();
		int degree = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		return degree;
	}

	  /**
	   * Closes an open camera first, which also serves the switch button. If open fails, it
	   * returns with isCameraOpen false. Errors from attaching the holder are ignored, and a
	   * failing startPreview releases the camera and returns before any frame callback is set.
	   */
	  private void startVideo() {
		  
		    int cameraPosition = (!isBack) ? Camera.CameraInfo.CAMERA_FACING_FRONT 
	                : Camera.CameraInfo.CAMERA_FACING_BACK;  
	        if (isCameraOpen) {
	        	stopVideo();
	        }  
	        SurfaceHolder videoCaptureViewHolder = null;  
	        try {
	        	  
	        	mCamera = Camera.open(cameraPosition); 
	        	isCameraOpen = true;
	        	mCamera.setErrorCallback(new Camera.ErrorCallback() {
	        		@Override
	        		public void onError(int error, Camera camera) {
          
	        		}
	        	});
	        } catch(RuntimeException e) {
	          isCameraOpen = false;
	          Log.e("CameraTest", "Camera Open filed");
	          return;
	        }  
	        if(mVideoCaptureView != null)  
	          videoCaptureViewHolder  = mVideoCaptureView.getHolder();
	          try {
		            mCamera.setPreviewDisplay(videoCaptureViewHolder);  
		            mCamera.setDisplayOrientation(degree);  
	          } catch (Throwable t) { 

	          }
	          try{
		          mCamera.getParameters().setPictureFormat(PixelFormat.JPEG);
		          mCamera.startPreview();  
	          }catch(Throwable t){
	        	  mCamera.release();  
	              mCamera = null; 
	        	  return;
	          }
	          
	          // A preview frame is sent only while bImgChannelConnected is true, so nothing goes
	          // out before the reader has seen the connected header. The NV21 frame is compressed
	          // to JPEG at quality 80 and written as a 32-byte header followed by the JPEG bytes,
	          // the layout doThread parses.
	          mCamera.setPreviewCallback(new Camera.PreviewCallback() {
	        	 

	              private long timestamp = 0;
	              public  synchronized void onPreviewFrame(byte[] data, Camera camera) {
	              	timestamp = System.currentTimeMillis();
	                if (bImgChannelConnected) { 
	          		  try {   
	          			  	YuvImage yuvimage = new YuvImage(data, 
	  					    	 ImageFormat.NV21, 
	  					    	 camera.getParameters().getPreviewSize().width,
	  						     camera.getParameters().getPreviewSize().height, 
	  						     null);
	  					    	 if(yuvimage!=null)
	  						     {
	  						      ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	  						      yuvimage.compressToJpeg(new
	  						     Rect(0,0,
	  						     camera.getParameters().getPreviewSize().width,
	  						     camera.getParameters().getPreviewSize().height), 80, baos);
	  						      byte[] byteArray = baos.toByteArray();  
	                            // first construct the 32 bytes header with :
	                            byte pciHeaderBytes[] = new byte[nFixedHeaderLength];
	                            // The header starts as 32 ':' bytes and the text is copied over
	                            // its front; "PICTURE_7:15320:" fills 16 bytes and leaves 16
	                            // colons. The text fits while the frame number and the length
	                            // together have at most 22 digits.
	                            for(int i = 0; i < nFixedHeaderLength; i++)
	                            pciHeaderBytes[i] = 0x3A;
	
	                            String strHeader = "PICTURE_" + String.valueOf(frameCount) + ":" + String.valueOf(baos.toByteArray().length) + ":";
	                            // copy the data to the pci buffer
	                            System.arraycopy(strHeader.getBytes("UTF-8"), 0, pciHeaderBytes, 0, strHeader.getBytes("UTF-8").length);
	
	                            // sent out the header buffer, and then sent the image bufffer
	                            dos.write(pciHeaderBytes);
	                            dos.write(byteArray);
	
	                            // frameCount counts the frames sent on this channel. The receive-side
	                            // error paths set it back to 0.
	                            frameCount++;
	                            baos.close(); 
	  						      }
	
	                            } catch (Exception e) {
	                            e.printStackTrace();
	                            // Any failure, such as a write on a closed stream, stops all
	                            // sending until the reader sees a new connected header and sets
	                            // the flag again.
	                            bImgChannelConnected = false;
	                            }
	                      }
	                  }  
	            });
      
	  }
	 
	/**
	 * Clears the preview display and frame callback before release. If setPreviewDisplay throws,
	 * the method returns early and leaves mCamera and isCameraOpen unchanged.
	 */
	private void stopVideo() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.setPreviewDisplay(null);
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.release();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mCamera = null;
			isCameraOpen = false;
		}

	}

	/**
	 * Press-and-hold recording on the record button. Pressing starts a new file and recording, and
	 * moving outside the button's screen bounds stops it and deletes the file. Releasing inside
	 * stops it and sends clips longer than one whole second. Returning false lets the Button's own
	 * touch handling run as well.
	 */
	class MyClickListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Rect r = new Rect();
			//获取当前View的范围 
			v.getGlobalVisibleRect( r);
			
			// r holds the button's visible area in screen coordinates, matching the raw event
			// coordinates it is tested against.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Toast messageTS = Toast.makeText(ChatActivity.this.getApplicationContext(), R.string.uptocancel, Toast.LENGTH_SHORT);
				messageTS.setGravity(Gravity.CENTER, 0, 0);
				// Set cancel icon
				LinearLayout toastView = (LinearLayout) messageTS.getView();

				ImageView cancelIcon = new ImageView(ChatActivity.this.getApplicationContext());
				cancelIcon.setImageResource(R.drawable.cancel);
				// Inserting the icon at index 0 of the toast's view puts it before the text.
				toastView.addView(cancelIcon, 0);
				messageTS.show();

				flag = "talk";
				setTextBackground();
				initrecord();
				startRecording();
				break;
			case MotionEvent.ACTION_UP:
				flag = "listen";
				setTextBackground();
				// On a release outside the bounds nothing more happens here; the move handler
				// stopped the recording and deleted the file when the finger left the button.
				if ( !r.contains(  (int)(event.getRawX()), (int)(event.getRawY()))){   
				} else{
					try {
						stopRecording();
						// Nanoseconds divided by 1000 and then by 1000000 give whole seconds. A
						// 3.4 s clip (3400000000 ns) becomes 3 and is sent, while a 1.9 s clip
						// becomes 1 and is deleted.
						consumingTime = endTime-startTime;
						timer = consumingTime/1000;
						recordSeconds = (int) (timer/1000000);
						
						if (recordSeconds>1) {
							sendRecord();
						}else{
							File file=new File(mFileName);
							deleteFile(file);
						}  
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if ( !r.contains(  (int)(event.getRawX()), (int)(event.getRawY()))){    
                     // mRecorder is null once stopped, so later move events outside the bounds do
                     // nothing more.
                     if ((mRecorder != null)) {
                    	 stopRecording();
                    	 File file=new File(mFileName);
                    	 deleteFile(file);
                     }
               }
				break;
			}
			return false;
		} 

		/**
		 * Deletes only an existing regular file; directories and missing paths are left alone.
		 */
		private void deleteFile(File file) {
			if (file.exists()) {
				// 判断文件是否存在
				if (file.isFile()) {
					// 判断是否是文件
					file.delete();
					// 删除文件
				}
			}
		}

		/**
		 * Under the same network check as send(). Only the last path segment of mFileName goes to
		 * the service's UploadImage command, together with the friend and the length in seconds.
		 */
		private void sendRecord() {
			if (!CheckNetWork.getInstance(MyProfile.getInstance().myContext).isRecive) {
				Toast.makeText(MyProfile.getInstance().myContext,
						R.string.NetWorkNotReachable, Toast.LENGTH_SHORT)
						.show();
				Toast.makeText(MyProfile.getInstance().myContext,
						R.string.failtosend, Toast.LENGTH_SHORT).show();
			} else {
				String[] arr = mFileName.split("/");
				String vicname = arr[arr.length - 1];
				Intent intent = new Intent();
				intent.putExtra("filename", vicname);
				intent.putExtra("friend", friend);
				intent.putExtra("time", recordSeconds);
				HttpConnService.getInstance().startCommand(Constants.UploadImage,
						intent);

			}
		}

		/**
		 * endTime is set only after stop() succeeds; on failure the recorder is released and
		 * nulled, and a send-failure toast is shown.
		 */
		private void stopRecording() {
			try {
                mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				endTime = System.nanoTime();
			} catch (Exception e) {
				mRecorder.release();
				mRecorder = null;
				Toast.makeText(ChatActivity.this.getApplicationContext(), R.string.failtosend, Toast.LENGTH_LONG)
						.show();
			}
		}

		


		/**
		 * The file is named "<user id>_<current milliseconds>.mp3" inside HttpConnService's
		 * savePath, so each press gets its own file.
		 */
		private void initrecord() {
			Date currDate = new Date(System.currentTimeMillis());
			long millns = currDate.getTime();
			time = String.valueOf(millns);
			id = MyProfile.getInstance().user.getUserId();
			String	voicepath = id  +  "_" +  time+".mp3";
			mFileName = HttpConnService.getInstance().savePath
			+ "/"	+ voicepath;
		}

	}
}
