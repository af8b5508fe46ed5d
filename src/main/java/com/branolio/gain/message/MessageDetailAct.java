package com.branolio.gain.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.util.TimeUtil;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailAct extends CodeGCActivity implements
		View.OnClickListener {
	private int msgId;
	private TextView titleView;
	private String titleValue;
	private TextView bodyView;
	private String bodyValue;
	private TextView timeView;
	private ImageButton backView;
	private TextView delView;
	public static final int MESSAGE_DEL = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_UNREAD = 3;
	private TextView unreadView;
	private int sendTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgId = getIntent().getIntExtra("msgId", -1);
		setContentView(R.layout.message_detail_activity);
		titleView = (TextView) findViewById(R.id.message_detail_activity_title);
		unreadView = (TextView) findViewById(R.id.message_detail_activity_unread);
		unreadView.setOnClickListener(this);
		bodyView = (TextView) findViewById(R.id.message_detail_activity_body);
		timeView = (TextView) findViewById(R.id.message_detail_activity_time);
		backView = (ImageButton) findViewById(R.id.message_detail_activity_back);
		backView.setOnClickListener(this);
		delView = (TextView) findViewById(R.id.message_detail_activity_del);
		delView.setOnClickListener(this);
		GetDataTask task = new GetDataTask();
		task.execute();
	}

	class GetDataTask extends AsyncTask<Void, Integer, Integer> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(MessageDetailAct.this, null,
					getResources().getString(R.string.loading_text), true,
					false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl("message");
			su.setServiceKey("pushno", "randcode", "uid", "mid");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
					.getRandCode(), GCApp.getUerVo().getUid(), msgId);

			ClientRequest client = new ClientRequest(
					MessageDetailAct.this.getApplicationContext());
			String json = client.getJsonByRest("GET", su.getServiceValue());

			if (json == null) {

				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode == 601) {
						return 601;
					} else if (nCode == 603) {
						return 603;
					} else if (nCode != 200) {
						return 2;
					}
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					titleValue = jsonArr.getString(0);
					bodyValue = jsonArr.getString(1);
					sendTime = jsonArr.getInt(2);
				} catch (JSONException e) {
					e.printStackTrace();

					return 2;
				}

				return 0;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == 0) {
				initValue();
			} else if (result == 2) {
				Toast.makeText(MessageDetailAct.this, "数据获取失败",
						Toast.LENGTH_SHORT).show();
			} else if (result == 601) {
				error601Finish();
			} else if (result == 603) {
				error603Finish();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	private void initValue() {
		titleView.setText(titleValue);
		bodyView.setText(bodyValue);
		String time = TimeUtil
				.getStrTimeFromLong(((long) sendTime) * 1000, "yyyy-MM-dd");
		timeView.setText(String.format(
				getResources().getString(R.string.message_send_time), time));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.message_detail_activity_back) {
			setResult(MESSAGE_READ);
			finish();
		} else if (v.getId() == R.id.message_detail_activity_del) {

			new AlertDialog.Builder(this)
					.setTitle("提醒")
					.setMessage("您确定删除此消息?")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DelDateTask task = new DelDateTask();
									task.execute();
								}
							}).show();
		}else if(v.getId() == R.id.message_detail_activity_unread){
			SetReadTask task = new SetReadTask();
			task.execute();
		}
	}

	class DelDateTask extends AsyncTask<Void, Integer, Integer> {

		private ProgressDialog pd;
		private String message = "操作失败,请检查网络链接";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(MessageDetailAct.this, null,
					getResources().getString(R.string.loading_text), true,
					false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl("message");
			su.setServiceKey("pushno", "randcode", "uid", "mid");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
					.getRandCode(), GCApp.getUerVo().getUid(), msgId);

			ClientRequest client = new ClientRequest(
					MessageDetailAct.this.getApplicationContext());
			String json = client.getJsonByRest("DELETE", su.getServiceValue());
			if (json == null) {

				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode == 601) {
						return 601;
					} else if (nCode == 603) {
						return 603;
					} else if (nCode != 200) {
						return 2;
					}
					JSONObject jsonObj1 = jsonObj.getJSONObject("data");
					int status = jsonObj1.optInt("status");
					message = jsonObj1.optString("message");
					if (status == 1) {
						return 0;
					} else if (status == 0) {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();

					return 2;
				}

				return 0;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == 0) {
				setResult(MESSAGE_DEL);
				Toast.makeText(MessageDetailAct.this, message,
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (result == 2) {
				Toast.makeText(MessageDetailAct.this, message,
						Toast.LENGTH_SHORT).show();
			} else if (result == 601) {
				error601();
			} else if (result == 603) {
				error603();
			}
		}

	}
	class SetReadTask extends AsyncTask<Void, Integer, Integer> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(MessageDetailAct.this, null,
					getResources().getString(R.string.loading_text), true,
					false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl("message");
			su.setServiceKey("pushno", "randcode", "uid", "isread", "mid");
			su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
					.getRandCode(), GCApp.getUerVo().getUid(), 0, msgId);

			ClientRequest client = new ClientRequest(
					MessageDetailAct.this.getApplicationContext());
			String json = client.getJsonByRest("PUT", su.getServiceValue());
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					if (nCode == 601) {
						return 601;
					} else if (nCode == 603) {
						return 603;
					} else if (nCode != 200) {
						return 2;
					}
					JSONObject jsonObj1 = jsonObj.getJSONObject("data");
					int status = jsonObj1.optInt("status");
					if (status == 0) {
						return 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();

					return 2;
				}
				return 0;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == 0) {
				setResult(MESSAGE_UNREAD);
				finish();
			} else if (result == 2) {
				Toast.makeText(MessageDetailAct.this, "操作失败",
						Toast.LENGTH_SHORT).show();
			} else if (result == 601) {
				error601();
			} else if (result == 603) {
				error603();
			}
		}

	}

	@Override
	public void onBackPressed() {
		setResult(MESSAGE_READ);
		super.onBackPressed();
	}

}
