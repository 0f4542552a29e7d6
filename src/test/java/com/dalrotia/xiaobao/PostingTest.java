/*
 * Drives the posting screens end to end under Robolectric against the backend the test base talks
 * to. Each test signs in, opens a text, picture, camera or voice posting screen, fills it through
 * its views and submits. It then checks what the server's audit queue holds through pending(). The
 * helpers share the main looper: after each click idle() runs the queued main-thread work, so the
 * next view lookup sees its effects. Voice tests fake the microphone with microphone(), and
 * record() waits until the screen's timer shows the full length before stopping. Media, storage
 * and content-provider shadows are registered before the activity is built.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.xiaobao.view.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvivex.mp3.Decode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class PostingTest extends AppTest {

	/**
	 * Frames per second, used both to generate the microphone tone and to compute expected byte
	 * counts: 9 seconds of stereo 16-bit audio is 9 * 44100 * 4 = 1587600 bytes.
	 */
	private static final int RATE = 44100;

	private static void idle() {
		// Runs every task already posted to the main looper, so the callbacks, dialogs and started
		// activities that a click caused are in place before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A picture file as a gallery or the camera leaves it. */
	private File picture(File f) throws Exception {
		// The 320x240 size must stay in step with the picture tests, which expect Width 320 and
		// Height 240 in the server's Pic record.
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		// The gallery test compares the downloaded file byte for byte with this JPEG, so the app
		// must send exactly this encoding.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** The posts waiting for audit, oldest first. */
	private JSONArray pending() throws Exception {
		// Asks the server for up to 20 posts awaiting audit; tests read index 0 as the post just
		// submitted and use length() to tell whether anything was sent.
		return new JSONArray(post("get_auditing_list", "deviceId", "test", "pageSize", 20));
	}

	private static byte[] download(String url) throws Exception {
		// Reads the whole response body; the finally block closes the stream even if reading
		// throws.
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** The 16-bit little-endian samples of a PCM file. */
	private static short[] samples(File pcm) throws Exception {
		// Two bytes per sample, so a 1764-byte file gives 882 shorts; an odd trailing byte is
		// dropped by the integer division.
		short[] out = new short[(int) pcm.length() / 2];
		ByteBuffer.wrap(Files.readAllBytes(pcm.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
		return out;
	}

	private static PostArticleActivity open(Intent intent) {
		// setup() takes the activity through create, start and resume; idle() then lets whatever
		// it posted on opening run, such as a chooser dialog or a started request.
		PostArticleActivity post = Robolectric.buildActivity(PostArticleActivity.class, intent).setup().get();
		idle();
		return post;
	}

	private static void submit(PostArticleActivity post, String words) {
		((EditText) post.findViewById(R.id.txtComment)).append(words);
		// The words are appended after any text the screen prefilled, such as a subject tag,
		// rather than replacing it.
		post.findViewById(R.id.btnSubmit).performClick();
		idle();
	}

	/** Hands a picture file back, as a file:// Uri, to the gallery request the screen made. */
	private void pickFromGallery(Activity screen) throws Exception {
		// The latest dialog is the photo source chooser the screen opened; its gallery button
		// starts a request for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnFromGallery).performClick();
		idle();
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		File pic = picture(tmp.newFile("gallery.jpg"));
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		idle();
	}

	@Test
	public void aTextPostFromThePostMenuEntersTheAuditQueue() throws Exception {
		login("qq1", "阿一");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// The add button opens a dialog of post kinds; choosing text starts PostArticleActivity,
		// whose recorded intent open() then builds.
		main.findViewById(R.id.imgAdd).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPostText).performClick();
		PostArticleActivity post = open(shadowOf(main).getNextStartedActivity());

		submit(post, "今天上班路上摔了一跤");
		// Submission completes asynchronously, so the test polls until the screen finishes before
		// reading the toast and the queue.
		waitUntil(() -> post.isFinishing());
		assertEquals(app.getString(R.string.post_article_post_success), ShadowToast.getTextOfLatestToast());
		JSONObject a = pending().getJSONObject(0);
		assertEquals("今天上班路上摔了一跤", a.getString("Content"));
		assertEquals("阿一", a.getString("UserNick"));
		// A text-only post carries no Pic record.
		assertFalse(a.has("Pic"));
	}

	@Test
	public void aPictureFromTheGalleryIsPostedIntoTheSubjectAndServedBack() throws Exception {
		login("qq1", "阿一");
		// With PostPic set, the screen opens the photo chooser on start, which pickFromGallery
		// answers; Subject presets the subject the server record carries.
		PostArticleActivity post = open(new Intent(app, PostArticleActivity.class).putExtra("PostPic", true)
				.putExtra("Subject", "每日一笑"));
		pickFromGallery(post);
		assertEquals(View.VISIBLE, post.findViewById(R.id.imgPhoto).getVisibility());

		submit(post, "看这张红色的图");
		waitUntil(() -> post.isFinishing());
		JSONObject a = pending().getJSONObject(0);
		assertEquals("每日一笑", a.getString("Subject"));
		assertEquals("看这张红色的图", a.getString("Content"));
		assertEquals(320, a.getJSONObject("Pic").getInt("Width"));
		byte[] sent = Files.readAllBytes(new File(tmp.getRoot(), "gallery.jpg").toPath());
		// The served file must equal the picked file byte for byte, so the picture reaches the
		// server without being re-encoded or scaled.
		assertArrayEquals(sent, download(a.getJSONObject("Pic").getString("Url")));
	}

	/**
	 * The device's media store, as far as a camera request asks it: below target SDK 30 (Robolectric's
	 * application) Intent has the camera's file:// output scanned into a content Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Every call is answered with the same content Uri, id 1 under external images, in
		 * EXTRA_STREAM; the other methods answer null or 0 and store nothing.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
			return out;
		}

		/**
		 * Returning true reports the provider as loaded.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPhotoFromTheCameraIsPosted() throws Exception {
		login("qq1", "阿一");
		// Registers the provider under MediaStore's authority before the screen opens, so the
		// camera request's scan reaches it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// With takePhoto set, the screen starts an ACTION_IMAGE_CAPTURE request at once, which the
		// next lines take and check.
		PostArticleActivity post = open(new Intent(app, PostArticleActivity.class).putExtra("takePhoto", true));
		Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the path the app named, so the test writes the picture there itself
		// before handing back RESULT_OK with no data intent.
		picture(new File(MyApp.getPhotoOutFile()));
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		assertEquals(View.VISIBLE, post.findViewById(R.id.imgPhoto).getVisibility());

		submit(post, "刚拍的照片给大家看");
		waitUntil(() -> post.isFinishing());
		JSONObject a = pending().getJSONObject(0);
		// A post with a photo is filed under the picture category.
		assertEquals(MyApp.CATEGORY_PIC, a.getInt("CategoryId"));
		assertEquals(240, a.getJSONObject("Pic").getInt("Height"));
	}

	@Test
	public void theSubjectPickerHandsTheChosenSubjectToANewPostScreen() throws Exception {
		login("qq1", "阿一");
		PostArticleActivity post = open(new Intent(app, PostArticleActivity.class));
		// Tapping the subject icon finishes this screen and starts the subject picker in its
		// place.
		post.findViewById(R.id.imgSubject).performClick();
		assertTrue(post.isFinishing());
		TabSubjectActivity picker = Robolectric.buildActivity(TabSubjectActivity.class,
				shadowOf(post).getNextStartedActivity()).setup().get();
		assertEquals("选择专题", text(picker, R.id.tvTitle));
		ListView list = ((PullToRefreshListView) picker.findViewById(R.id.main_refresh_list)).getRefreshableView();
		// The list is filled once the subjects arrive; only rows on screen are children, header
		// rows included, which is why rows without a name label are skipped.
		waitUntil(() -> list.getAdapter() != null);
		// only the subjects that take posts, newest first
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.labName);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		assertEquals(List.of("段子手大赛", "每日一笑", "霸友秀"), names);
		// The position of the first data row after the headers; clicking it picks the first
		// subject, "段子手大赛".
		int at = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(at), at, 0);
		assertTrue(picker.isFinishing());
		PostArticleActivity chosen = open(shadowOf(picker).getNextStartedActivity());
		// The new screen opens with the chosen subject as a #…# tag in its text box.
		assertEquals("#段子手大赛#", text(chosen, R.id.txtComment));
		submit(chosen, "我的段子来参赛了");
		waitUntil(() -> chosen.isFinishing());
		assertEquals("段子手大赛", pending().getJSONObject(0).getString("Subject"));
	}

	/**
	 * The microphone: a 440 Hz tone, stereo at 44100 Hz, for the given seconds, then nothing; like the
	 * audio device, it posts the position notification each time another second of frames has been read.
	 */
	private AtomicInteger microphone(final int seconds) {
		// Counts the frames handed out so far, a frame being one left and one right sample;
		// record() waits on this counter until every frame has been read.
		final AtomicInteger frames = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				// Once the given seconds are used up, the source answers 0 samples after a short
				// sleep, so a reading loop keeps polling without spinning.
				int done = frames.get();
				if (done >= seconds * RATE) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
					return 0;
				}
				// size counts shorts, so at most size/2 frames fit, capped at what remains; for
				// example, size 4096 gives at most 2048 frames.
				int n = Math.min(size / 2, seconds * RATE - done);
				for (int i = 0; i < n; i++) {
					// A 440 Hz sine at amplitude 8000, its phase taken from the overall frame
					// index so that successive reads join without a jump; both channels get the
					// same value.
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (done + i) / RATE));
					buf[offset + 2 * i] = v;
					buf[offset + 2 * i + 1] = v;
				}
				frames.set(done + n);
				// True when this read crossed a whole second: with done 43000 and n 2048, 45048 /
				// 44100 is 1 against 0, so one position event is posted.
				if ((done + n) / RATE > done / RATE) {
					try {
						// Calls AudioRecord's private static event entry by reflection, as the
						// native layer would, with event code 3 for a new position, so listeners
						// registered for position updates are told.
						Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative", Object.class, int.class,
								int.class, int.class, Object.class);
						post.setAccessible(true);
						post.invoke(null, new WeakReference<AudioRecord>(record), 3, 0, 0, null); // NATIVE_EVENT_NEW_POS
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				// The count is returned in shorts, two per frame.
				return 2 * n;
			}
		});
		return frames;
	}

	/** Opens the voice screen with room on the storage, closing its photo chooser or picking a photo. */
	private PostAudioActivity openVoice(Intent intent, boolean photo) throws Exception {
		// Both storage roots report 100000 total, free and available blocks, so the screen sees
		// room to record.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// Every media source reports a duration of 10000 ms, so any MediaPlayer the screen
		// prepares has information to work with.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		PostAudioActivity rec = Robolectric.buildActivity(PostAudioActivity.class, intent).setup().get();
		idle();
		// The screen opens with a photo chooser dialog, which has to be answered or dismissed
		// before the recording controls are used.
		if (photo) {
			pickFromGallery(rec);
		} else {
			ShadowDialog.getLatestDialog().dismiss();
		}
		return rec;
	}

	private void record(final PostAudioActivity rec, int seconds) throws Exception {
		final AtomicInteger frames = microphone(seconds);
		rec.findViewById(R.id.btnRecord).performClick();
		// The expected timer text, for example "00:09" for 9 seconds; waiting for both this label
		// and the frame count ensures every second is recorded before stop is pressed.
		final String shown = String.format("00:%02d", seconds);
		waitUntil(() -> frames.get() >= seconds * RATE && text(rec, R.id.labRecordProgress).equals(shown));
		rec.findViewById(R.id.btnStop).performClick();
		// The play panel shows once the stopped recording is ready.
		waitUntil(() -> rec.findViewById(R.id.pnlPlay).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aVoicePostIsRecordedOverMusicPreviewedAndUploadedInTheBackground() throws Exception {
		login("qq2", "阿二");
		PostAudioActivity rec = openVoice(new Intent(app, PostAudioActivity.class).putExtra("Subject", "每日一笑"), true);
		final HorizontalListView tracks = (HorizontalListView) rec.findViewById(R.id.hlvMusic);
		// Tracks load asynchronously; more than one child means at least one track besides the
		// first item, which is checked to read "原声".
		waitUntil(() -> tracks.getAdapter() != null && tracks.getChildCount() > 1);
		assertEquals("原声", ((TextView) tracks.getChildAt(0).findViewById(R.id.labName)).getText().toString());
		// Picking position 1 chooses the first music track, which the server later reports as
		// MusicId 1.
		tracks.performItemClick(tracks.getChildAt(1), 1, 1);
		record(rec, 9);
		assertEquals("00:09", text(rec, R.id.labDuration));

		rec.findViewById(R.id.btnSubmit).performClick();
		// Submitting starts PostAudioOkActivity for a result, with the recording's and the music's
		// paths among its extras.
		Intent ok = shadowOf(rec).getNextStartedActivityForResult().intent;
		final File music = new File(ok.getStringExtra("MusicPath"));
		assertTrue(music.isFile());
		PostAudioOkActivity title = Robolectric.buildActivity(PostAudioOkActivity.class, ok).setup().get();
		// the preview plays the whole recording
		final AtomicLong played = new AtomicLong();
		// Counts the bytes written to any AudioTrack; the preview must write exactly the
		// recording's size.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		title.findViewById(R.id.btnPlay).performClick();
		final long recorded = new File(ok.getStringExtra("AudioPath")).length();
		// 9 s × 44100 frames × 2 channels × 2 bytes = 1587600 bytes.
		assertEquals(9L * RATE * 4, recorded);
		waitUntil(() -> played.get() == recorded);

		// the upload is queued a second after the screen opens, and sent once the post is titled
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Other services may have started in the meantime, so the loop skips them until it reaches
		// UploadAudioService.
		Intent add = shadowOf(app).getNextStartedService();
		while (!add.getComponent().getClassName().equals(UploadAudioService.class.getName())) {
			add = shadowOf(app).getNextStartedService();
		}
		assertEquals(UploadAudioService.ACTION_ADD, add.getAction());
		// The same service instance gets the add command first, start id 1, and the confirm
		// command later, start id 2, in the order the app sends them.
		ServiceController<UploadAudioService> service = Robolectric.buildService(UploadAudioService.class, add).create()
				.startCommand(0, 1);
		((EditText) title.findViewById(R.id.txtContent)).append("听听我唱的这首歌");
		title.findViewById(R.id.btnSubmit).performClick();
		Intent confirm = shadowOf(app).getNextStartedService();
		assertEquals(UploadAudioService.ACTION_CONFIRM, confirm.getAction());
		service.withIntent(confirm).startCommand(0, 2);
		// Polls the server until the post appears, then lets another second of main-looper time
		// pass so the screen can finish and show its toast.
		waitUntil(() -> pending().length() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(title.isFinishing());
		assertEquals(app.getString(R.string.post_article_post_success), ShadowToast.getTextOfLatestToast());

		JSONObject a = pending().getJSONObject(0);
		assertEquals("听听我唱的这首歌", a.getString("Content"));
		assertEquals("每日一笑", a.getString("Subject"));
		assertEquals(9, a.getJSONObject("Audio").getInt("Duration"));
		assertEquals(1, a.getJSONObject("Audio").getInt("MusicId"));
		assertTrue(a.has("Pic"));
		// the track was decoded and mixed in, looped under the voice; the server's MP3 decodes to the recording's length
		short[] voice = samples(new File(ok.getStringExtra("AudioPath")));
		short[] mixed = samples(new File(ok.getStringExtra("AudioPath") + ".raw"));
		short[] track = samples(new File(music.getPath() + ".pcm"));
		assertEquals(voice.length, mixed.length);
		int loudest = 0;
		for (int i = 0; i < mixed.length; i++) {
			assertEquals(voice[i] + track[i % track.length], mixed[i]);
			loudest = Math.max(loudest, Math.abs(track[i % track.length]));
		}
		// Rules out a silent track, for which voice plus zero would pass the loop trivially.
		assertTrue(loudest > 1000);
		File mp3 = tmp.newFile("served.mp3");
		Files.write(mp3.toPath(), download(a.getJSONObject("Audio").getString("Audio")));
		File pcm = new File(tmp.getRoot(), "served.pcm");
		// The served MP3 is decoded to PCM, and its size must be within a tenth of a second of the
		// recording: RATE * 4 / 10 = 17640 bytes.
		new Decode().decode(mp3.getPath(), pcm.getPath());
		assertTrue(Math.abs(pcm.length() - recorded) < RATE * 4 / 10);
	}

	@Test
	public void aPostUnderFiveCharactersIsRefusedAndNothingIsSent() throws Exception {
		login("qq1", "阿一");
		PostArticleActivity post = open(new Intent(app, PostArticleActivity.class).putExtra("Subject", "每日一笑"));
		// the subject tag does not count
		submit(post, "哈哈哈哈");
		// Four characters are under the five required, so the miss-content toast shows, the screen
		// stays open and the queue stays empty.
		assertEquals(app.getString(R.string.post_article_miss_content), ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
		assertEquals(0, pending().length());

		// a voice post needs eight seconds of recording and a title of five characters
		PostAudioActivity rec = openVoice(new Intent(app, PostAudioActivity.class), false);
		// Submitting before anything is recorded gives the miss-audio toast.
		rec.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.post_audio_miss_audio), ShadowToast.getTextOfLatestToast());
		record(rec, 3);
		rec.findViewById(R.id.btnSubmit).performClick();
		// Three seconds is below the eight required, so no title screen is started.
		assertEquals(app.getString(R.string.post_audio_short_audio), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(rec).getNextStartedActivityForResult());
		// The title screen is built directly with a 9 s duration and an empty file in AudioPath,
		// so only the title decides; "好听" has two characters.
		PostAudioOkActivity title = Robolectric.buildActivity(PostAudioOkActivity.class, new Intent(app,
				PostAudioOkActivity.class).putExtra("Duration", 9).putExtra("AudioPath", tmp.newFile("a.pcm").getPath()))
				.setup().get();
		((EditText) title.findViewById(R.id.txtContent)).append("好听");
		title.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.post_audio_content_miss), ShadowToast.getTextOfLatestToast());
		// Drains every service started so far; none of them may be a confirm, so the refused title
		// sent nothing.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			assertFalse(UploadAudioService.ACTION_CONFIRM.equals(started.getAction()));
		}
	}

	@Test
	public void aSubjectThatTakesNoPostsIsRefusedByTheServer() throws Exception {
		login("qq1", "阿一");
		// The server refuses new posts for this subject, and its message is shown in a dialog.
		PostArticleActivity post = open(new Intent(app, PostArticleActivity.class).putExtra("Subject", "往期精选"));
		submit(post, "这篇投给往期精选");
		// Waiting for the submit button to be visible again marks the end of the refused request.
		waitUntil(() -> post.findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE);
		assertEquals("这个专题现在不接受投稿", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.labMessage))
				.getText().toString());
		assertFalse(post.isFinishing());
		assertEquals(0, pending().length());
	}
}
