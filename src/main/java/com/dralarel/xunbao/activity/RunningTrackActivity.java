/*
 * Shows a device's movement track for a chosen time span on a Baidu map and replays it point by
 * point. Picking a radio button sets startTime and endTime, posts them with the stored serial
 * number to the server, and for a JSON array of two or more points saves the reply to a private
 * file, reads it back into list, and has showTrack draw start marker, route and end marker. The
 * play, resume and replay buttons start a playRoutRun thread that walks resultPoints from play_i,
 * sleeping playtime ms per point. That thread and the UI share play_i, isPlay and the thread's
 * flag, which is how pausing and resuming work.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * The date pattern is formatted with the default locale, which is what this lint suppression
 * covers.
 */
@SuppressLint("SimpleDateFormat")
public class RunningTrackActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
	private Context mContext;
	private MapView mMapView;
	/**
	 * One map per track point, with "longitude" and "latitude" kept as strings; filled by
	 * FillDataToMap and read by showTrack.
	 */
	private List<HashMap<String, Object>> list;
	/**
	 * Points in server order, null until the first track loads; the playback thread reads it while
	 * the UI thread can replace it.
	 */
	private List<LatLng> resultPoints;
	private Button playRoute, playRate, add, inc, rePlayRoute;
	private playRoutRun thread;
	/**
	 * Delay per point in ms, kept between 300 and 2000 by the inc and add buttons: inc makes
	 * playback slower, add makes it faster.
	 */
	private int playtime = 300; // 播放轨迹的速度
	private RadioGroup mRg;
	private String startTime, endTime;
	private SimpleDateFormat sdf;
	private SharedPreferences sp;
	private Handler mHandler, mHandler1;
	private String product;
	private BaiduMap mBaiduMap = null;
	/**
	 * smap and emap hold the start and end point maps; map is reused by the background parsing
	 * loop.
	 */
	private HashMap smap, emap, map;
	/**
	 * "play" or "stop"; the playback thread checks it before each point.
	 */
	private String isPlay = null;
	/**
	 * Index of the last point drawn by playback; resume continues from it and only rePlayRoute
	 * resets it to 0.
	 */
	private int play_i = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.running_track_layout);
		SysApplication.getInstance().addActivity(this);
		mContext = this;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// 从本地SharedPreferences中获取设备序列号，以便查询位置信息
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		// Sent as serialNumber in every query; empty when nothing was stored under "user_product".
		product = sp.getString("user_product", "").trim();

		initView();
	}

	private void initView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		playRoute = (Button) findViewById(R.id.play_route);
		playRate = (Button) findViewById(R.id.play_rate);
		playRate.setText("速度：" + playtime + "ms");
		add = (Button) findViewById(R.id.add);
		inc = (Button) findViewById(R.id.inc);
		add.setVisibility(View.INVISIBLE);
		rePlayRoute = (Button) findViewById(R.id.rplay_route);

		mBaiduMap = mMapView.getMap();
		
		// Index 2 is removed before index 1 so that index 1 still names the same child; the
		// reverse order would remove a different view.
		mMapView.removeViewAt(2);
		mMapView.removeViewAt(1);
		
		// Created on the UI thread so the playback thread can report the end: it sends 1 after the
		// last point, and the "播放完毕" text makes playRoute ignore clicks until rePlayRoute is used.
		mHandler1 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					playRoute.setText("播放完毕");
					rePlayRoute.setVisibility(View.VISIBLE);
				}
			}
		};

		playRoute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button text is the playback state. "播放轨迹" starts from play_i, "停止" pauses
				// and "继续播放" resumes. Any other text, such as "播放完毕", makes a click do nothing, so
				// these literals must match the setText calls exactly. Before a track is loaded
				// there is nothing to play.
				if (playRoute.getText().toString().equals("播放轨迹") && resultPoints != null) {
					isPlay = "play";
					mBaiduMap.clear();
					// Clearing removes the static route; the thread redraws from play_i, which is
					// 0 unless a replay or pause left it elsewhere.
					thread = new playRoutRun(true);
					thread.setFlag(true);
					thread.start();
					playRoute.setText("停止");
				} else if (playRoute.getText().toString().equals("停止")) {
					playRoute.setText("继续播放");
					isPlay = "stop";
					// The old thread stops before its next point, but a point already sleeping
					// still finishes and removes its marker.
					thread.setFlag(false);
					rePlayRoute.setVisibility(View.VISIBLE);
				} else if (playRoute.getText().toString().equals("继续播放")) {
					playRoute.setText("停止");
					isPlay = "play";
					// A Thread cannot be started twice, so resuming makes a new one; it restarts
					// at play_i, redrawing the last point shown.
					thread = new playRoutRun(true);
					thread.setFlag(true);
					thread.start();
					rePlayRoute.setVisibility(View.INVISIBLE);
				}
			}
		});

		rePlayRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPlay = "play";
				// Replay clears every overlay and restarts from the first point.
				mBaiduMap.clear();
				play_i = 0;
				thread = new playRoutRun(true);
				thread.setFlag(true);
				thread.start();
				playRoute.setText("停止");
				rePlayRoute.setVisibility(View.INVISIBLE);
			}
		});

		inc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: at 1900 a click gives 2000, which is above 1900, so inc is hidden and
				// the delay cannot pass 2000.
				playtime = playtime + 100;
				playRate.setText("速度：" + playtime + "ms");
				add.setVisibility(View.VISIBLE);
				if (playtime > 1900) {
					inc.setVisibility(View.INVISIBLE);
				}
			}
		});
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: at 400 a click gives 300, which is below 400, so add is hidden and the
				// delay cannot drop under 300.
				playtime = playtime - 100;
				playRate.setText("速度：" + playtime + "ms");
				if (playtime < 2000) {
					inc.setVisibility(View.VISIBLE);
				}
				if (playtime < 400) {
					add.setVisibility(View.INVISIBLE);
					inc.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mRg = (RadioGroup) findViewById(R.id.rg_tracking);
		mRg.setOnCheckedChangeListener(this);
		RadioButton r = (RadioButton) findViewById(R.id.rb_btn1);
		// The listener is set first, so checking rb_btn1 runs onCheckedChanged and loads today's
		// track when the screen opens.
		r.setChecked(true);
	}

	// 根据所选的时间段查询轨迹
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		endTime = sdf.format(new Date(System.currentTimeMillis()));// 获取当前时间
		switch (checkedId) {
		case R.id.rb_btn1:
			// The text before the space is the date, so the span runs from midnight today to now.
			startTime = endTime.substring(0, endTime.indexOf(" ")).trim() + " 00:00:00";
			break;
		case R.id.rb_btn2:
			// 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms; the seven-day value 604,800,000 also fits
			// in an int.
			startTime = sdf.format(new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000));
			break;
		case R.id.rb_btn3:
			startTime = sdf.format(new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000));
			break;
		default:
			startTime = endTime;
			break;
		}
		// A running playback is paused through the button's own click path before the track can be
		// replaced.
		if (playRoute != null && playRoute.getText().toString().equals("停止")) {
			playRoute.performClick();
		}
		GetLocationInfoFromNet();
	}

	ProgressDialog progressDialog;

	private void GetLocationInfoFromNet() {
		// Dismissed by mHandler, which both the success and failure callbacks signal with message
		// 1.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在加载！");
		progressDialog.show();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					progressDialog.dismiss();
				}
			}
		};

		AjaxParams params = new AjaxParams();
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		params.put("serialNumber", product);
		FinalHttp fh = new FinalHttp();
		// The reply is either a plain marker string or a JSON array of points with "lon" and "lat"
		// fields.
		fh.post(Constants.getUrl() + "movement/searchMovement.action", params, new AjaxCallBack<Object>() {

			public void onLoading(long total, long current) {

			}

			@SuppressLint("ShowToast")
			@Override
			public void onSuccess(Object t) {
				Log.e("shuju", "shi" + t.toString());
				mHandler.sendEmptyMessage(1);
				// The server answers with fixed strings for no data, a span older than a week and
				// a start after the end; anything else is parsed as a JSON array.
				if (t.toString().equals("没有行踪轨迹")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RunningTrackActivity.this);
					builder.setMessage("该时间段没有相应的行踪记录");
					builder.setTitle("提示");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else if (t.toString().equals("timeLong")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RunningTrackActivity.this);
					builder.setMessage("一周之前的数据不供查询");
					builder.setTitle("提示");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else if (t.toString().equals("timeError")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RunningTrackActivity.this);
					builder.setMessage("请按要求填写正确的时间顺序");
					builder.setTitle("提示");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					JSONArray array = new JSONArray(t.toString());
					// A track needs two points: with one, its only index would be the last, and
					// playback's last-point branch would read index i - 1 = -1.
					if (array.length() <= 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(RunningTrackActivity.this);
						builder.setMessage("该时间段没有相应的行踪记录");
						builder.setTitle("提示");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						// 开始写数据
						FileOutputStream fos = null;
						try {
							// MODE_PRIVATE replaces any earlier "shu.txt"; FillDataToMap then
							// reads the same bytes back to build list.
							fos = openFileOutput("shu.txt", Context.MODE_PRIVATE);
							fos.write(t.toString().getBytes());
							fos.close();
							// 转换成集合
							FillDataToMap();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							Log.e("RuningTrackActivity", "获取到查询数据。。。。。。。");
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				mHandler.sendEmptyMessage(1);
				Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/*
	 * 查询当前获取到的数据
	 */
	private void FillDataToMap() {
		try {
			// Reads the whole file in 1024-byte chunks; bos.toString() decodes with the default
			// charset, matching getBytes() on write.
			FileInputStream fis = openFileInput("shu.txt");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = fis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			bos.close();
			fis.close();
			JSONArray array = new JSONArray(bos.toString());
			// 开始获取数据
			list = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = (JSONObject) array.get(i);
				// Values stay strings here and are parsed to doubles in showTrack.
				String longitude = obj.getString("lon");
				String latitude = obj.getString("lat");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("longitude", longitude);
				map.put("latitude", latitude);
				list.add(map);
			}
			showTrack();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Only a running playback has to be stopped, so the thread does not keep drawing on a
		// destroyed map.
		if (playRoute.getText().toString().equals("停止")) {
			isPlay = "stop";
			thread.setFlag(false);
		}
		mMapView.onDestroy();
		super.onDestroy();
	}

	/*
	 * 将获得到的数据显示在地图上
	 */
	private void showTrack() {
		this.mBaiduMap.clear();
		// Building LatLng objects runs in doInBackground; drawing waits for onPostExecute on the
		// UI thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// LatLng takes latitude first, so each point is built as (lat, lon) from the
				// stored strings.
				resultPoints = new ArrayList<LatLng>();

				for (int i = 0; i < list.size(); i++) {
					map = list.get(i);
					Double lon = Double.valueOf(map.get("longitude").toString().trim());
					Double lat = Double.valueOf(map.get("latitude").toString().trim());
					LatLng point = new LatLng(lat, lon);
					resultPoints.add(point);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The map is first centred on the last point, then set to zoom 19 on that same
				// point.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(
						new LatLng(Double.parseDouble(list.get(list.size() - 1).get("latitude").toString().trim()), Double
								.parseDouble(list.get(list.size() - 1).get("longitude").toString().trim())));
				mBaiduMap.setMapStatus(u);
				LatLng point = new LatLng(
						Double.parseDouble(list.get(list.size() - 1).get("latitude").toString().trim()), Double
								.parseDouble(list.get(list.size() - 1).get("longitude").toString().trim()));
				MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLngZoom(point, 19);
				mBaiduMap.setMapStatus(u1);

				// 起点
				smap = list.get(0);
				Double startLon = Double.valueOf(smap.get("longitude").toString().trim());
				Double startLat = Double.valueOf(smap.get("latitude").toString().trim());
				LatLng StartPoint = new LatLng(startLat, startLon);
				OverlayOptions start = new MarkerOptions().position(StartPoint).zIndex(5)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_st));
				mBaiduMap.addOverlay(start);

				// 路线
				OverlayOptions ooPolyline = new PolylineOptions().width(3).color(0xAAF033E9).points(resultPoints);
				// The route is one polyline through all points; playback clears it and redraws it
				// segment by segment with a different colour constant.
				mBaiduMap.addOverlay(ooPolyline);

				// 终点
				emap = list.get(list.size() - 1);
				Double endLon = Double.valueOf(emap.get("longitude").toString().trim());
				Double endLat = Double.valueOf(emap.get("latitude").toString().trim());
				LatLng endPoint = new LatLng(endLat, endLon);
				OverlayOptions end = new MarkerOptions().position(endPoint).zIndex(5)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_en));
				mBaiduMap.addOverlay(end);

				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * 重画轨迹
	 */
	class playRoutRun extends Thread {
		/**
		 * volatile, so setFlag called on the UI thread is seen by the running loop.
		 */
		volatile boolean flag = false;

		public playRoutRun(boolean flag) {
			this.flag = flag;
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			// flag is checked before each point, so setFlag(false) ends this thread even when a
			// new one has set isPlay back to "play" while it slept. The loop also stops when
			// isPlay becomes "stop".
			if (flag == true) {
				// Example with 5 points and play_i 2: i = 2 and 3 draw a segment from the previous
				// point, a moving goal marker and a circle; i = 4 draws the last segment and end
				// marker and posts the finished message.
				for (int i = play_i; flag && i < resultPoints.size(); i++) {
					if (isPlay.equals("play")) {
						try {
							LatLng point = resultPoints.get(i);
							// The last-point test comes first, so i == 0 draws only the start
							// marker, and that is reached only when play_i is 0.
							if (i == resultPoints.size() - 1) {
								List<LatLng> points = new ArrayList<LatLng>();
								points.add(resultPoints.get(i - 1));
								points.add(resultPoints.get(i));
								OverlayOptions ooPolyline = new PolylineOptions().width(3).color(0xAA499BF7)
										.points(points);
								mBaiduMap.addOverlay(ooPolyline);
								OverlayOptions ooA = new MarkerOptions()
										.position(point)
										.zIndex(5)
										.title("目标")
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.icon_en));
								mBaiduMap.addOverlay(ooA);
								mHandler1.sendEmptyMessage(1);
							} else if (i == 0) {
								OverlayOptions ooA = new MarkerOptions()
										.position(point)
										.zIndex(5)
										.title("目标")
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.icon_st));
								mBaiduMap.addOverlay(ooA);
							} else {
								List<LatLng> points = new ArrayList<LatLng>();
								points.add(resultPoints.get(i - 1));
								points.add(resultPoints.get(i));
								OverlayOptions ooPolyline = new PolylineOptions().width(3).color(0xAA499BF7)
										.points(points);
								mBaiduMap.addOverlay(ooPolyline);
								OverlayOptions ooA = new MarkerOptions()
										.position(point)
										.zIndex(5)
										.title("目标")
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.goal));
								Marker mMarker = (Marker) (mBaiduMap.addOverlay(ooA));
								OverlayOptions ooCircle = new CircleOptions()
										.fillColor(0xAAFEBEFB)
										.center(resultPoints.get(i - 1))
										.stroke(new Stroke(1, 0xAA499BF7)).radius(2);
								mBaiduMap.addOverlay(ooCircle);
								// The goal marker stays for playtime ms and is then removed, while
								// the segment and circle remain, so the marker seems to move along
								// the route.
								sleep(playtime);
								mMarker.remove();
							}
							MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLngZoom(point, 19);
							mBaiduMap.setMapStatus(u1);

							// Stored after the point is drawn, so a resumed thread begins by
							// redrawing this point.
							play_i = i;

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if (isPlay.equals("stop")) {
						break;
					}
				}
			}
		}
	}
}
