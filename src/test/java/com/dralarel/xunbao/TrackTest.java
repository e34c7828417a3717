package com.dralarel.xunbao;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.dralarel.xunbao.activity.FunctionActivity;
import com.dralarel.xunbao.activity.RunningTrackActivity;
import com.dralarel.xunbao.activity.TrajectoryActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrackTest extends AppHarness {
	private HttpServer server;
	private volatile String reply;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void runningTrackDrawsRangesAndPlaysPausesResumesReplays() throws InterruptedException {
		backend.report(DEMO_SERIAL, 116.4020, 39.9120);
		backend.report(DEMO_SERIAL, 116.4030, 39.9130);
		RunningTrackActivity r = openTrack();
		waitUntil(() -> overlays(r).size() == 3);
		assertEquals(new LatLng(39.9130, 116.4030), last(line(r)));
		click(r, R.id.rb_btn2);
		waitUntil(() -> line(r) != null && line(r).size() == 11);
		assertEquals(new LatLng(39.9215, 116.3872), line(r).get(0));
		assertEquals(R.drawable.icon_st, icon(overlays(r).get(0)));
		assertEquals(R.drawable.icon_en, icon(overlays(r).get(2)));
		assertEquals(new LatLng(39.9130, 116.4030), ((MarkerOptions) overlays(r).get(2).getOptions()).getPosition());
		click(r, R.id.rb_btn3);
		waitUntil(() -> line(r) != null && line(r).size() == 16);
		assertEquals(new LatLng(39.9290, 116.4310), line(r).get(0));
		click(r, R.id.rb_btn2);
		waitUntil(() -> line(r) != null && line(r).size() == 11);
		click(r, R.id.play_route);
		waitUntil(() -> goals(r) == 1);
		click(r, R.id.play_route);
		assertEquals("继续播放", text(r, R.id.play_route));
		assertEquals(View.VISIBLE, r.findViewById(R.id.rplay_route).getVisibility());
		waitUntil(() -> goals(r) == 0);
		int paused = overlays(r).size();
		settle();
		assertEquals(paused, overlays(r).size());
		click(r, R.id.play_route);
		assertEquals("停止", text(r, R.id.play_route));
		pauseAndResumeAtOnce(r);
		waitUntil(() -> text(r, R.id.play_route).equals("播放完毕"));
		click(r, R.id.rplay_route);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.rplay_route).getVisibility());
		waitUntil(() -> text(r, R.id.play_route).equals("播放完毕"));
		// start marker, 9 middle points with a segment and a trail circle each, last segment, end marker
		assertEquals(21, overlays(r).size());
		assertEquals(R.drawable.icon_en, icon(overlays(r).get(20)));
		waitUntil(() -> new LatLng(39.9130, 116.4030).equals(map(r).getCenter()));
	}

	/** The delay stays in 300..2000 ms: inc hides at 2000, add hides at 300. */
	@Test
	public void playbackSpeedBounds() {
		RunningTrackActivity r = openTrack();
		assertEquals(View.INVISIBLE, r.findViewById(R.id.add).getVisibility());
		for (int i = 0; i < 17; i++) {
			click(r, R.id.inc);
		}
		assertEquals("速度：2000ms", text(r, R.id.play_rate));
		assertEquals(View.INVISIBLE, r.findViewById(R.id.inc).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.add).getVisibility());
		click(r, R.id.add);
		assertEquals(View.VISIBLE, r.findViewById(R.id.inc).getVisibility());
		for (int i = 0; i < 16; i++) {
			click(r, R.id.add);
		}
		assertEquals("速度：300ms", text(r, R.id.play_rate));
		assertEquals(View.INVISIBLE, r.findViewById(R.id.add).getVisibility());
	}

	/** No track, a one-point track, timeLong and timeError each end in their dialog. */
	@Test
	public void runningTrackReplies() throws IOException {
		prefs().edit()
				.putString("user_product", "86000000000003").commit();
		RunningTrackActivity r = launch(RunningTrackActivity.class);
		assertDialog("该时间段没有相应的行踪记录");
		click(r, R.id.play_route); // no track: nothing to play
		assertEquals("播放轨迹", text(r, R.id.play_route));
		backend.report("86000000000003", 116.40, 39.91);
		click(r, R.id.rb_btn2);
		assertDialog("该时间段没有相应的行踪记录");
		assertEquals(0, overlays(r).size());
		backend.stop();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", ex -> {
			byte[] body = reply.getBytes(UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		reply = "timeLong";
		click(r, R.id.rb_btn3);
		assertDialog("一周之前的数据不供查询");
		reply = "timeError";
		click(r, R.id.rb_btn1);
		assertDialog("请按要求填写正确的时间顺序");
		server.stop(0);
		click(r, R.id.rb_btn2);
		waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "网络异常，请稍候重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void trajectoryReplaysTrackSavedByRunningTrack() {
		TrajectoryActivity none = Robolectric.buildActivity(TrajectoryActivity.class).setup().get();
		click(none, R.id.play_route); // no saved track yet
		assertEquals("播放轨迹", text(none, R.id.play_route));
		RunningTrackActivity r = openTrack();
		click(r, R.id.rb_btn2);
		waitUntil(() -> line(r) != null && line(r).size() == 9);
		// Nothing in the app starts it; it is opened as the system would, by its manifest entry.
		TrajectoryActivity t = Robolectric.buildActivity(TrajectoryActivity.class,
				new Intent(app, TrajectoryActivity.class)).setup().get();
		waitUntil(() -> overlays(t).size() == 3);
		assertEquals(line(r).toString(), line(t).toString());
		click(t, R.id.play_route);
		waitUntil(() -> text(t, R.id.play_route).equals("播放完毕"));
		assertEquals(View.VISIBLE, t.findViewById(R.id.rplay_route).getVisibility());
		assertEquals(1 + 7 * 2 + 2, overlays(t).size());
		assertEquals(R.drawable.icon_st, icon(overlays(t).get(0)));
		assertEquals(R.drawable.icon_en, icon(overlays(t).get(16)));
		click(t, R.id.rplay_route);
		pauseAndResumeAtOnce(t);
	}

	/** A pause and a resume while the paused player still sleeps on a point leave one player running. */
	private void pauseAndResumeAtOnce(Activity a) {
		waitUntil(() -> goals(a) == 1);
		click(a, R.id.play_route);
		click(a, R.id.play_route);
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("$playRoutRun")).count() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("停止", text(a, R.id.play_route));
	}

	private RunningTrackActivity openTrack() {
		loggedInAsDemo();
		FunctionActivity f = launch(FunctionActivity.class);
		click(f, R.id.ib_guiji);
		return follow(f, RunningTrackActivity.class);
	}

	private void assertDialog(String message) {
		// The loading dialog is a ProgressDialog, an AlertDialog too: wait for the reply's own dialog.
		waitUntil(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing();
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !d.isShowing());
	}

	private static List<Overlay> overlays(Activity a) {
		return map(a).getOverlays();
	}

	/** The points of the first line on the map (the whole track while it is drawn still). */
	private static List<LatLng> line(Activity a) {
		for (Overlay o : overlays(a)) {
			if (o.getOptions() instanceof PolylineOptions) {
				return ((PolylineOptions) o.getOptions()).getPoints();
			}
		}
		return null;
	}

	private static LatLng last(List<LatLng> points) {
		return points.get(points.size() - 1);
	}

	private static int icon(Overlay o) {
		return ((MarkerOptions) o.getOptions()).getIcon().getResourceId();
	}

	private static int goals(Activity a) {
		int n = 0;
		for (Overlay o : overlays(a)) {
			if (o.getOptions() instanceof MarkerOptions && icon(o) == R.drawable.goal) {
				n++;
			}
		}
		return n;
	}

}
