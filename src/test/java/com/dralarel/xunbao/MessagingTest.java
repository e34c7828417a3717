package com.dralarel.xunbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dralarel.xunbao.activity.LoginActivity;
import com.dralarel.xunbao.activity.MainActivity;
import com.dralarel.xunbao.activity.SpeechActivity;
import com.dralarel.xunbao.network.NetworkService;
import com.dralarel.xunbao.push.example.UtilsPush;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MessagingTest extends AppHarness {

	@Test
	public void voiceMessageReachesTheWatchByteForByte() throws Exception {
		MainActivity main = logIn();
		click(main, R.id.function_yuyin);
		SpeechActivity speech = follow(main, SpeechActivity.class);
		View record = speech.findViewById(R.id.btn_rcd);
		touch(record, MotionEvent.ACTION_DOWN);
		// What the device's recorder would have written while the button is held.
		byte[] voice = new byte[1234];
		for (int i = 0; i < voice.length; i++) voice[i] = (byte) "#!AMR\n@$\u00ff\r".charAt(i % 10);
		Files.write(Paths.get((String) field(speech, "path")), voice);
		touch(record, MotionEvent.ACTION_UP);
		waitUntil(() -> backend.voiceMessage(DEMO_SERIAL) != null);
		assertArrayEquals(voice, backend.voiceMessage(DEMO_SERIAL));
		ListView list = speech.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().endsWith(" 已发送语音"));
	}

	@Test
	public void restartNetServerReconnectsAndTellsTheWatchAgain() throws Exception {
		MainActivity main = logIn();
		// to the voice screen and back: the main screen's handler calls its own onDestroy()
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		click(main, R.id.function_yuyin);
		system.callActivityOnPause(main);
		follow(main, SpeechActivity.class).finish();
		system.callActivityOnResume(main);
		system.callActivityOnPause(main);
		system.callActivityOnResume(main);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(NetworkService.ACTION)).stream()
				.filter(r -> r instanceof MainActivity.MyReceiver).count());
		Socket before = socket();
		assertTrue(backend.sendToApp(DEMO_SERIAL, "0005", "restart netServer"));
		waitUntil(() -> before.isClosed() && socket() != null);
		// The server reaches the app on the new connection, which it knows from its "0000".
		waitUntil(() -> backend.sendToApp(DEMO_SERIAL, "0001", "ping") && logged("文字内容", "ping"));
		assertTrue(backend.isOnline(DEMO_SERIAL));
	}

	@Test
	public void restartWithTheServerGoneToasts() throws Exception {
		logIn();
		settle();
		assertTrue(backend.sendToApp(DEMO_SERIAL, "0005", "restart netServer"));
		long deadline = System.currentTimeMillis() + 15000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
			Thread.sleep(5); // until the message is in, not yet handled
		}
		backend.stop();
		waitUntil(() -> ShadowToast.showedToast("failed to connect to Server"));
		assertFalse(NetworkService.getInstance().getIsConnected());
	}

	@Test
	public void otherServerFlagsReachTheReceiverWithoutHarm() throws Exception {
		MainActivity main = logIn();
		Socket before = socket();
		String[][] frames = { { "0005", "hello" }, { "0006", "x" }, { "0001", "text" }, { "0002", "picture" },
				{ "0003", "link" }, { "0004", "picture+link" } };
		for (String[] frame : frames) assertTrue(backend.sendToApp(DEMO_SERIAL, frame[0], frame[1]));
		waitUntil(() -> logged("图片加网址连接", "picture+link"));
		assertTrue(logged("文字内容", "text") && logged("图片内容", "picture") && logged("链接内容", "link"));
		settle();
		assertSame(before, socket());
		assertTrue(backend.isOnline(DEMO_SERIAL));
		assertFalse(main.isFinishing());
		assertFalse(ShadowToast.showedToast("failed to connect to Server"));
	}

	@Test
	public void pushMessageIsLoggedAndOpensTheMainScreen() {
		UtilsPush.logStringCache = "";
		loggedInAsDemo();
		push("hello", null);
		assertTrue(UtilsPush.logStringCache, UtilsPush.logStringCache.matches("\\d\\d-\\d\\d-\\d\\d: 透传消息 message=\"hello"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void pushWithoutProductOrWhileAwayOnlyLogs() {
		UtilsPush.logStringCache = "";
		push("one", "{\"mykey\":\"v\"}");
		assertNull(shadowOf(app).getNextStartedActivity());
		loggedInAsDemo();
		prefs().edit().putString("isOut", "false").commit();
		push("two", "not json");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(UtilsPush.logStringCache, UtilsPush.logStringCache
				.matches("\\d\\d-\\d\\d-\\d\\d: 透传消息 message=\"one\n\\d\\d-\\d\\d-\\d\\d: 透传消息 message=\"two"));
	}

	private MainActivity logIn() {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.account, "demo");
		type(login, R.id.password, "123456");
		click(login, R.id.login);
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null && backend.isOnline(DEMO_SERIAL));
		return follow(login, MainActivity.class);
	}

	private void push(String message, String customContent) {
		app.sendBroadcast(new Intent("com.baidu.frontia.api.MESSAGE").putExtra("message", message)
				.putExtra("custom_content", customContent));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Socket socket() {
		return (Socket) field(NetworkService.getInstance(), "socket");
	}

	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
