/*
 * Records a voice message while the record button is held and, on release, hands the finished AMR
 * file to NetworkService for upload under the watch serial saved at login. startRecord and
 * stopAndSend share the recorder and path fields. A press creates both; a release stops, releases
 * and clears the recorder, so a release with no working recorder does nothing. Each message handed
 * on adds a time line to the list through the adapter.
 */
package com.dralarel.xunbao.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.network.NetworkService;
import com.dralarel.xunbao.util.SysApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 语音留言：holding btn_rcd records the parent's voice; on release the file goes to the watch
 * through NetworkService, and the list shows the time of each message sent.
 */
public class SpeechActivity extends Activity {
	private Button btn_back;
	private Button btn_rcd;
	private ListView listview;
	/**
	 * Backs the adapter directly, so adding here and then calling notifyDataSetChanged is how a
	 * new line appears.
	 */
	private List<String> sent = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private MediaRecorder recorder;
	private String path;
	private String product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_speench);
		SysApplication.getInstance().addActivity(this);
		SharedPreferences sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		// The watch serial stored at login; a missing key gives the empty string.
		product = sp.getString("user_product", "").trim();

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_rcd = (Button) findViewById(R.id.btn_rcd);
		listview = (ListView) findViewById(R.id.listview);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sent);
		listview.setAdapter(adapter);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_rcd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					stopAndSend();
				}
				// Returning false leaves the event to the button's own handling as well, such as
				// its pressed state.
				return false;
			}
		});
	}

	private void startRecord() {
		// Named by the current millisecond, so each press writes a new file in app-private storage
		// instead of overwriting the last one.
		path = new File(getFilesDir(), System.currentTimeMillis() + ".amr").getPath();
		recorder = new MediaRecorder();
		// MediaRecorder needs the source, then the format, then the encoder and output file, all
		// set before prepare; another order throws IllegalStateException.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e("SpeechActivity", "录音失败", e);
			// Leaving recorder null here makes the matching release return at once in stopAndSend.
			recorder.release();
			recorder = null;
		}
	}

	private void stopAndSend() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Too short a press leaves no audio.
			Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
			return;
		} finally {
			// Runs on both paths, including the early return above, so the recorder is always
			// released and the next press starts from null.
			recorder.release();
			recorder = null;
		}
		// Type 2 tells NetworkService that the content is a file path; it queues the upload only
		// while a connection is open, and the list line below is added in any case.
		NetworkService.getInstance().sendUpload(2, product, path);
		sent.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " 已发送语音");
		adapter.notifyDataSetChanged();
	}
}
