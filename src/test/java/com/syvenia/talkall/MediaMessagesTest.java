/*
 * Runs the media features of the chat end to end: pictures, voice, recorded video and live video,
 * sent from ChatActivity and Jia and received from a friend. Every test first calls openChat,
 * which stores a user and a friend, goes through Prepare and MainIvm into ChatActivity and
 * connects a Peer to the text relay, waiting until its hello shows. Media the app sends is checked
 * three ways: the body the Peer receives, the copy in HttpConnService's savePath and the bytes
 * downloaded from MEDIA. Media the app receives is put under MEDIA with Host.upload before the
 * Peer sends its body. Live video goes through a Relay socket that exchanges frames headed by
 * 32-byte strings.
 */
package com.syvenia.talkall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Picture, voice and video messages and live video, from the chat screen and Jia, against the
 * servers' stand-in; the friend is a plain client of the text relay, the media server and the
 * video relay. Native graphics: real PNG and JPEG bytes, as a device makes them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaMessagesTest {
	/**
	 * Every media body starts with this base; download() reads files back from it by name.
	 */
	static final String MEDIA = "http://www.media.example/youcast/mediamessages/";

	/**
	 * Set by openChat; file names and body patterns are built from them.
	 */
	String me, other;
	/**
	 * Kept so a test can drive the chat screen through pause, stop and destroy.
	 */
	ActivityController<ChatActivity> screen;
	ChatActivity chat;
	Peer friend;

	@Test
	public void picturesFromCameraAndAlbumGoToTheFriendAndReceivedOnesOpenLarge() throws Exception {
		openChat("usr31001", "usr31002");

		// The camera (Jia's second button) writes the photo where it was asked to.
		Activity jia = jia();
		jia.findViewById(R.id.jia2).performClick();
		Intent capture = shadowOf(jia).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes real JPEG bytes where the capture intent asked, as the camera app would, before
		// the OK result reaches Jia.
		Files.write(new File(out.getPath()).toPath(), image(Bitmap.CompressFormat.JPEG, Color.RED));
		shadowOf(jia).receiveResult(capture, Activity.RESULT_OK, null);
		// Waits for the first picture body and checks both its sizes on the server and on the
		// device.
		String small = pictureSent(1);
		assertTrue(jia.isFinishing());

		// Tapping the sent picture opens Image with its large picture.
		row().findViewById(R.id.tv_chatcontent).performClick();
		Intent large = shadowOf(chat).getNextStartedActivity();
		assertEquals(Image.class.getName(), large.getComponent().getClassName());
		// The large picture's name comes from the small one's: mediamsg_usr31001_<ms>_small.png
		// opens as mediamsg_usr31001_<ms>_large.png.
		assertEquals(small.replace("_small.png", "_large.png"), large.getStringExtra("image"));
		Image image = Robolectric.buildActivity(Image.class, large).setup().get();
		// A background on the view shows Image loaded the picture.
		assertNotNull(image.iv.getBackground());

		// Without an SD card no output file is asked for (nor is one there): the camera hands back
		// a thumbnail.
		new File(out.getPath()).delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity noCard = jia();
		noCard.findViewById(R.id.jia2).performClick();
		capture = shadowOf(noCard).getNextStartedActivityForResult().intent;
		assertNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// With no output file, the picture comes back as a 160x120 bitmap in the data extra.
		shadowOf(noCard).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		pictureSent(2);
		// The album step needs a card again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The album (Jia's third button): a photo saved in the media store, picked.
		jia = jia();
		jia.findViewById(R.id.jia3).performClick();
		ContentResolver store = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri photo = store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Real PNG bytes go into the media store entry so the album has something to decode.
		try (OutputStream o = store.openOutputStream(photo)) {
			o.write(image(Bitmap.CompressFormat.PNG, Color.BLUE));
		}
		Activity photos = Robolectric.buildActivity(PhotoAlbumActivity.class, shadowOf(jia).getNextStartedActivity()).setup().get();
		GridView grid = photos.findViewById(R.id.album_gridview);
		// Lets the grid lay itself out so child 0 exists to click.
		frame();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		pictureSent(3);
		Host.idle();
		assertTrue(photos.isFinishing());
		assertTrue(jia.isFinishing());

		// A picture from the friend: its thumbnail is fetched into the bubble, a tap opens Image1,
		// which fetches the large one.
		String name = "mediamsg_" + other + "_" + System.currentTimeMillis();
		Host.upload(name + "_small.png", image(Bitmap.CompressFormat.PNG, Color.GREEN));
		Host.upload(name + "_large.png", image(Bitmap.CompressFormat.PNG, Color.YELLOW));
		friend.send("pic", MEDIA + name + "_small.png");
		// Waits for a received row whose left drawable is set, which happens once the thumbnail
		// has been fetched.
		TextView bubble = (TextView) waitForRow(r -> incoming(r) && ((TextView) r.findViewById(R.id.tv_chatcontent))
				.getCompoundDrawables()[0] != null).findViewById(R.id.tv_chatcontent);
		bubble.performClick();
		Intent received = shadowOf(chat).getNextStartedActivity();
		assertEquals(Image1.class.getName(), received.getComponent().getClassName());
		Image1 image1 = Robolectric.buildActivity(Image1.class, received).setup().get();
		// Image1 fetches the large picture in the background, so its view is polled rather than
		// checked at once.
		Host.waitFor(() -> image1.iv.getBackground() instanceof BitmapDrawable);
		assertTrue(saved(name + "_large.png").exists());
	}

	@Test
	@Config(shadows = TextToast.class)
	public void voiceHeldTwoSecondsGoesToTheFriendAndReceivedVoicePlays() throws Exception {
		openChat("usr32001", "usr32002");
		chat.findViewById(R.id.voice_send).performClick();
		View record = chat.findViewById(R.id.et_record);
		// Lays the screen out so the record button has a size and place, which touch() needs for
		// its coordinates.
		frame();

		// Too short: the file goes and nothing is sent.
		File shortOne = press(record);
		// Released at once: the recording is too short, so its file must be deleted.
		touch(record, MotionEvent.ACTION_UP, true);
		assertFalse(shortOne.exists());
		// Dragged off the button: the same.
		File dragged = press(record);
		// Moved off the button before release: the file is deleted as well.
		touch(record, MotionEvent.ACTION_MOVE, false);
		touch(record, MotionEvent.ACTION_UP, false);
		assertFalse(dragged.exists());
		// Held two seconds and let go on it: uploaded, then the voice message.
		File voice = press(record);
		// Holds for just over two seconds, so the body must end with 2''.
		Thread.sleep(2100);
		touch(record, MotionEvent.ACTION_UP, true);
		String body = friend.waitFor("voice");
		assertEquals(MEDIA + voice.getName() + "|2''", body);
		// The uploaded file must equal, byte for byte, what the recorder wrote.
		assertArrayEquals(Files.readAllBytes(voice.toPath()), download(voice.getName()));

		// A voice message from the friend is fetched as its row shows, and played when tapped.
		String name = other + "_" + System.currentTimeMillis() + ".mp3";
		File fetched = saved(name);
		// Gives the shadow player a 3000 ms clip for the fetched file's path, so that source can
		// be prepared and played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fetched.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Host.upload(name, "friend's voice".getBytes(StandardCharsets.UTF_8));
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		// Records every player created from here on; the list takes adds from other threads while
		// the test reads it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		friend.send("voice", MEDIA + name + "|3''");
		// Waits for the row whose duration field shows the 3'' from the body.
		View row = waitForRow(r -> "3''".equals(((TextView) r.findViewById(R.id.tv_tv)).getText().toString()));
		// Each showing of the row fetches it on the service's thread, and plays nothing.
		java.lang.reflect.Field f = HttpConnService.class.getDeclaredField("mHighPool");
		f.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(HttpConnService.getInstance());
		// Waiting for an idle, empty pool as well as the file means no fetch still running could
		// start a player after the check below.
		Host.waitFor(() -> fetched.exists() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		assertTrue(players.isEmpty());
		row.findViewById(R.id.tv_imgv).performClick();
		// The tap alone creates one player, on the fetched file, and starts it.
		assertEquals(1, players.size());
		ShadowMediaPlayer played = players.get(0);
		assertEquals(DataSource.toDataSource(fetched.getPath()), played.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
	}

	@Test
	public void aRecycledRowShowsAndOpensOnlyItsOwnMessage() throws Exception {
		openChat("usr35001", "usr35002");
		// kept is already in savePath and needs no fetch; fetched is only on the server.
		String kept = "mediamsg_" + other + "_1_small.png", fetched = "mediamsg_" + other + "_2_small.png";
		Files.write(saved(kept).toPath(), image(Bitmap.CompressFormat.PNG, Color.GREEN));
		Host.upload(fetched, image(Bitmap.CompressFormat.PNG, Color.BLUE));
		// Builds the adapter directly over two received pictures and a text, so one row can be
		// rebound between them.
		ChatMsgViewAdapter adapter = new ChatMsgViewAdapter(chat, List.of(received(1, MEDIA + kept),
				received(1, MEDIA + fetched), received(0, "plain words")));
		ListView list = chat.findViewById(R.id.listview);
		View row = adapter.getView(0, null, list);
		TextView content = row.findViewById(R.id.tv_chatcontent);

		// The text takes over a picture's row: a tap on it opens nothing.
		adapter.getView(2, row, list);
		content.performClick();
		assertNull(shadowOf(chat).getNextStartedActivity());
		// A picture still being fetched shows nothing of the text meanwhile...
		adapter.getView(1, row, list);
		assertEquals("", content.getText().toString());
		// ...and, once fetched, lands only on a row that still shows it.
		adapter.getView(2, row, list);
		// A fresh row for the same picture tells when the fetch has ended, since its drawable
		// appears only then.
		View second = adapter.getView(1, null, list);
		Host.waitFor(() -> ((TextView) second.findViewById(R.id.tv_chatcontent)).getCompoundDrawables()[0] != null);
		// The recycled row, rebound to the text before the fetch ended, must keep the text, get no
		// picture and open nothing.
		assertEquals("plain words", content.getText().toString());
		assertNull(content.getCompoundDrawables()[0]);
		content.performClick();
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void capturedVideoGoesToTheFriendAndAReceivedOneIsFetchedAndViewed() throws Exception {
		openChat("usr33001", "usr33002");

		// The video app hands back the file it recorded.
		Activity jia = jia();
		jia.findViewById(R.id.jia1).performClick();
		Intent capture = shadowOf(jia).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.VIDEO_CAPTURE", capture.getAction());
		File recorded = new File(Environment.getExternalStorageDirectory(), "VID_1.mp4");
		// 5000 bytes with a non-zero last byte: a copy that is short or all zeros would fail the
		// comparisons below.
		byte[] video = new byte[5000];
		video[4999] = 9;
		Files.write(recorded.toPath(), video);
		// The video app hands back the recorded file as the result's data Uri.
		shadowOf(jia).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		String body = friend.waitFor("movie");
		// The body is MEDIA plus me_<digits>.mp4; the same name must be in savePath and on the
		// server.
		Matcher m = Pattern.compile(Pattern.quote(MEDIA) + "(" + me + "_\\d+\\.mp4)").matcher(body);
		assertTrue(body, m.matches());
		assertArrayEquals(video, Files.readAllBytes(saved(m.group(1)).toPath()));
		assertArrayEquals(video, download(m.group(1)));
		assertTrue(jia.isFinishing());

		// Vedio, the record screen, sends its recording the same way.
		Activity vedio = Robolectric.buildActivity(Vedio.class, new Intent().putExtra("friend",
				chat.getIntent().getSerializableExtra("friend"))).setup().get();
		vedio.findViewById(R.id.start).performClick();
		capture = shadowOf(vedio).getNextStartedActivityForResult().intent;
		shadowOf(vedio).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		// The second movie body is the one Vedio sent.
		Host.waitFor(() -> friend.bodies("movie").size() == 2);
		m = Pattern.compile(Pattern.quote(MEDIA) + "(" + me + "_\\d+\\.mp4)").matcher(friend.bodies("movie").get(1));
		assertTrue(m.matches());
		assertArrayEquals(video, download(m.group(1)));
		assertTrue(vedio.isFinishing());

		// A video from the friend, not on the device: a tap fetches it, then a viewer opens it.
		String name = other + "_" + System.currentTimeMillis() + ".mp4";
		Host.upload(name, video);
		friend.send("movie", MEDIA + name);
		View row = waitForRow(r -> incoming(r) && ((TextView) r.findViewById(R.id.tv_chatcontent)).getCompoundDrawables()[0] != null);
		// Drains the activities started so far so that the next one seen is the viewer.
		while (shadowOf(chat).getNextStartedActivity() != null) {
			// the screens started so far (Jia, the video app)
		}
		row.findViewById(R.id.tv_chatcontent).performClick();
		// The tap fetches first and starts the viewer afterwards, so its start is polled.
		Host.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		// The viewer gets the fetched copy in savePath, typed video/mp4.
		assertEquals(Uri.fromFile(saved(name)), view.getData());
		assertArrayEquals(video, Files.readAllBytes(saved(name).toPath()));

		// The service plays one by name: fetched to the SD card, then viewed from there, twice.
		String byName = "x" + name;
		Host.upload(byName, video);
		File onCard = new File(Environment.getExternalStorageDirectory(), byName);
		// Both calls, the second with the file already on the card, must start a viewer on the
		// card's copy.
		for (int i = 0; i < 2; i++) {
			HttpConnService.getInstance().playvedio(byName);
			assertEquals(onCard.getPath(), shadowOf(chat).getNextStartedActivity().getData().getPath());
		}
		assertArrayEquals(video, Files.readAllBytes(onCard.toPath()));
	}

	@Test
	@Config(shadows = Nv21Jpeg.class)
	public void liveVideoSendsCameraFramesShowsTheFriendsAndEnds() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Both a back and a front camera are registered, so the app can open one and switch to the
		// other.
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
		openChat("usr34001", "usr34002");

		// The video button, then connect: the invitation goes as text, the relay is joined.
		chat.findViewById(R.id.re_ib).performClick();
		chat.findViewById(R.id.vedio_connect).performClick();
		assertEquals("Please watch my video", friend.waitFor("text"));
		// The system makes the preview's surface once it shows.
		SurfaceView preview = chat.findViewById(R.id.start);
		// The shadow surface never makes itself, so each callback's surfaceCreated is called by
		// hand; that is when the camera starts previewing.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		assertTrue(shadowOf(chat.mCamera).isPreviewing());
		// The friend's side pairs with the app on the video relay, as other sending to me.
		Relay relay = new Relay(other, me);

		// Once the relay says HEADER:CONNECTED, camera frames go out as PICTURE_ frames.
		Camera.Size size = chat.mCamera.getParameters().getPreviewSize();
		// NV21 holds a full luma plane plus half as many chroma bytes: a 4x2 preview takes 8 + 4 =
		// 12 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Frames are fed again and again until one reaches the relay, since sending starts only
		// once the app reads HEADER:CONNECTED.
		Host.waitFor(() -> {
			shadowOf(chat.mCamera).invokePreviewCallback(nv21);
			return relay.frames.size() > 0;
		});
		assertEquals("HEADER:CONNECTED", relay.greeting);
		// The header names the frame and its exact byte length.
		assertTrue(relay.headers.get(0), relay.headers.get(0).startsWith("PICTURE_0:" + relay.frames.get(0).length + ":"));
		// A JPEG ends with the FF D9 end-of-image marker, so this last byte shows the frame went
		// out whole.
		assertEquals(0xD9, relay.frames.get(0)[relay.frames.get(0).length - 1] & 0xFF);

		// The friend's frames show in the picture view.
		picture(relay, "PICTURE_0:", image(Bitmap.CompressFormat.JPEG, Color.GREEN));
		// The friend's frame is decoded on another thread, so the view is polled.
		Host.waitFor(() -> chat.iv.getBackground() instanceof BitmapDrawable);

		// The surface goes (the app in the background): the camera is let go, and taken again
		// when the surface comes back.
		Camera shown = chat.mCamera;
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceDestroyed(preview.getHolder());
		}
		// Losing the surface must release the camera; a new one previews once the surface is back.
		assertTrue(shadowOf(shown).isReleased());
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		assertTrue(shadowOf(chat.mCamera).isPreviewing());

		// Switching takes the other camera, which sends on.
		Camera first = chat.mCamera;
		chat.findViewById(R.id.vedio_edit).performClick();
		// The previous camera is released and the front one opened.
		assertTrue(shadowOf(first).isReleased());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// Counts frames sent before the switch so that only frames from the new camera satisfy the
		// wait.
		int sent = relay.frames.size();
		Host.waitFor(() -> {
			shadowOf(chat.mCamera).invokePreviewCallback(nv21);
			return relay.frames.size() > sent;
		});

		// Hide leaves the video button; disconnect lets the camera and the relay go.
		chat.findViewById(R.id.vedio_hide).performClick();
		// Hide closes the video panel and brings back the video button, without disconnecting.
		assertEquals(View.GONE, chat.findViewById(R.id.relativ).getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.re_ib).getVisibility());
		Camera second = chat.mCamera;
		chat.findViewById(R.id.vedio_disconnect).performClick();
		assertTrue(shadowOf(second).isReleased());
		// Disconnect releases the camera, and the relay sees its socket close.
		Host.waitFor(() -> relay.closed);
	}

	@Test
	public void liveVideoPairsAgainAfterABadFrameAndEndsWithTheScreen() throws Exception {
		openChat("usr36001", "usr36002");
		chat.findViewById(R.id.re_ib).performClick();
		chat.findViewById(R.id.vedio_connect).performClick();
		Relay relay = new Relay(other, me);
		// The reader works on what each read brings, so the friend's picture goes once the app
		// has read its greeting, as a live stream's next frame would.
		Host.waitFor(() -> relay.greeting != null && ChatActivity.nState == 1);
		picture(relay, "PICTURE_0:", image(Bitmap.CompressFormat.JPEG, Color.GREEN));
		Host.waitFor(() -> chat.iv.getBackground() instanceof BitmapDrawable);

		// A frame that is no picture: the app leaves that pairing, its reader ends, and it pairs
		// anew; the friend's next picture shows.
		Thread reader = chat.thread;
		// A FRAME_1 header over ten zero bytes: no picture, which makes the app drop this pairing.
		picture(relay, "FRAME_1:", new byte[10]);
		Host.waitFor(() -> relay.closed && !reader.isAlive());
		Relay again = new Relay(other, me);
		// The app must connect again, on a new reader thread, and get back to state 1.
		Host.waitFor(() -> again.greeting != null && chat.thread != reader && ChatActivity.nState == 1);
		Drawable first = chat.iv.getBackground();
		picture(again, "PICTURE_0:", image(Bitmap.CompressFormat.JPEG, Color.BLUE));
		// A drawable other than the one saved shows the new pairing's picture arrived.
		Host.waitFor(() -> chat.iv.getBackground() != first);

		// The back key ends the screen, and with it the video connection.
		chat.onBackPressed();
		// The back key and then the rest of the lifecycle must close the second pairing's socket.
		screen.pause().stop().destroy();
		Host.waitFor(() -> again.closed);
	}

	// ---- the user's steps and the device's part ----

	/** A registered user with a friend opens the app, and then the chat with that friend. */
	void openChat(String myId, String friendId) throws Exception {
		me = myId;
		other = friendId;
		// Host.start comes before the database and screens are used; the friend gets
		// Constants.FriendType.
		Host.start();
		User u = new User();
		u.setUserId(me);
		u.setDisplayName("Ann");
		new UserDao(RuntimeEnvironment.getApplication()).insert(u);
		Friend f = new Friend();
		f.setFriendUserId(other);
		f.setFriendDisplayName("Bob");
		f.setFriendType(Constants.FriendType);
		new FriendDao(RuntimeEnvironment.getApplication()).insertFriend(f);
		Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		// MainIvm is started from Prepare's own intent, as a stored user reaches it.
		Robolectric.buildActivity(MainIvm.class, shadowOf(prepare).getNextStartedActivity()).setup();
		// What Chat's list does for a tapped conversation.
		screen = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend", f)).setup();
		chat = screen.get();
		// The Peer logs in as the friend and talks to me.
		friend = new Peer(other, me);
		// The friend's hello arrives once the app is logged in on the relay.
		friend.send("text", "hi");
		// The hello showing in the chat proves the app is logged in on the relay before any test
		// sends.
		waitForRow(r -> "hi".equals(((TextView) r.findViewById(R.id.tv_chatcontent)).getText().toString()));
	}

	/** A message from the friend as the chat reads it back: type 0 text, 1 picture, 2 voice or 3 video. */
	ChatMessage received(int type, String content) {
		// The id is the current time in milliseconds; in or out 0 marks the message as received.
		ChatMessage m = new ChatMessage();
		m.setMsgID(String.valueOf(System.currentTimeMillis()));
		m.setFriendUserID(other);
		m.setMsgInOrOut(0);
		m.setType(type);
		m.setTextContent(content);
		return m;
	}

	/** Jia, over the chat, from its media button. */
	Activity jia() {
		// img_send opens Jia; it is built from the intent the chat started.
		chat.findViewById(R.id.img_send).performClick();
		return Robolectric.buildActivity(Jia.class, shadowOf(chat).getNextStartedActivity()).setup().get();
	}

	/** The nth picture message the friend gets; both its pictures are on the media server and in savePath. */
	String pictureSent(int n) throws Exception {
		// Waits until at least n picture bodies have arrived, then checks the nth.
		Host.waitFor(() -> friend.bodies("pic").size() >= n);
		String body = friend.bodies("pic").get(n - 1);
		Matcher m = Pattern.compile(Pattern.quote(MEDIA) + "(mediamsg_" + me + "_\\d+)_small\\.png").matcher(body);
		assertTrue(body, m.matches());
		for (String end : new String[] { "_small.png", "_large.png" }) {
			// Both the _small.png and _large.png files must match between savePath and the server.
			assertArrayEquals(Files.readAllBytes(saved(m.group(1) + end).toPath()), download(m.group(1) + end));
		}
		// Returns the small picture's file name, mediamsg_<me>_<digits>_small.png.
		return m.group(1) + "_small.png";
	}

	/** Presses the record button; the recorder writes the file it was given (the device's part). */
	File press(View record) throws Exception {
		// ACTION_DOWN starts recording; the recorder is private, so its output path is read by
		// reflection.
		touch(record, MotionEvent.ACTION_DOWN, true);
		java.lang.reflect.Field f = ChatActivity.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		File file = new File(shadowOf((MediaRecorder) f.get(chat)).getOutputPath());
		assertEquals(HttpConnService.getInstance().savePath, file.getParentFile());
		// The file goes to savePath and is named me_<digits>.mp3.
		assertTrue(file.getName(), file.getName().matches(me + "_\\d+\\.mp3"));
		// The shadow recorder writes no file, so the test writes some bytes to stand for the
		// recording.
		Files.write(file.toPath(), "some voice".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * On the view, the point is its centre; off it, 50 px right of its right edge and 50 px above
	 * it. A view at (100,200) sized 80x40 gets (140,220) on it, (230,150) off it.
	 */
	static void touch(View v, int action, boolean onIt) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = onIt ? at[0] + v.getWidth() / 2 : at[0] + v.getWidth() + 50;
		float y = onIt ? at[1] + v.getHeight() / 2 : at[1] - 50;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	interface RowTest {
		boolean test(View row);
	}

	/** The newest row of the chat once it passes the test. */
	View waitForRow(RowTest test) throws Exception {
		Host.waitFor(() -> {
			frame();
			View r = row();
			// Lays out on every poll; the row must have a content view before the test runs on it.
			return r != null && r.findViewById(R.id.tv_chatcontent) != null && test.test(r);
		});
		return row();
	}

	View row() {
		ListView list = chat.findViewById(R.id.listview);
		// The last laid-out child, or null when the list has no children.
		return list.getChildAt(list.getChildCount() - 1);
	}

	static boolean incoming(View row) {
		// Reads the row's ViewHolder; isComMsg 0 is what these tests treat as a received message.
		return ((ChatMsgViewAdapter.ViewHolder) row.getTag()).isComMsg == 0;
	}

	/** Lets the screen lay itself out. */
	static void frame() {
		// Runs the main looper's queued work for 100 ms of clock time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A frame of the live video: its header padded to 32 bytes with ':', then the bytes. */
	static void picture(Relay r, String name, byte[] data) throws Exception {
		// For 1234 data bytes the header is PICTURE_0:1234: (15 chars), then 17 colons up to 32;
		// the reader's split on ':' gives the length at index 1, since trailing empty fields are
		// dropped.
		String header = name + data.length + ":";
		r.out.write((header + ":".repeat(32 - header.length())).getBytes(StandardCharsets.UTF_8));
		r.out.write(data);
	}

	static File saved(String name) {
		return new File(HttpConnService.getInstance().savePath, name);
	}

	static byte[] image(Bitmap.CompressFormat format, int color) {
		// A 200x150 bitmap in one colour, so pictures of different colours differ in their bytes.
		Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	static byte[] download(String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(MEDIA + name).openConnection();
		// Anything other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Robolectric's toasts have no view; an app targeting API 9, as this one does, gets the text
	 * toast's own view from Toast.makeText on a device (ChatActivity adds its cancel icon to it).
	 */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = new Toast(context);
			toast.setDuration(duration);
			// Uses the platform's text toast layout, so the toast has a view as on a device.
			toast.setView(ToastPresenter.getTextToastView(context, text));
			return toast;
		}

		@Implementation
		protected static Toast makeText(Context context, int resId, int duration) {
			// Resolves the resource to its text and builds the same toast.
			return makeText(context, context.getText(resId), duration);
		}
	}

	/**
	 * Robolectric has no YuvImage encoder (its native method does nothing): the camera's NV21
	 * frame becomes a JPEG here through Bitmap, from its luma plane (a grey picture).
	 */
	@Implements(YuvImage.class)
	public static class Nv21Jpeg {
		@RealObject
		YuvImage image;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			int[] grey = new int[rect.width() * rect.height()];
			for (int y = 0; y < rect.height(); y++) {
				for (int x = 0; x < rect.width(); x++) {
					// Reads one luma byte per pixel using the plane's row stride: with stride 8,
					// top 0 and left 0, pixel x 2 of row 1 is byte 10.
					int luma = image.getYuvData()[(rect.top + y) * image.getStrides()[0] + rect.left + x] & 0xFF;
					grey[y * rect.width() + x] = Color.rgb(luma, luma, luma);
				}
			}
			// Encodes at the caller's quality into the caller's stream and returns compress's
			// result.
			return Bitmap.createBitmap(grey, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	/** The friend's side of the live video relay: its peering message, then the frames it gets. */
	static class Relay {
		final Socket s;
		final OutputStream out;
		final List<String> headers = new CopyOnWriteArrayList<String>();
		final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
		/**
		 * Both are written by the reader thread and polled by the test thread, hence volatile.
		 */
		volatile String greeting;
		volatile boolean closed;

		Relay(String id, String to) throws Exception {
			s = new Socket("www.videohub.example", 5003);
			out = s.getOutputStream();
			IvmMessage m = new IvmMessage();
			m.m_strType = "text";
			m.m_strFromID = id;
			m.m_strToID = to;
			m.m_strSendTime = String.valueOf(System.currentTimeMillis());
			m.m_strMsgBody = "peering video...";
			// Pairs with the app by sending a text message from id to to with the body peering
			// video....
			out.write(m.getString().getBytes(StandardCharsets.UTF_8));
			Thread t = new Thread(() -> {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// The first 16 bytes are the relay's greeting; HEADER:CONNECTED is exactly 16
					// characters.
					byte[] connected = new byte[16];
					in.readFully(connected);
					greeting = new String(connected, StandardCharsets.UTF_8);
					while (true) {
						byte[] h = new byte[32];
						in.readFully(h);
						String header = new String(h, StandardCharsets.UTF_8);
						// The frame length is the header's second colon field; a header not shaped
						// like that throws and ends the reader.
						byte[] frame = new byte[Integer.parseInt(header.split(":")[1])];
						in.readFully(frame);
						headers.add(header);
						frames.add(frame);
					}
				} catch (Exception e) {
					closed = true;
				}
			});
			// A daemon thread, so a reader blocked on the socket does not keep the JVM alive after
			// the tests.
			t.setDaemon(true);
			t.start();
		}
	}

	/** The other user: a plain client of the text relay. */
	static class Peer {
		final String id, to;
		final Socket s;
		/**
		 * The reader thread appends while the test thread reads; StringBuffer synchronizes both.
		 */
		final StringBuffer got = new StringBuffer();

		Peer(String id, String to) throws Exception {
			this.id = id;
			this.to = to;
			s = new Socket("s2.chat.example", Constants.TEXT_SERVER_PORT);
			// Logs in with the same fixed message shape the first IvmMessageTest test checks, sent
			// with the friend's own id.
			write("text", "......Kjh", "TTTTTTTTTT");
			Thread t = new Thread(() -> {
				byte[] b = new byte[4096];
				try {
					for (int n; (n = s.getInputStream().read(b)) != -1;) {
						// Each read is appended as text, so got holds everything the relay has
						// sent so far.
						got.append(new String(b, 0, n, StandardCharsets.UTF_8));
					}
				} catch (Exception e) {
					// closed
				}
			});
			t.setDaemon(true);
			t.start();
		}

		void send(String type, String body) throws Exception {
			write(type, body, to);
		}

		void write(String type, String body, String toId) throws Exception {
			IvmMessage m = new IvmMessage();
			m.m_strType = type;
			m.m_strFromID = id;
			m.m_strToID = toId;
			m.m_strSendTime = String.valueOf(System.currentTimeMillis());
			m.m_strMsgBody = body;
			s.getOutputStream().write(m.getString().getBytes(StandardCharsets.UTF_8));
		}

		List<String> bodies(String type) {
			List<String> list = new ArrayList<String>();
			// Parses everything received on every call, so results come in arrival order and
			// repeated calls see the same earlier messages.
			for (IvmMessage m : IvmMessage.parseMsgArray(got.toString())) {
				if (m.m_strType.equals(type)) {
					list.add(m.m_strMsgBody);
				}
			}
			return list;
		}

		/** The first message of that type; the chat's screen is kept running meanwhile. */
		String waitFor(String type) throws Exception {
			Host.waitFor(() -> !bodies(type).isEmpty());
			return bodies(type).get(0);
		}
	}
}
