/*
 * Keeps one long-lived TCP connection to the chat server and runs a reader thread that turns
 * incoming messages into stored chat rows, session rows and unread counts. It also runs HTTP jobs
 * on a one-thread pool: media upload and download, profile fetch and save, and friend-list sync.
 * Background results are posted to handler1, which writes to the DAOs on the handler's thread. The
 * handler then calls notifyUpdate, and notifyUpdate calls doSomething on each registered
 * MyActivity whose NotifyName matches. The connection flags, the socket streams, weidu and the
 * singleton are shared by all these paths, and sendMsg works only after connect has set
 * isConnected.
 */
package com.syvenia.talkall;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.common.util.Save;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnService
  extends Service
{
  /**
   * Static lists that updatefriendlist replaces on every call with the DAO's rows of each friend
   * type; they are read only to build the upload request.
   */
  private static List<Friend> friendslist  =  new ArrayList<Friend>();
  private static List<Friend> strangerlist = new ArrayList<Friend>();
  private static List<Friend> blocklist = new ArrayList<Friend>();

  /**
   * With a single worker, jobs passed to startCommand run one at a time in the order they were
   * submitted, so a download and the playback that follows it never overlap.
   */
  private final int HIGH_POOL_SIZE = 1;
  /**
   * Set by playvoice to savePath plus the voice file name and read by startCommand case 10, which
   * plays whatever name playvoice stored last after its download finishes.
   */
  private static String mFileName = null;
  public HttpURLConnection conn;
  /**
   * Created lazily by getInstance through the public constructor, so the first getInstance call
   * also starts a connection; the constructor never assigns this field itself.
   */
  private static HttpConnService instance = null;
  /**
   * Written by the background part of upLoadAbuse and read in its onPostExecute to pick the toast;
   * it is reset to false at the start of each report.
   */
  static Boolean isUpDateAbuse = false;
  public List<Map<String, Object>> mData;
  byte reMsg;
  public long now;
  public Date date = null;
  private MediaPlayer mPlayer = null;
  /**
   * Socket and both streams are replaced on every connect; the reader loop and sendMsg always use
   * whatever objects are current when they run.
   */
  Socket s = null;
  private InetSocketAddress isa = null;
  DataInputStream dis = null;
  DataOutputStream dos = null;
  /**
   * Becomes true only after the first line has been written and the reader thread started; any
   * read error, end of stream or send failure sets it back to false.
   */
  private Boolean isConnected = false;
  private Boolean reConnect = false;
  /**
   * The reader loop runs only while this field points at its own thread, so starting a new reader
   * in connect makes the older loop stop at its next check.
   */
  Thread thread = null;
  /**
   * Guard against overlapping connect tasks: it is set before the task starts and cleared either
   * in a catch block or in onPostExecute.
   */
  private boolean bConnecting = false;
  String strMsgToSend;
  private File audioFile;
  private String downloadfilename;
  private String filename;
  private Friend friend;
  private Friend friend1;
  private Friend friend2;
  
  /**
   * Holds the most recent friend lookup for an incoming sender, used only to pick the session
   * display name.
   */
  private ArrayList<Friend> searchResults = new ArrayList<Friend>();
  
  /**
   * The singleton is not tied to the object Android creates for the service; callers share
   * whatever object this method built first.
   */
  public static HttpConnService getInstance()
  {
    if (instance == null) {
      instance = new HttpConnService();
    }
    return instance;
  }

  
  /**
   * Body of the reader thread that connect starts; it blocks in ReceiveMsg until that thread is
   * replaced or the loop ends.
   */
  private Runnable doThread = new Runnable()
  {
    public void run()
    {
    	Log.v("running","running");
      ReceiveMsg();
    }
  };
  
  /**
   * Field initializers such as handler1 and weidu run before this body, so they already exist when
   * connect starts the reader thread; activitys is set before connect because the reader may call
   * notifyUpdate.
   */
  public HttpConnService()
  {
    savePath = Save.SavePath(Save.ExistSDCard());
    this.mHighPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(HIGH_POOL_SIZE);
    this.activitys  = new ArrayList<Object>();
    connect();
    
    // Keep-alive task; it is created but never scheduled on the timer
    TimerTask keepAliveTask=new TimerTask() {
		
		@Override
		public void run() {
			Log.v("300000\u00f7\u00a5\u2013\u2013\u201c\u00aa\u00a5\u0152","-------------\u2013\u0192\u00c3\u00af\u221e\u00b8!!!");
			if (!isConnected) {
				connect();

			} else {
				String fromID = MyProfile.getInstance().user.getUserId();
				strMsgToSend = "ivmmsgv1:text:77:" + fromID
						+ ":TTTTTTTTTT:1366343322.723076:|......Kjh|ivmmsgend";
				try {
					dos.writeBytes(strMsgToSend);
					Log.v("10s send to server!!!!!!!!!!!!!! : ", strMsgToSend);
				} catch (Exception e) {
					e.printStackTrace();
					connect();
				}

			}
		}
	};
	
	Timer timer=new Timer(true);
  }
  

  /**
   * Entries are MyActivity objects stored as Object and cast back on every read; each carries a
   * notify map whose "NotifyName" entry picks the callback, plus the screen in its activity field.
   */
  public ArrayList<Object> activitys;  

  /**
   * No duplicate check is made, so adding the same screen twice makes notifyUpdate call it twice.
   */
  public void addActivity(MyActivity object)
  {
	 this.activitys.add(object);
  }
  /**
   * Entries are matched by NotifyName and not by identity, so any entry registered under the same
   * name as the argument is removed.
   */
  public void removeActivity(MyActivity object)
  {	 
	  for(int i =0;i<activitys.size();i++){
		  MyActivity ac = (MyActivity) activitys.get(i);
		  if(ac.notify.get("NotifyName").equals(object.notify.get("NotifyName")))
			  activitys.remove(i);
	  } 
  }
  /**
   * Maps a type code to the screens that must refresh: 3 the "GetMyProfileFinished" Setting, 6 the
   * contact, all, friend, stranger and session lists, 7 and 8 one view each, and 6529 stores weidu
   * and then refreshes chat and sessions. It runs on the caller's thread, which is the reader
   * thread for type 8 and handler1's thread otherwise.
   */
  public void notifyUpdate(int type)
  {
	  switch(type){
	  case 3:
		  for(int i=0;i<activitys.size();i++){
			  MyActivity ac = (MyActivity) activitys.get(i);
			  if(ac.notify.get("NotifyName").equals("GetMyProfileFinished")){
				  ((Setting) ac.activity).doSomething(null);
			  }
		  }	  
		  break;
	  case 6:
		  for(int i=0;i<activitys.size();i++){
			  MyActivity ac = (MyActivity) activitys.get(i);
			  if(ac.notify.get("NotifyName").equals("UpdateContactInformation")){
				  ((ViewContactInformation) ac.activity).doSomething(ac.notify);
			  }else if(ac.notify.get("NotifyName").equals("UpdateAllView")){
				  ((AllActivity) ac.activity).doSomething(new HashMap<String, Object>());
			  }else if(ac.notify.get("NotifyName").equals("UpdateFriendView")){
				  ((FriendsActivity) ac.activity).doSomething(new HashMap<String, Object>());
			  }else if(ac.notify.get("NotifyName").equals("UpdateStangerView")){
				  ((StrangerActivity) ac.activity).doSomething(new HashMap<String, Object>());
			  }else if(ac.notify.get("NotifyName").equals("updateMsgsession")){
				  ((Chat) ac.activity).doSomething(new HashMap<String, Object>());
			  }
		  }
		  break;
	  case 7:
		  for(int i=0;i<activitys.size();i++){
			  MyActivity ac = (MyActivity) activitys.get(i);
					  if(ac.notify.get("NotifyName").equals("UpdateChatView")){
						  ((ChatActivity) ac.activity).doSomething(new HashMap<String, Object>());
					  }
		  }
		  break;  
	  case 8:
		  for(int i=0;i<activitys.size();i++){
			  MyActivity ac = (MyActivity) activitys.get(i);
					  if(ac.notify.get("NotifyName").equals("UpdateStangerView")){
						  ((StrangerActivity) ac.activity).doSomething(new HashMap<String, Object>());
					  }
		  }
		  break; 
	  case 6529:
		  try {
			  // The stored counts are overwritten on every 6529 notification, so the file always
			  // holds weidu as of the last incoming or outgoing message.
			  ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(savePath + "/msg_weidu"));
			  out.writeObject(weidu);
			  out.close();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  for(int i=0;i<activitys.size();i++){
			  MyActivity ac = (MyActivity) activitys.get(i);
					  if(ac.notify.get("NotifyName").equals("UpdateChatView")){
						  ((ChatActivity) ac.activity).doSomething(new HashMap<String, Object>());
					  }
					  if(ac.notify.get("NotifyName").equals("updateMsgsession")){
						  ((Chat) ac.activity).doSomething(null);
					  }
			  }
		  break;
	  default:
		  break;
	  	}
  }
  
  /**
   * Returns at once if an attempt is already running; otherwise it closes the old streams and
   * socket in the background before opening new ones, so at most one socket stays open.
   */
  public void connect()
  {
    if (!this.bConnecting)
    {
      this.bConnecting = true;
      new AsyncTask<Void, Void, Void>()
      {
        protected Void doInBackground(Void... params)
        {
          if (dis != null) {
            try
            {
              dis.close();
              dis = null;
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
          if (dos != null) {
            try
            {
              dos.close();
              dos = null;
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
          if (s != null) {
            try
            {
              s.close();
              s = null;
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
          try
          {
            s = new Socket();
            isa = new InetSocketAddress(
              "s2.chat.example", Constants.TEXT_SERVER_PORT);
            // The 5000 ms connect timeout raises SocketTimeoutException, which is caught below
            // like any other failure and leaves isConnected false.
            s.connect(isa, 5000);
            // Linger on with a zero timeout makes close() drop unsent data and reset the
            // connection at once, so a reconnect does not wait for the old socket to drain.
            s.setSoLinger(true, 0);
            s.setKeepAlive(true);
            if (s.isConnected())
            {
              dos = new DataOutputStream(s.getOutputStream());
              dis = new DataInputStream(s.getInputStream());
              // The opening line carries the current user's ID and must be written before the
              // reader starts; a null profile user makes this throw and the attempt counts as
              // failed.
              String fromID = MyProfile.getInstance().user.getUserId();
              Log.v("fromID", String.valueOf(fromID));
              strMsgToSend = "ivmmsgv1:text:77:" + fromID + ":TTTTTTTTTT:1366343322.723076:|......Kjh|ivmmsgend";
              dos.writeBytes(strMsgToSend);
              Log.v("send to server!!!!!!!!!!!!!! : ", strMsgToSend);
              // The flag is set before the thread starts, so the new reader's first check in
              // ReceiveMsg finds it connected.
              isConnected = true;
              // Replacing the thread field makes any older reader leave its loop, leaving one
              // reader per socket.
              thread = new Thread(null, doThread, "Message");
              thread.start();
              Log.v("\ufb02B\u03a9\u201d\u2265\u2026\u03c0\u00b6","\ufb02B\u03a9\u201d\u2265\u2026\u03c0\u00b6");
            }
            else
            {
              isConnected = false;
            }
          }
          catch (UnknownHostException e)
          {
        	 Log.v("\ufb02B\u03a9\u201d\u00a0\u00df\u00ee\u00b0","\ufb02B\u03a9\u201d\u00a0\u00df\u00ee\u00b0");
            isConnected = false;
            bConnecting = false;
            e.printStackTrace();
          }
          catch (SocketTimeoutException e)
          {Log.v("\ufb02B\u03a9\u201d\u2265\u00a8\u00efr\u00a3\u00a8\u2211\u02db\u00d1\u2019\u2206\u02dc\u0152\u00a5\u00c8_\u00dc\u00a2\u00aa\u00daIP\u00c2e\u2019`","\ufb02B\u03a9\u201d\u2265\u00a8\u00efr\u00a3\u00a8\u2211\u02db\u00d1\u2019\u2206\u02dc\u0152\u00a5\u00c8_\u00dc\u00a2\u00aa\u00daIP\u00c2e\u2019`");
            isConnected = false;
            bConnecting = false;
            e.printStackTrace();
          }
          catch (Exception e)
          {
        	  Log.v("\u2206\u2030\u00c0\u02da\u201c\u00cf\u2265\u00a3","\u2206\u2030\u00c0\u02da\u201c\u00cf\u2265\u00a3");
            isConnected = false;
            bConnecting = false;
            e.printStackTrace();
          }
          return null;
        }
        
        // Runs on the main thread after the background work; on success this is the only place
        // that clears bConnecting, so a new connect call is ignored until then.
        protected void onPostExecute(Void result)
        {
          bConnecting = false;
        }
      }.execute(null, null, null);
    }
  }
  
  /**
   * The two objects created here are reused for every incoming message: each message overwrites
   * their fields before they are saved, and m_chatmsg and m_msgsession point at the same objects.
   */
  private void ReceiveMsg() {
    ChatMessage chatMessage = new ChatMessage();
    MessageSession msession = new MessageSession();
    int nTry;
    // The reader normally starts only after connect set the flag; if it is false here, connect
    // works asynchronously, and the method falls through and ends when the flag is still false at
    // the next check.
    if (!isConnected) {
      connect();
      Log.v("\u25ca\u00d3\u00d5\u201a\u221a\u00ca\u00b5\u0192if false","1111111111111111111");
    }
    
    if(isConnected){
    	Log.v("\u00b5\u2044\u201c\u00aa\u00a5\u0152\u2014\u2260\u00aa\u2211\u00b5\u0192isconnected","222222222222222222222");
    	
    	// Identity check against the shared field; a later connect that starts another reader ends
    	// this loop.
    	while (thread == Thread.currentThread()){
    	 if(!isConnected){
    	      Log.v("\u00b5\u20442\u00a5\u0152\u2014\u2260\u00aa\u2211\u00b5\u0192isconnected false","33333333333333333333");
    		  connect();
    	  }
    			  
      // Waits up to five seconds, in one-second steps, for an asynchronous reconnect to set the
      // flag; if it stays false the loop restarts and calls connect again, which does nothing
      // while an attempt is still running.
      for (nTry = 0; (nTry < 5) && (!isConnected); nTry++) {
        try {
          Thread.sleep(1000L);
          Log.v("\u00f7\u00a5\u2013\u2013\u00a1\u00c0sleep-\u00aa\u00b7\u25ca\u2018\u2202\u00d8\u00c0\u00d8\u201c\u00aa\u221a\u00ce","44444444444444444444444444");
        } catch (Exception e) {
        }
      }
      if (!isConnected) {
        Log.v("ReceiveMsg", "cannot connect, retrying");
        Log.v("\u00f7\u00a5\u2013\u2013\u00a1\u00c0isconnected continue","555555555555555555555555555");
        continue;
      }
      // A successful reconnect started a new reader on the new stream, so this thread stops rather
      // than read from streams it no longer owns.
      if (thread != Thread.currentThread()) {
        break;
      }
      
      Log.v("\u2248\u2013\u2202\u0153conntect\u25ca\u00a5\u00c3\u00a8(dis.read(buffer) != -1)", new StringBuilder(String.valueOf(s.isConnected())).toString());
      // Each read is decoded as UTF-8 and parsed by itself; no bytes are carried over from one
      // read of up to 1024 bytes to the next.
      byte[] buffer = new byte[1024];
      
        try {
          int len = dis.read(buffer);
          if (len != -1) {
            String content = new String(buffer, 0, len, "UTF-8");
            Log.v("ReceiveMsg", content);
            ArrayList<IvmMessage> msgArray = IvmMessage.parseMsgArray(content);
            for (int i = 0; (msgArray != null) && (i < msgArray.size()); i++) {
              IvmMessage aMsg = msgArray.get(i);
              try {
            	  // An unknown sender is fetched from the server and stored as a stranger
            	  FriendDao fdao= new FriendDao(MyProfile.getInstance().myContext);
            	  Log.v("\u00bf\u00a5\u2013\u2248\u0153\u00a2\u00bb\u00c0\u00b5\u0192ID", aMsg.m_strFromID);
            	  // The server lookup runs only when the sender has no friend row yet, so known
            	  // contacts cost no HTTP request.
            	  if(fdao.getFriendByID(aMsg.m_strFromID).size()==0) {
            		  String resultData = "";
            		  // GET whose parameters travel as Userid, Action and Appname headers; the
            		  // 5000 ms timeout covers only connecting.
            		  URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
            		  HttpURLConnection  conn = (HttpURLConnection) url.openConnection();
            		  conn.setRequestMethod("GET");
            		  conn.setConnectTimeout(5000);
            		  conn.setRequestProperty("Connection", "Keep-Alive");
            		  conn.setRequestProperty("Userid", aMsg.m_strFromID);
            		  conn.setRequestProperty("Action", "getuserprofile");
            		  conn.setRequestProperty("Appname","ivmessenger");            		  
            		  if (conn.getResponseCode()==200){
            			  InputStream stream = conn.getInputStream();
            			  InputStreamReader in = new InputStreamReader(stream);
            			  BufferedReader buffere = new BufferedReader(in);
            			  // The response body is rebuilt line by line with a trailing newline per
            			  // line, which JSONObject accepts as whitespace.
            			  for(String line = null ; (line = buffere.readLine()) != null ;) {
            				  resultData = resultData+ line + "\n";
            			  }
            			  // Every key below must exist with the right type; a missing one throws
            			  // JSONException, and the catch then treats the whole batch as a
            			  // connection failure.
            			  JSONObject jo = new JSONObject(resultData);
            		      Friend friend01 = new Friend();
            		      friend01.setFriendUserId(jo.getString("id"));
            		      friend01.setFriendDisplayName(jo.getString("name"));
            		      friend01.setFriendType(Constants.StrangerType);
	            	      friend01.setDescribe(jo.getString("intro"));
	            	      friend01.setSpeak(jo.getString("speak"));
	            	      friend01.setLearn(jo.getString("learn"));
	            	      friend01.setCountry(jo.getString("country"));
	            	      friend01.setGender(jo.getInt("gender"));
	                    
	                      FriendDao dao = new FriendDao(MyProfile.getInstance().myContext);
            		  
            		  // The row is inserted only when the returned ID is not already stored, so an
            		  // existing friend is never duplicated.
            		  if(dao.getFriendByID(jo.getString("id")).size()==0){
            			  dao.insertFriend(friend01);
            			  // notifyUpdate is called directly on the reader thread here, so the
            			  // stranger view's doSomething runs off the main thread.
            			  notifyUpdate(8);
            			  updatefriendlist();
            			  	}
            		  	}
            		  }	  
              } catch (Exception e) {
            	  // Any failure in the lookup, whether network, JSON or DAO, marks the link as
            	  // lost, starts a reconnect and leaves the batch, so this message and the rest of
            	  // the batch are not saved.
            	  e.printStackTrace();
            	  this.isConnected = false;
            	  connect();
            	  
            	  break;    }
              // The sender's send-time string serves as the message ID and, below, as the session
              // ID.
              chatMessage.setMsgID(aMsg.m_strSendTime);
              chatMessage.setFriendUserID(aMsg.m_strFromID);
              Log.v("HttpConnService-492", aMsg.m_strMsgBody);
              chatMessage.setTextContent(aMsg.m_strMsgBody);
              // 0 marks an incoming message; the send_* methods use 1 for outgoing ones.
              chatMessage.setMsgInOrOut(0);
              // text, pic, voice and movie map to 0, 1, 2 and 3, the reverse of sendMsg's table;
              // any other type leaves the previous value on the reused object.
              if (aMsg.m_strType.equals("text")) {
                chatMessage.setType(0);
              } else if (aMsg.m_strType.equals("pic")) {
                chatMessage.setType(1);
              } else if (aMsg.m_strType.equals("voice")) {
                chatMessage.setType(2);
              } else if (aMsg.m_strType.equals("movie")) {
                chatMessage.setType(3);
              }
              Log.v("\u03a9\u201d\u00a0\u2019\u00b5\u03a9\u0153\u02da\u0153\u00a2\u00b5\u0192\u00bf\u2021\u2013\u00d5", aMsg.m_strType);
              this.m_chatmsg = chatMessage;
              
              this.searchResults = (ArrayList<Friend>) MyProfile.getInstance().frienddao.getFriendByID(aMsg.m_strFromID);
              // Falls back to the raw sender ID when no friend row exists, so a session always has
              // a display name.
              String friendName = this.searchResults.isEmpty() ? aMsg.m_strFromID : this.searchResults.get(0).getFriendDisplayName();
              msession.setSessionId(aMsg.m_strSendTime);
              msession.setFriendUserId(aMsg.m_strFromID);
              msession.setFriendDisplayName(friendName);
              msession.setLatestMsgBody(aMsg.m_strMsgBody);
              this.m_msgsession = msession;
              ChatMessageDAO dao = new ChatMessageDAO(MyProfile.getInstance().myContext);
              dao.SaveMessage(this.m_chatmsg);
              
              MessageSessionDB msgdb = new MessageSessionDB(MyProfile.getInstance().myContext);
              String[] friendUserId = {this.m_msgsession.getFriendUserId()};
              // A result of 0 updates the existing session and 1 inserts a new one; any other
              // value writes nothing.
              int hasResult = msgdb.getSessionByid(friendUserId);
              
              if (hasResult == 0) {
                msgdb.update(this.m_msgsession);
              } else if (hasResult == 1) {
                msgdb.insetAMessageSession(this.m_msgsession);
              }
              // what 6529 reaches handler1, which calls notifyUpdate(6529) on the handler's
              // thread, so the unread counts are stored and the chat screens refreshed there.
              Message msgMessage = new Message();
              msgMessage.what = 6529;
              // Unread message count per sender
              if (this.weidu == null)
              {
                this.weidu = new HashMap<String, Integer>();
              }
              // The first message from a sender stores 1 and each later one adds 1, so three
              // messages from the same ID leave 3 under that key.
              if (this.weidu.get(aMsg.m_strFromID) == null)
              {
                this.weidu.put(aMsg.m_strFromID, 1);
              }
              else
              {
                int n = this.weidu.get(aMsg.m_strFromID);
                n++;
                this.weidu.put(aMsg.m_strFromID, n);
              }
              this.handler1.sendMessage(msgMessage);
              // A 100 ms pause between messages of the same batch before the next one is stored
              // and posted.
              Thread.sleep(100L);
            }
          } else {
            Log.v("HttpConnService", "readbuffer=-1\u00a1\u00c0\u2019\u201a\u00a0\u00b1\u222b\u00da\u00bf\u00a5\u2248\u2013\u2202\u0153\u0153\u00acsocket\u00b5\u0192\u25ca\u00a5\u00c3\u00a8:" + this.s.isConnected());
            // A read result of -1 means the server closed the stream; with the flag false the next
            // loop pass calls connect.
            this.isConnected = false;
          }
        } catch (Exception e) {
          e.printStackTrace();
          this.isConnected = false;
        }
        }
    }
    }
  
  
  /**
   * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
   * creates the service and needs that thread to have one; every case below runs there.
   */
  @SuppressLint({"SdCardPath"})
  Handler handler1 = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
      // Posted by the upload job once a small image is stored on the server; the friend and the
      // time part of the name go to send_pic.
      case 2: {
    	  Bundle bundle1 = msg.getData();
    	  friend = (Friend) bundle1.getSerializable("friend");
    	  String time = (String) bundle1.get("time");
    	  send_pic(friend, time);
    	  break; }
      // Profile JSON from startCommand case 3; the local user row and MyProfile are replaced only
      // when the ID matches the current user, and the screens are notified either way.
      case 3: {
    	  Bundle bundle = msg.getData();
          String json = (String)bundle.get("jsonString");
    	  
          Log.v("jsonString", json);
          try
          {
            JSONObject jo = new JSONObject(json);
            if (jo.getString("id").equals(MyProfile.getInstance().user.getUserId()))
            {
              UserDao userDao = new UserDao(MyProfile.getInstance().myContext);
              User user = new User();
              user.setUserId(jo.getString("id"));
              user.setDisplayName(jo.getString("name"));
              user.setGender(jo.getInt("gender"));
              user.setDescribe(jo.getString("intro"));
              user.setLearn(jo.getString("learn"));
              user.setSpeak(jo.getString("speak"));
              user.setCountry(jo.getString("country"));
              userDao.update(user);
              
              MyProfile.getInstance().user = user;
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          
    	  notifyUpdate(msg.what);
    	  break; }
      // Posted after a voice upload; vicpath is the part of the file name after the first
      // underscore.
      case 4: {
    	  Bundle bundle2 = msg.getData();
    	  friend1 = (Friend) bundle2.getSerializable("friend");
    	  String vicpath = (String) bundle2.get("vicpath");
    	  Integer time1 = bundle2.getInt("time");
    	  send_voice(friend1, vicpath, time1);
    	  break; }
      // Posted after a video upload; the full uploaded file name becomes the video path.
      case 5: {
    	  Bundle bundle3 = msg.getData();
    	  friend2 = (Friend) bundle3.getSerializable("friend");
    	  String vdeopath = (String) bundle3.get("vdeopath");
    	  send_vedio(friend2, vdeopath);
    	  break; }
      // Refreshes one contact's stored profile, and the session's display name too when a session
      // for that ID exists (result 0); an empty or bad body is caught and the notification still
      // runs.
      case 6: {
    	  Bundle bundle = msg.getData();
          String json = (String)bundle.get("jsonString");
          try
          {
            JSONObject jo = new JSONObject(json);
            Friend f = new Friend();
            f.setFriendUserId(jo.getString("id"));
            f.setFriendDisplayName(jo.getString("name"));
            f.setGender(jo.getInt("gender"));
            f.setDescribe(jo.getString("intro"));
            f.setLearn(jo.getString("learn"));
            f.setSpeak(jo.getString("speak"));
            f.setCountry(jo.getString("country"));
            FriendDao fdao = new FriendDao(MyProfile.getInstance().myContext);
            fdao.updateChatView(f);
            
            MessageSession m = new MessageSession();
            m.setFriendUserId(jo.getString("id"));
            m.setFriendDisplayName(jo.getString("name"));
            
            MessageSessionDB mdb = new MessageSessionDB(MyProfile.getInstance().myContext);
    		String[] friendid = {jo.getString("id")};
    		int result = mdb.getSessionByid(friendid);
    		if(result==0){
    			mdb.updateChatDisplayname(m);
    		}
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }

    	  notifyUpdate(msg.what);
    	  break; }
      // Inserts an unknown user as a stranger with only ID and name, and notifies type 6 only when
      // a row was really added.
      case 7: {
    	  Bundle stranger_bundle = msg.getData();
          String stranger_json = (String)stranger_bundle.get("jsonString");
          try
          {
        	  JSONObject jo = new JSONObject(stranger_json);
        	  Friend friend01 = new Friend();
    	      friend01.setFriendUserId(jo.getString("id"));
    	      friend01.setFriendDisplayName(jo.getString("name"));
    	      friend01.setFriendType(Constants.StrangerType);
    	      
    	      FriendDao dao = new FriendDao(MyProfile.getInstance().myContext);
    		  
    		  if(dao.getFriendByID(jo.getString("id")).size()==0){
    			  dao.insertFriend(friend01);
    			  notifyUpdate(6);
    			  }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
    	  break; }
      // Opens the external video viewer; FLAG_ACTIVITY_NEW_TASK is required because the context
      // starting the activity is not itself an activity.
      case 11: {
    	  Bundle bundle11 = msg.getData();
    	  String vedioname=(String)bundle11.get("vedioname");
	      Intent it = new Intent("android.intent.action.VIEW");
	      Uri uri = Uri.parse("/mnt/sdcard/" + vedioname);
	      it.setDataAndType(uri, "video/mp4");
	      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      MyProfile.getInstance().myContext.startActivity(it);
    	  break; }
      // Friend-list JSON array from startCommand case 11; each entry's "type" string is parsed as
      // the friend type and inserted without a duplicate check, and any bad entry ends the loop
      // silently without notifying.
      case 12: {
    	  Bundle all_bundle = msg.getData();
          String all_json = (String)all_bundle.get("jsonString");
          try
          {
            JSONArray array = new JSONArray(all_json);
            Log.v("JsonArray",array+"");
            int size = array.length();
            Log.v("String.size",String.valueOf(size));
            
            for(int i = 0; i<size ;i++){
            	
            	JSONObject json1 = array.getJSONObject(i);
            	String idString = json1.getString("id");
            	String disPlayName = json1.getString("name");
            	String describe = json1.getString("intro");
                String speak = json1.getString("speak");
                String learn = json1.getString("learn");
                Integer gender = json1.getInt("gender");
                String country = json1.getString("country");
            	String type = json1.getString("type");
            	
            	Friend afriend = new Friend();
                
            	afriend.setFriendDisplayName(disPlayName);
            	afriend.setFriendUserId(idString);
                afriend.setDescribe(describe);
                afriend.setGender(gender);
                afriend.setSpeak(speak);
                afriend.setLearn(learn);
                afriend.setCountry(country);
            	afriend.setFriendType(Integer.parseInt(type));
            	
            	FriendDao mFriendDao= new FriendDao(getBaseContext()); 
            	mFriendDao.insertFriend(afriend);
            	}
            
            notifyUpdate(6);
          }
          catch (Exception e)
          {
          }
    	  break; }
      // Exceptions from the screens' callbacks are swallowed here, so a failing screen cannot stop
      // handler1.
      case 6529:
    	  try {
    		  notifyUpdate(msg.what);
    	  }catch(Exception e){}
    	  break;
      default:
    	  break;
      }
    }};
  
  
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  /**
   * Runs the job for the given type on mHighPool; jobs that produce data post it back to handler1
   * (case 6 as 6, case 11 as 12, case 3 as 3, case 2 as 2, 4 or 5). A null type throws on unboxing
   * inside the worker.
   */
  public void startCommand(final Integer type, final Intent intent) 
  {
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        switch (type)
        {
        case 1: {
            String filename = intent.getStringExtra("filename");
            Log.v("filename_download", filename);
            // An empty name skips the job, while a missing extra throws on length() outside the
            // try.
            if (filename.length() > 0) {
              try {
	              URL url = new URL("http://www.media.example/youcast/mediamessages/" + filename);
	              HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	              conn.setConnectTimeout(5000);
	              conn.setRequestMethod("GET");
	              if (conn.getResponseCode() == 200){
		              InputStream is = conn.getInputStream();
		              File file = new File(HttpConnService.getInstance().savePath + "/" + filename);
		              // The canonical check rejects names such as "../x" that would resolve
		              // outside savePath before any file is created.
		              if (!isInsideFolder(HttpConnService.getInstance().savePath, file)) {
		            	  throw new IOException("Invalid file name: " + filename);
		              }
		              file.createNewFile();
		              FileOutputStream fos = new FileOutputStream(file);
		              byte[] buf = new byte[1024];
		              for (int readFileLenth = 0;
		            		  (readFileLenth = is.read(buf)) != -1;)
		            	  fos.write(buf, 0, readFileLenth);
		              fos.close();
		              Log.v("download_filename_success",filename);}
	              else 
	            	  Log.v("download_filename_fail" , filename); 
              } catch (Exception e) {
              }
            }
            return;
        }
        // POSTs the raw bytes of savePath/filename with the name in a header; after a 200 the file
        // name alone decides which message handler1 receives next.
        case 2:
          try {
            String filename = intent.getStringExtra("filename");
            Log.v("filename", filename);
            if (filename.length() > 0) {
              URL url = new URL("http://www.media.example/youcast/mediamsg");
              HttpURLConnection con = (HttpURLConnection)url.openConnection();
              con.setDoInput(true);
              con.setDoOutput(true);
              con.setUseCaches(false);
              con.setRequestMethod("POST");
              con.setRequestProperty("filename", filename);
              con.setRequestProperty("appname", "ivm");
              DataOutputStream ds = new DataOutputStream(con.getOutputStream());
              FileInputStream fStream = new FileInputStream(HttpConnService.getInstance().savePath + "/" + filename);
              int bufferSize = 1024;
              byte[] buffer = new byte[bufferSize];
              for (int length = 0;
                  (length = fStream.read(buffer)) != -1;) {
                ds.write(buffer, 0, length);
              }
              fStream.close();
              ds.flush();
              if (con.getResponseCode() == 200)
              {
                Log.v("filename_success", filename);
                friend = (Friend) intent.getSerializableExtra("friend");
                // For "mediamsg_42_1700_small.png" the split gives
                // ["mediamsg","42","1700","small.png"], so the time is "1700", and send_pic later
                // rebuilds the same small and large names from it.
                if ((filename.startsWith("mediamsg_")) && (filename.endsWith("_small.png")))
                {
                  Message msgMessage = new Message();
                  msgMessage.what = 2;
                  String[] nameParts = filename.split("_");
                  String time = nameParts[2];
                  Bundle bundle = new Bundle();
                  Log.v("\u00d5\u00ba\u2206\u00a8\u00b5\u0192\u00a0\u00b1\u222b\u00da\u00f8\u00a5\u00f8\u00a5friend\u2202\u2018\u0153\u00db", String.valueOf(HttpConnService.this.friend));
                  bundle.putSerializable("friend", friend);
                  bundle.putString("time", time);
                  msgMessage.setData(bundle);
                  handler1.sendMessage(msgMessage);
                  Thread.sleep(100L);
                }
                else if (filename.endsWith(".mp3"))
                {
                  Integer time = intent.getIntExtra("time", 0);
                  Message msgMessage = new Message();
                  msgMessage.what = 4;
                  // For "voice_abc.mp3" the second part is "abc.mp3", which send_voice prefixes
                  // with the user ID to give "<id>_abc.mp3".
                  String[] nameParts = filename.split("_");
                  String vicpath = nameParts[1];
                  Bundle bundle = new Bundle();
                  Log.v("\u2026\u02d8\u201c\u00d9\u2026\u0153\u00a5\u00b4\u00b5\u0192\u00a0\u00b1\u222b\u00da\u00f8\u00a5\u00f8\u00a5friend\u2202\u2018\u0153\u00db", String.valueOf(HttpConnService.this.friend));
                  bundle.putSerializable("friend", friend);
                  bundle.putString("vicpath", vicpath);
                  bundle.putInt("time", time);
                  msgMessage.setData(bundle);
                  handler1.sendMessage(msgMessage);
                  Thread.sleep(100L);
                }
                else if (filename.endsWith(".mp4"))
                {
                  Message msgMessage = new Message();
                  msgMessage.what = 5;
                  Bundle bundle = new Bundle();
                  bundle.putSerializable("friend", friend);
                  bundle.putString("vdeopath", filename);
                  msgMessage.setData(bundle);
                  handler1.sendMessage(msgMessage);
                  Thread.sleep(100L);
                }
              }
              else
              {
                Log.v("filename_failed", filename);
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          return;
        case 3:
          // Case 3 leaves the switch rather than returning, so only it reaches the profile fetch
          // after the switch.
          break;
        case 4:
            try {
	            String resultData="";
	            URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
	            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setConnectTimeout(5000);
	            conn.setRequestProperty("Action","saveuserprofile");
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            conn.setUseCaches(false);
	            JSONObject requestJson = new JSONObject();
	            requestJson.put("name", String.valueOf(intent.getStringExtra("Displayname")));
	            requestJson.put("id", String.valueOf(intent.getStringExtra("id")));
	            // Gender is sent as a string, and age always as "0".
	            requestJson.put("gender", String.valueOf(intent.getIntExtra("gender", 0)));
	            requestJson.put("age", "0");
	            requestJson.put("intro", String.valueOf(intent.getStringExtra("describe")));
	            requestJson.put("country", String.valueOf(intent.getStringExtra("country")));
	            requestJson.put("learn", String.valueOf(intent.getStringExtra("learn")));
	            requestJson.put("speak", String.valueOf(intent.getStringExtra("speak")));
	            String requestString = requestJson.toString();
	                Log.v("requestString:", requestString);
	                byte[] requestStringBytes = requestString.getBytes("UTF-8");   
			            conn.setRequestProperty("Content-length", "" + requestStringBytes.length);   
			            conn.setRequestProperty("Content-Type", "application/octet-stream");   
			            conn.setRequestProperty("Connection", "Keep-Alive");  
			            conn.setRequestProperty("Charset", "UTF-8");
			            OutputStream outputStream = conn.getOutputStream();  
			            outputStream.write(requestStringBytes);  
			            outputStream.close(); 
			        if (conn.getResponseCode() == 200){
			            InputStream stream = conn.getInputStream();
			            InputStreamReader in = new InputStreamReader(stream);
			            BufferedReader buffere = new BufferedReader(in);
			        	for(String line = null ; (line = buffere.readLine()) != null ;) {
			                resultData =resultData+ line+"\n";
			            }
			        	Log.v("updgenderjson", resultData);
		            Thread.sleep(100L);
			        }
			        else{
			        	Log.v("update gender","update faile");
			        }
		          }
		          catch (Exception e){
		        	  e.printStackTrace();
		          }
		          return;
        case 6:
        	try {
	            String resultData="";
	            URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
	            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	            conn.setRequestMethod("GET");
	            conn.setConnectTimeout(5000);
	            conn.setRequestProperty("Userid", intent.getStringExtra("id"));
	            conn.setRequestProperty("Action","getuserprofile");
	            conn.setRequestProperty("Appname","ivmessenger");
	            // Unlike case 3, the result is posted even when the status is not 200, with an
	            // empty body; handler1's JSON parse then fails in its catch and only the
	            // notification runs.
	            if (conn.getResponseCode() == 200){
	            	InputStream stream = conn.getInputStream();
	            	InputStreamReader in = new InputStreamReader(stream);
	            	BufferedReader buffere = new BufferedReader(in);
	            	for(String line = null ; (line = buffere.readLine()) != null ;){
	            		resultData = resultData + line+"\n"; 
	            	}
	            }
	            Message msgMessage = new Message();
	            msgMessage.what = type;
	            Bundle bundle = new Bundle();
	            bundle.putString("jsonString", resultData);
	            msgMessage.setData(bundle);
	            handler1.sendMessage(msgMessage);
	          }
	          catch (Exception e)
	          {
	            e.printStackTrace();
	          }
	          return;
        case 7:
	          try {
	            String resultData="";
	            URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
	            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setConnectTimeout(5000);
	            conn.setRequestProperty("Action","saveuserprofile");
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            conn.setUseCaches(false);
	            JSONObject requestJson = new JSONObject();
	            requestJson.put("name", String.valueOf(intent.getStringExtra("NewDisplayname")));
	            requestJson.put("id", String.valueOf(intent.getStringExtra("id")));
	            requestJson.put("gender", String.valueOf(intent.getIntExtra("gender", 0)));
	            requestJson.put("age", "0");
	            // Only name, id, gender, age and describe are sent by this job.
	            requestJson.put("describe", String.valueOf(intent.getStringExtra("describe")));
	            String requestString = requestJson.toString();
	            Log.v("getjson",requestString);
	            byte[] requestStringBytes = requestString.getBytes("UTF-8");   
	            conn.setRequestProperty("Content-length", "" + requestStringBytes.length);   
	            conn.setRequestProperty("Content-Type", "application/octet-stream");   
	            conn.setRequestProperty("Connection", "Keep-Alive");  
	            conn.setRequestProperty("Charset", "UTF-8");
	            OutputStream outputStream = conn.getOutputStream();  
	            outputStream.write(requestStringBytes);  
	            outputStream.close(); 
		        if (conn.getResponseCode() == 200){
	            InputStream stream = conn.getInputStream();
	            InputStreamReader in = new InputStreamReader(stream);
	            BufferedReader buffere = new BufferedReader(in);
	        	for(String line = null ; (line = buffere.readLine()) != null ;) {
	                resultData =resultData+ line+"\n";
	            }
	        	Log.v("upddescribe", resultData);
	        	Thread.sleep(100L);
		        }else{
		        	Log.v("updateDisplayname", "update faile");
		        }
	          }
	          catch (Exception e){
	        	  e.printStackTrace();
	          }
	          return;
        // Downloads a voice file and then plays mFileName; only the path through playvoice sets
        // mFileName to the name just downloaded.
        case 10: {
	       	String filename = intent.getStringExtra("filename");
		      	if (filename.length()>0){
		      	  try{
		      		URL url = new URL("http://www.media.example/youcast/mediamessages/" + filename); 
		      		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		      		conn.setConnectTimeout(5000);
		      		conn.setRequestMethod("GET");
		      		Log.i("\u2026\u02d8\u201c\u00d9\u00aa\u00da\u2019\ufb02\u00a0\u201d\u2206\u00b5\u0153\u00ac\u2018\u00ff\u00bf\u00d4\u221a\u00ca\u03a9\u201d\u00a0\u2019\u00b5\u03a9\u221a\u00aa",filename);
		      		if (conn.getResponseCode() == 200){
				        InputStream is = conn.getInputStream();
				        Log.i("\u0152\u201c\u00f8\u00a5\u00f7\u00a5\u2013\u2013\u00b5\u03a9\u2019\u201a\u00bf\u00d4\u221a\u00aa\u201d\u2013\u221e\u00b0--\u00a1\u00a8\u03a9\u201d\u2265\u2026\u03c0\u00b6", "\u201c\u2014\u00e6\u2260\u00a1\u00a8\u03a9\u201d\u2265\u2026\u03c0\u00b6\u25ca\u00ba\u00b1\u220f\u00f8\u2122\u00a0\u00ba\u0153\u00ac\u2018\u00ff\u00a1\u00c0");
				            File tmpFile = new File(HttpConnService.getInstance().savePath, filename);
				            if (!isInsideFolder(HttpConnService.getInstance().savePath, tmpFile)) {
				            	throw new IOException("Invalid file name: " + filename);
				            }
				            FileOutputStream fos = new FileOutputStream(tmpFile);
				            byte[] buffer = new byte[1024];
				            int len;
		           while ((len = is.read(buffer)) != -1)
		           fos.write(buffer, 0, len);
		           fos.close();
		           Log.v("download_\u2202\u2021\u221a\u03a9\u00c3\u00c2_success",filename);
	          
		           	// MediaPlayer prepares and starts on the worker thread, and the completion
		           	// listener releases it after playback.
		           	mPlayer = new MediaPlayer();
			           	try {
			           		mPlayer.setDataSource(mFileName);
			           		mPlayer.prepare();
			           		mPlayer.start();
			           		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			           			public void onCompletion(MediaPlayer mp){
			           				mPlayer.release();
			           				Log.v("\u00b5\u2044\u201c\u00aa\u00a5\u0152\u00a0\u00ab\u00f7\u00b1\u03a9\u201d\u0153\u00ac\u2018\u00ff\u00b5\u0192\u2026\u02d8\u201c\u00d9\u2264\u2022\u2211\u2248\u00d5\u00cd\u2265\u2026","\u00a0\u00ab\u00b5\u0192\u2026\u02d8\u201c\u00d9\u2264\u2022\u2211\u2248\u00d5\u00cd\u00a1\u00c0");
			           			}	           			 
			           		});
			          		} catch (IOException e) {
			          			Log.e("\u2264\u2022\u2211\u2248\u2265\u02c6\u00a5\u00cc\u00bf\u2264--\u0153\u00ac\u2018\u00ff\u00b5\u0192\u00a0\u00b1\u222b\u00da\u2248\u22022222", "prepare() failed");
			           		} 
		       		}
		      		else
		      		Log.v("download_\u2202\u2021\u221a\u03a9\u00c3\u00c2_fail",filename);
		      	  }catch(Exception e){}
			}
			return;
        }
        case 11:
	          try{
	        	String resultFriendList = "";
	        	  URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
	        	  HttpURLConnection  conn = (HttpURLConnection) url.openConnection();
	        	  conn.setRequestMethod("GET");
	        	  conn.setConnectTimeout(5000);
	        	  conn.setRequestProperty("Userid", intent.getStringExtra("id"));
	        	  conn.setRequestProperty("Action", "getfriendlist");
	        	  // The friend list is posted as handler1 message 12 only on a 200 response; any
	        	  // other status ends the job without a callback.
	        	  if (conn.getResponseCode()==200){
        			  InputStream stream = conn.getInputStream();
        			  InputStreamReader in = new InputStreamReader(stream);
        			  BufferedReader buffere = new BufferedReader(in);
        			  for(String line = null ; (line = buffere.readLine()) != null ;) {
        				  resultFriendList = resultFriendList+ line + "\n";
        			  }
        			  Log.v("\u2211\u00b5\u00aa\u00ff\u00b5\u0192friendList", resultFriendList);
        			  Message msgMessage = new Message();
  			          msgMessage.what = 12;
  			          Bundle bundle = new Bundle();
  			          bundle.putString("jsonString", resultFriendList);
  			          msgMessage.setData(bundle);
  			          handler1.sendMessage(msgMessage);
  			          Thread.sleep(100L);
        		  }
	          }catch(Exception e){e.printStackTrace();}
	      return;
        case 10086:
	          try {
	            URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
	            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setConnectTimeout(5000);
	            conn.setRequestProperty("Action","saveuserfriends");
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            conn.setUseCaches(false);
	            // The prepared "alllist" JSON string is sent unchanged; a missing extra throws on
	            // getBytes and is caught below.
	            String requestString = intent.getStringExtra("alllist");
	            byte[] requestStringBytes = requestString.getBytes("UTF-8");   
		            conn.setRequestProperty("Content-length", "" + requestStringBytes.length);   
		            conn.setRequestProperty("Content-Type", "application/octet-stream");   
		            conn.setRequestProperty("Connection", "Keep-Alive");  
		            conn.setRequestProperty("Charset", "UTF-8");
		            OutputStream outputStream = conn.getOutputStream();  
		            outputStream.write(requestStringBytes);  
		            outputStream.close(); 
		        if ((conn.getResponseCode() == 200)){
			            Log.v("updateuserfriends", "shangchuanchenggong!!!!!!!!!");
			            Thread.sleep(100L);
		        }else
		        	Log.v("update userfriends","update faile");
	        }
	        catch (Exception e){
	        	  e.printStackTrace();
	          }
	          return;
        default:
          return;
        }
        
        // Case 3 goes on to fetch the user profile and hand it to the handler
        try {
            String resultData="";
            URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Userid", intent.getStringExtra("id"));
            conn.setRequestProperty("Action","getuserprofile");
            conn.setRequestProperty("Appname","ivmessenger");
            if (conn.getResponseCode() == 200){
            	InputStream stream = conn.getInputStream();
            	InputStreamReader in = new InputStreamReader(stream);
            	BufferedReader buffere = new BufferedReader(in);
            	for(String line = null ; (line = buffere.readLine()) != null ;){
            		resultData = resultData + line+"\n"; 
            	}
            	Log.v("id",resultData);
	            Message msgMessage = new Message();
	            msgMessage.what = type;
	            Bundle bundle = new Bundle();
	            bundle.putString("jsonString", resultData);
	            msgMessage.setData(bundle);
	            handler1.sendMessage(msgMessage);
	            Thread.sleep(100L);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
      } 

    };


    this.mHighPool.execute(runnable);
  }
  
  /**
   * Directory from Save.SavePath, set in the constructor; every download target is checked against
   * it.
   */
  public File savePath;
  private ThreadPoolExecutor mHighPool;
  
  public String imageName;
  
  /**
   * Downloads a media file on the calling thread, writes it to savePath and decodes the same bytes
   * into a Bitmap; it returns null for an empty name, a non-200 status, any exception or bytes
   * that do not decode.
   */
  public Bitmap getImage(Intent intent)
  {
    String filename = intent.getStringExtra("filename");
    Bitmap bit = null;
    int length = filename.length();
    try
    {
      if (length > 0)
      {
        URL url = new URL("http://www.media.example/youcast/mediamessages/" + 
          filename);
        HttpURLConnection conn = 
          (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == 200)
        {
          InputStream is = conn.getInputStream();
          File file = new File(getInstance().savePath + "/" + 
            filename);
          if (!isInsideFolder(getInstance().savePath, file)) {
            throw new IOException("Invalid file name: " + filename);
          }
          file.createNewFile();
          FileOutputStream fos = new FileOutputStream(file);
          if (is != null)
          {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Every chunk goes both to the file and to an in-memory buffer, so decoding needs no
            // second read from disk.
            byte[] buf = new byte[10240];
            for (int readfilelength = 0;
              (readfilelength = is.read(buf)) != -1;)
            {
              bos.write(buf, 0, readfilelength);
              
              fos.write(buf, 0, readfilelength);
            }
            fos.close();
            bos.close();
            is.close();
            byte[] data = bos.toByteArray();
            bit = 
              BitmapFactory.decodeByteArray(data, 0, data.length);
          }
        }
      }
    }
    catch (Exception e) {}
    return bit;
  }
  
  /**
   * Same download and path check as getImage without decoding; it runs on the calling thread and
   * swallows every error, so callers cannot tell success from failure.
   */
  public void downloadfile(String filename){
	  int length = filename.length();
	    try{
	    	if (length>0){
	    		URL url = new URL("http://www.media.example/youcast/mediamessages/" +filename);
	    		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    		conn.setConnectTimeout(5000);
	    		conn.setRequestMethod("GET");
	    		Log.i("\u2026\u02d8\u201c\u00d9\u00aa\u00da\u2019\ufb02\u00a0\u201d\u2206\u00b5\u0153\u00ac\u2018\u00ff\u00bf\u00d4\u221a\u00ca\u03a9\u201d\u00a0\u2019\u00b5\u03a9\u221a\u00aa",filename);
	    		if (conn.getResponseCode() == 200){
			        InputStream is = conn.getInputStream();
			        Log.i("\u0152\u201c\u00f8\u00a5\u00f7\u00a5\u2013\u2013\u00b5\u03a9\u2019\u201a\u00bf\u00d4\u221a\u00aa\u201d\u2013\u221e\u00b0--\u00a1\u00a8\u03a9\u201d\u2265\u2026\u03c0\u00b6", "\u201c\u2014\u00e6\u2260\u00a1\u00a8\u03a9\u201d\u2265\u2026\u03c0\u00b6\u25ca\u00ba\u00b1\u220f\u00f8\u2122\u00a0\u00ba\u0153\u00ac\u2018\u00ff\u00a1\u00c0");
			        
			            File tmpFile = new File(HttpConnService.getInstance().savePath, filename);
			            if (!isInsideFolder(HttpConnService.getInstance().savePath, tmpFile)) {
			            	throw new IOException("Invalid file name: " + filename);
			            }
			            tmpFile.createNewFile();
			            FileOutputStream fos = new FileOutputStream(tmpFile);
			            byte[] buffer = new byte[102400];
			            int len;
			            while ((len = is.read(buffer)) != -1) {
			                fos.write(buffer, 0, len);
			            }
			            fos.close();
			            Log.v("download_\u2202\u2021\u221a\u03a9\u00c3\u00c2_success",filename);
			    }else Log.v("download_\u2202\u2021\u221a\u03a9\u00c3\u00c2_fail",filename);
	    	}
	    			}catch(Exception e){}		
  }
  /**
   * Last values built by the send_* methods; they are overwritten on each send.
   */
  private String contString_pic;
  private String contString_voic;
  private String contString_vedio;
  private Friend mfriend;
  private String smallImage;
  private String largeImage;
  private String vicname;
  
  public enum MsgType {TextMsg, PicMsg, VoiceMsg, MovieMsg;}
  
  public enum MsgInOrOut { InMsg,OutMsg;}
  public MessageSession m_msgsession = null;
  public ChatMessage m_chatmsg = null;
  Boolean closeSockt = false;
  
  /**
   * Keyed by sender ID; notifyUpdate(6529) writes the whole map to msg_weidu in savePath.
   */
  public HashMap<String, Integer> weidu = new HashMap<String, Integer>();
  public MessageSession msgentity;
  
  /**
   * Needs a live socket and a non-null dos; the Toast calls need a Looper thread, which holds when
   * it is reached through handler1 from the send_* methods.
   */
  public void sendMsg(ChatMessage message, Friend friend)
  {
    try {
      if (!CheckNetWork.getInstance(MyProfile.getInstance().myContext).isRecive)
      {
    	 Toast.makeText(MyProfile.getInstance().myContext, R.string.NetWorkNotReachable, Toast.LENGTH_LONG).show();
        return;
      }
      if (!this.isConnected) {
        Log.v("disconnected", "cannot send msg");
        Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_LONG).show();
        return;
      }
    } catch (Exception e) {}
    IvmMessage formattedMsg = new IvmMessage();
    formattedMsg.m_strFromID = MyProfile.getInstance().user.getUserId();
    formattedMsg.m_strMsgBody = message.getTextContent();
    // Type codes 0 to 3 become "text", "pic", "voice" and "movie"; any other code leaves the field
    // at the IvmMessage default.
    switch (message.getType()) {
    case 0: 
      formattedMsg.m_strType = "text";
      break;
    case 1: 
      formattedMsg.m_strType = "pic";
      break;
    case 2: 
      formattedMsg.m_strType = "voice";
      break;
    case 3: 
      formattedMsg.m_strType = "movie";
    }
    formattedMsg.m_strToID = message.getFriendUserID();
    formattedMsg.m_bStatus = false;
    // The message ID, a millisecond timestamp string from the send_* methods, is sent as the send
    // time, matching how the reader uses the send time as the ID.
    formattedMsg.m_strSendTime = message.getMsgID();
    
    String strMsgToSend = formattedMsg.getString();
    try {
      Log.v("send text msg : ", strMsgToSend);
      this.dos.write(strMsgToSend.getBytes("UTF-8"));
    } catch (Exception e) {
      // A failed write starts a reconnect but does not return, so the message is still stored
      // locally below.
      e.printStackTrace();
      this.isConnected = false;
      connect();
    }try {
      // Stores the message and updates the session, then notifies 6529 so the stored unread counts
      // and chat screens refresh.
      ChatMessageDAO dao = new ChatMessageDAO(this);
      dao.SaveMessage(message);
      String content = message.getTextContent();
      saveMsgSession(message.getType(), message.getMsgID(), friend, content);
      notifyUpdate(6529);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The text content is the full URL of the small image; the small and large names follow the
   * upload naming, so a receiver can fetch either file.
   */
  private void send_pic(Friend friend,String time){
	  String id = MyProfile.getInstance().user.getUserId();
	  
	  contString_pic = "http://www.media.example/youcast/mediamessages/mediamsg_" + id + "_" + time + "_small.png";
	  smallImage="mediamsg_" + id + "_" + time + "_small.png";
	  largeImage="mediamsg_" + id + "_" + time + "_large.png";
	  this.mfriend = friend;
	  Log.v("\u2013\u00b0\u00d5\u00ba\u2206\u00a8\u00a1\u00a5\u03a9\u201d",contString_pic);
	  if (contString_pic.length() > 0)
      {
        Date currDate = new Date(System.currentTimeMillis());
        ChatMessage entity = new ChatMessage();
        entity.setMsgInOrOut(1);
        entity.setTextContent(contString_pic);
        entity.setType(1);
        entity.setLargeImageFileName(largeImage);
        entity.setSmallImageFileName(smallImage);
        entity.setFriendUserID(this.mfriend.getFriendUserId());
        entity.setMsgID(String.valueOf(currDate.getTime()));
        getInstance().sendMsg(entity, this.mfriend);
      }
  }
  
  private void send_voice(Friend friend,String vicpath,Integer time){
	  String id = MyProfile.getInstance().user.getUserId();
	  
	  vicname=id+"_"+vicpath;
	  // For user 42, vicpath "abc.mp3" and time 5 the content is the media URL of "42_abc.mp3"
	  // followed by "|5''".
	  contString_voic  = "http://www.media.example/youcast/mediamessages/" + vicname + "|" + time.toString() + "''";
	  this.mfriend=friend;
	  if (contString_voic.length() > 0)
      {
		  ChatMessage entity = new ChatMessage();
        Date currDate = new Date(System.currentTimeMillis());
        entity.setMsgInOrOut(1);
        entity.setTextContent(contString_voic);
        entity.setType(2);
        entity.setVoiceFileName(vicname);
        entity.setFriendUserID(this.mfriend.getFriendUserId());
        entity.setMsgID(String.valueOf(currDate.getTime()));
        getInstance().sendMsg(entity, this.mfriend);
      }
  }
  
  /**
   * The content is the media URL of the uploaded name; no local file name is stored on the entity
   * for video.
   */
  private void send_vedio(Friend friend,String vdeopath){
	  this.mfriend=friend;
	  contString_vedio = "http://www.media.example/youcast/mediamessages/" + vdeopath;
	  if (contString_vedio.length() > 0){
		  ChatMessage entity = new ChatMessage();
	      Date currDate = new Date(System.currentTimeMillis());
	      entity.setMsgInOrOut(1);
	      entity.setTextContent(contString_vedio);
	      entity.setType(3);
	      entity.setFriendUserID(this.mfriend.getFriendUserId());
	      entity.setMsgID(String.valueOf(currDate.getTime()));
	      getInstance().sendMsg(entity, this.mfriend);
	  }
  }
  
  /**
   * Non-text messages get a fixed placeholder as the latest message body; an unknown type leaves
   * it null, and every error is swallowed.
   */
  private void saveMsgSession(int msgType,String date,Friend friend,String content) {
    String contString = null;
    try {
      switch (msgType) {
      case 0:
        contString = content;
        break;
      case 1:
        contString = "[Image]";
        break;
      case 2:
        contString = "[Voice]";
        break;
      case 3:
        contString = "[Moive]";
      }
      msgentity = new MessageSession();
      msgentity.setSessionId(date);
      msgentity.setFriendUserId(friend.getFriendUserId());
      msgentity.setFriendDisplayName(friend.getFriendDisplayName());
      String friendUserId = friend.getFriendUserId();
      msgentity.setLatestMsgBody(contString);
      MessageSessionDB msgdb = new MessageSessionDB(this);
      String[] friendUserIdAry = { friendUserId };
      int hasResult = msgdb.getSessionByid(friendUserIdAry);
      // Same rule as the reader: 0 updates the friend's existing session and 1 inserts one.
      if (hasResult == 0) {
        msgdb.update(msgentity);
      } else if (hasResult == 1) {
        msgdb.insetAMessageSession(msgentity);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Plays savePath/voiceName when it exists; otherwise case 10 of startCommand downloads it and
   * then plays mFileName, which was set here first.
   */
  public void playvoice(String voiceName)
  {
    mFileName = HttpConnService.getInstance().savePath.toString();
    mFileName = mFileName + "/" + voiceName;
    if (checkFileExists(mFileName)){
    	Log.v("\u2026\u02d8\u201c\u00d9\u2264\u2022\u2211\u2248\u03a9\u00c1\u221a\u00caRecivevoice\u2026\u02d8\u201c\u00d9\u201c\u2014\u00e6\u2260\u00a5\u00ca\u2018\u2044","---------");
    	this.mPlayer = new MediaPlayer();
    	try
    	{
    		this.mPlayer.setDataSource(mFileName);
    		this.mPlayer.prepare();
    		this.mPlayer.start();
    		this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    		{
    			public void onCompletion(MediaPlayer mp) {
    				Log.v("\u2026\u02d8\u201c\u00d9\u2264\u2022\u2211\u2248\u00d5\u00cd\u2265\u2026", "\u00a0\u00ab\u00b5\u0192\u2026\u02d8\u201c\u00d9\u2264\u2022\u2211\u2248\u00d5\u00cd\u00a1\u00c0");
        			mPlayer.release();
    			}
    		});
    	}
    	catch (IOException e1)
    	{
    		Log.e("\u2264\u2022\u2211\u2248\u2265\u02c6\u00a5\u00cc\u00bf\u22641111", "prepare() failed");
    	}
    }
    else{
      Intent voicIntent = new Intent();
      voicIntent.putExtra("filename", voiceName);
      getInstance().startCommand(10, voicIntent);
    }
  }
 
  public boolean checkFileExists(String filepath)
  {
    File file = new File(filepath);
    return file.exists();
  }

  /**
   * The separator is added so that base "/a/b" does not accept "/a/bc/x", since "/a/bc/x" starts
   * with "/a/b" but not with "/a/b/".
   */
  private static boolean isInsideFolder(File base, File file) throws IOException
  {
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }
  
  /**
   * Width and height are scaled separately, so the aspect ratio can change: 200×100 to 100×100
   * gives scales 0.5 and 1.0.
   */
  public Bitmap zoomBitmap( Bitmap bitmap, int width, int height ){
	  int w = bitmap.getWidth();
	  int h = bitmap.getHeight();
	  Matrix matrix = new Matrix();
	  float scaleWidth = ((float)width / w);
	  float scaleHeight = ((float)height / h);
      matrix.postScale(scaleWidth, scaleHeight);
	  Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	  
	  return newbmp; 
	 }
  
  /**
   * The same scaling as zoomBitmap, but static, so it needs no service object.
   */
  public static Bitmap large( Bitmap bitmap, int width, int height ){
	  int w = bitmap.getWidth();
	  int h = bitmap.getHeight();
	  Matrix matrix = new Matrix();
	  float scaleWidth = ((float)width / w);
	  float scaleHeight = ((float)height / h);
      matrix.postScale(scaleWidth, scaleHeight);
	  Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	  return resizeBmp;
  }
  
  /**
   * ".png" is appended to the name; PNG is lossless, so the quality value 100 has no effect.
   */
  public void saveMyBitmap(String bitName,Bitmap mBitmap) throws IOException{     
      File f = new File(HttpConnService.getInstance().savePath+"/" + bitName + ".png");      
      f.createNewFile();  
             FileOutputStream fOut = null;      
             try {      
                 fOut = new FileOutputStream(f);      
             } catch (FileNotFoundException e) {      
                 e.printStackTrace();      
             }        
             mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);    
             try {      
                 fOut.flush();      
             } catch (IOException e) {      
                 e.printStackTrace();      
             }     
             try {      
                 fOut.close();      
             } catch (IOException e) {      
                 e.printStackTrace();      
             }     
      }
  /**
   * Uses the external storage root rather than savePath; a missing file is downloaded on the
   * calling thread, and the viewer is opened whether or not the download succeeded.
   */
  public void playvedio(String vedioname){
	    
	    String checkname= Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + vedioname;
	    if(checkFileExists(checkname)){
	    	Log.v("\u00a0\u201d\u2206\u00b5\u2264\u2022\u2211\u2248\u03a9\u00c1\u221a\u00caRecivevedio\u00a0\u201d\u2206\u00b5\u201c\u2014\u00e6\u2260\u00a5\u00ca\u2018\u2044","---------");
	        Intent it = new Intent("android.intent.action.VIEW");
	        Uri uri = Uri.parse(checkname);
	        Log.v("chatactivity-\u00a0\u201d\u2206\u00b5\u2264\u2022\u2211\u2248\u00ac\u2211\u00e6\u2202",  "/mnt/sdcard/" + vedioname );
	        it.setDataAndType(uri, "video/mp4");
	        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        MyProfile.getInstance().myContext.startActivity(it);
	    }
	    else{
	    
	     try{
	      URL url = new URL("http://www.media.example/youcast/mediamessages/" + vedioname);
	      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	      conn.setConnectTimeout(5000);
	      conn.setRequestMethod("GET");
	      Log.i("\u2026\u02d8\u201c\u00d9\u00aa\u00da\u2019\ufb02\u00a0\u201d\u2206\u00b5\u0153\u00ac\u2018\u00ff\u00bf\u00d4\u221a\u00ca\u03a9\u201d\u00a0\u2019\u00b5\u03a9\u221a\u00aa",vedioname);
	      if (conn.getResponseCode() == 200){
	        InputStream is = conn.getInputStream();
	        Log.i("\u0152\u201c\u00f8\u00a5\u00f7\u00a5\u2013\u2013\u00b5\u03a9\u2019\u201a\u00bf\u00d4\u221a\u00aa\u201d\u2013\u221e\u00b0--\u00a1\u00a8\u03a9\u201d\u2265\u2026\u03c0\u00b6", "\u201c\u2014\u00e6\u2260\u00a1\u00a8\u03a9\u201d\u2265\u2026\u03c0\u00b6\u25ca\u00ba\u00b1\u220f\u00f8\u2122\u00a0\u00ba\u0153\u00ac\u2018\u00ff\u00a1\u00c0");
	        
	            File tmpFile = new File(Environment.getExternalStorageDirectory(), vedioname);
	            if (!isInsideFolder(Environment.getExternalStorageDirectory(), tmpFile)) {
	            	throw new IOException("Invalid file name: " + vedioname);
	            }
	            FileOutputStream fos = new FileOutputStream(tmpFile);
	            byte[] buffer = new byte[1024];
	            int len;
	            while ((len = is.read(buffer)) != -1) {
	                fos.write(buffer, 0, len);
	            }
	            fos.close();
	            Log.v("download_\u2202\u2021\u221a\u03a9\u00c3\u00c2_success",vedioname);
	          }else Log.v("download_\u2202\u2021\u221a\u03a9\u00c3\u00c2_fail",vedioname);
	    }catch(Exception e){}
	    
	        Intent it = new Intent("android.intent.action.VIEW");
	        Uri uri = Uri.parse(checkname);
	        Log.v("chatactivity-\u00a0\u201d\u2206\u00b5\u2264\u2022\u2211\u2248\u00ac\u2211\u00e6\u2202",  "/mnt/sdcard/" + vedioname );
	        it.setDataAndType(uri, "video/mp4");
	        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        MyProfile.getInstance().myContext.startActivity(it);
	    }
	}
  
  /**
   * Reads the three lists from the DAO, joins each list's IDs with commas and queues them as one
   * JSON request through startCommand.
   */
  public static void updatefriendlist(){
	  String id = MyProfile.getInstance().user.getUserId();
	  friendslist=MyProfile.getInstance().frienddao.getFriendByType(Constants.FriendType) ;
	  strangerlist=MyProfile.getInstance().frienddao.getFriendByType(Constants.StrangerType);
	  blocklist=MyProfile.getInstance().frienddao.getFriendByType(Constants.BlockType);
	  
	      String friendid = ""; 
	      String friend_str= "";
	      
	      if(friendslist.size()>0){
	    	  for (int i =0;i<friendslist.size();i++){
	    		  friendid = friendid+friendslist.get(i).getFriendUserId()+",";
	    		  // The trailing comma is trimmed on each pass, so ["a","b"] gives "a,b"; an empty
	    		  // list leaves "".
	    		  friend_str = friendid.substring(0, friendid.length()-1);  
	    	  }
	       }
	       String strangerid = "";
	       String stranger_str= "";
	       
	       if(strangerlist.size()>0){
	    	  for (int i =0;i<strangerlist.size();i++){
	    		  strangerid = strangerid+strangerlist.get(i).getFriendUserId()+",";
	    		  stranger_str = strangerid.substring(0, strangerid.length()-1);
	    	  }
		}
	       String blockid = "";
	       String block_str= "";
	       
	       if(blocklist.size()>0){
	    	  for (int i =0;i<blocklist.size();i++){
	    		  blockid = blockid+blocklist.get(i).getFriendUserId()+",";
	    		  block_str = blockid.substring(0, blockid.length()-1);
	    	  }
	       }
	      
	     JSONObject obj = new JSONObject();
	    	
  		try {
			obj.put("id", id );
			obj.put("friends", friend_str );
			obj.put("strangers",stranger_str );
			obj.put("blockeds", block_str);
  		} catch (JSONException e) {
			e.printStackTrace();
		}
  		String alllist=obj.toString();
  		Log.v("\u25ca\u00d3\u222b\u00db\u2026\u0153\u00a5\u00b4\u00b5\u0192alllist",alllist);
        Intent intent = new Intent();
        intent.putExtra("alllist", alllist);
        
        HttpConnService.getInstance().startCommand(Constants.UpdateUserFriends, intent);
  }
  /**
   * Draws an opaque rounded rectangle and then the bitmap with SRC_IN, so only pixels inside the
   * rounded shape stay; the paint colour matters only for its full alpha.
   */
  public static Bitmap toRoundCorner(Bitmap bitmap, int pixels){     
	     Bitmap output = null;
	     
	     try{
	    	 output = Bitmap
		         .createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	     }catch(Exception e){
	     }
	       
 	     Canvas canvas = new Canvas(output);     

	     final int color = 0xff424242;     
	     final Paint paint = new Paint();     
	     final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());     
	     final RectF rectF = new RectF(rect);     
	     final float roundPx = pixels;     

	     paint.setAntiAlias(true);     
	     canvas.drawARGB(0, 0, 0, 0);     
	     paint.setColor(color);     
	     canvas.drawRoundRect(rectF, roundPx, roundPx, paint);     

	     paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));     
	     canvas.drawBitmap(bitmap, rect, rect, paint);     

	     return output;     
	 }   
  /**
   * Prefers the profile user's ID and falls back to MyProfile.userid; reading the response code
   * forces the request to complete, and the result is ignored.
   */
  public static void upLoadPushId(final String pushid){
	  new AsyncTask<Void, Void, Void>()
	    {
	      protected Void doInBackground(Void... params)
	      {
	        try
	        {
	          URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
	          HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	          conn.setRequestMethod("POST");
	          conn.setConnectTimeout(5000);
	          conn.setRequestProperty("Action", "UploadPushID");
	          
	          String userid = "";
	          if(MyProfile.getInstance().user.getUserId().length()>0){
	        	  userid = MyProfile.getInstance().user.getUserId();
	          }else if(MyProfile.getInstance().userid.length()>0){
	        	  userid = MyProfile.getInstance().userid;
	          }
	          JSONObject json = new JSONObject();
	          json.put("userid", userid);
	          json.put("pushid", pushid);
	           
	          String request = json.toString();
	          Log.e( "--------------request--uploadpushid", request);
	          byte[] requestStringBytes = request.getBytes("UTF-8");   
	            conn.setRequestProperty("Content-length", "" + requestStringBytes.length);   
	            conn.setRequestProperty("Content-Type", "application/octet-stream");   
	            conn.setRequestProperty("Connection", "Keep-Alive");  
	            conn.setRequestProperty("Charset", "UTF-8");
	            OutputStream outputStream = conn.getOutputStream();  
	            outputStream.write(requestStringBytes);  
	            outputStream.close();
	            conn.getResponseCode();
	        }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	        }
	        return null;	        
	      }	
	      
	      protected void onPostExecute(Void result)
	      {	        	
	      }
	    }.execute(null, null, null);  
  }
  /**
   * Reports a user in the background; success needs status 200 and a "responseCode" header equal
   * to a fixed value, and a missing header throws in the catch and leaves the flag false.
   */
  public static void upLoadAbuse(final String friendid,final int reason){
	  new AsyncTask<Void, Void, Void>()
	    {
	      protected Void doInBackground(Void... params)
	      {
	        isUpDateAbuse=false;
	        try
	        {
	          URL url = new URL("http://s2.chat.example:7080/alltalkserver/userinfo");
	          HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	          conn.setRequestMethod("POST");
	          conn.setConnectTimeout(5000);
	          conn.setDoOutput(true);
	          conn.setRequestProperty("Action", "ReportAbuse");
                    
	          // The report time uses the device's local time zone, in "yyyy-MM-dd HH:mm:ss" form.
	          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		      Date	currDate = new Date(System.currentTimeMillis());
		      Date	sendtime = new Date(currDate.getTime());
			  String locationSendTime = sdf.format(sendtime);
	            
	          JSONObject json = new JSONObject();
	          json.put("ReportFromID", MyProfile.getInstance().user.getUserId());
	          json.put("ReportedID", friendid);
	          json.put("ReportReason", reason);
	          json.put("ReportTime", locationSendTime);
	           
	          String request = json.toString();
        
	          Log.e( "--------------request--uploadAbuse", request);
	          byte[] requestStringBytes = request.getBytes("UTF-8");   
	            conn.setRequestProperty("Content-length", "" + requestStringBytes.length);   
	            conn.setRequestProperty("Content-Type", "application/octet-stream");   
	            conn.setRequestProperty("Connection", "Keep-Alive");  
	            conn.setRequestProperty("Charset", "UTF-8");
	            OutputStream outputStream = conn.getOutputStream();  
	            outputStream.write(requestStringBytes);  
	            outputStream.close();
	            if (conn.getResponseCode() == 200){
		              if(conn.getHeaderField("responseCode").equals("123456")){
		            	  isUpDateAbuse=true;
		              }else{
		            	  isUpDateAbuse=false;
		              }
	            }
	        }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	        }
	        return null;	        
	      }	
	      
	      // Runs on the main thread after the request, so the toast reflects the flag as the
	      // background part left it.
	      protected void onPostExecute(Void result)
	      { 
	    	  if(isUpDateAbuse){
		    	  Toast.makeText(MyProfile.getInstance().myContext, R.string.reportOk, Toast.LENGTH_LONG).show();
		      }else{
		    	  Toast.makeText(MyProfile.getInstance().myContext, R.string.reportFail, Toast.LENGTH_LONG).show();
		      }
	      }
	    }.execute(null, null, null);    
  }
}
