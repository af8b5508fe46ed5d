/*
 * Lets the user pick up to three previously published enquiries and send them to the recipient
 * given by the securityCode intent extra. onCreate reads the extras, wires the views and starts
 * GetDateTask, which fetches the enquiry list off the main thread and appends it to the shared
 * list that EnquiryAdapter renders. Item clicks toggle each entry's isCheck flag while selectedNum
 * caps the selection. The send button starts AddEnquiryTask, which posts every checked entry
 * through addEnquiry one request at a time. Server codes 601 and 603 are handed to the base
 * activity's error handlers.
 */
package com.branolio.gain.product;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.OldEnquiryEntityVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductEnquiryList extends CodeGCActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;

	private EnquiryAdapter adapter;

	private TextView contactsView;

	private TextView companyView;

	private TextView sendView;

	private ProgressDialog pd;

	/**
	 * Sent as the recid parameter of both the list request and every send request.
	 */
	private String securityCode;
	
	private String contactsName;
	
	private String companyName;

	/**
	 * Shared by the adapter, the click handler and both tasks; each entry's isCheck flag is the
	 * selection state, so the rows and the send task read the same objects.
	 */
	private List<OldEnquiryEntityVo> list = new ArrayList<OldEnquiryEntityVo>();

	private boolean addSuccess = true;

	/**
	 * Number of entries whose isCheck is true, kept in step by onItemClick and held within 0 to 3.
	 */
	private int selectedNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_activity_old_enquiry);
		securityCode = this.getIntent().getStringExtra("securityCode");
		contactsName = this.getIntent().getStringExtra("contactsName");
		companyName = this.getIntent().getStringExtra("companyName");
		bindActivity(this);
		initView();
		initListener();
		// The adapter is attached before the load task starts, so the list shows empty until
		// GetDateTask fills list and calls notifyDataSetChanged.
		adapter = new EnquiryAdapter();
		listView.setAdapter(adapter);
		GetDateTask task = new GetDateTask();
		task.execute();
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		showArrowLeft();
		setTitleText("选择询价单");
		listView = (ListView) findViewById(R.id.product_activity_old_enquiry_list);
		contactsView = (TextView) findViewById(R.id.product_activity_old_enquiry_contacts_value);
		companyView = (TextView) findViewById(R.id.product_activity_old_enquiry_company_value);
		sendView = (TextView) findViewById(R.id.product_activity_old_enquiry_send);
		contactsView.setText(contactsName);
		companyView.setText(companyName);
	}

	private void initListener() {
		setArrowLeftClickListener(this);
		listView.setOnItemClickListener(this);
		sendView.setOnClickListener(this);
	}

	private void releaseEnquiry() {
		if (addSuccess) {
			for (int i = 0; i < list.size(); i++) {
				AddEnquiryTask addEnquiry = new AddEnquiryTask();
				if (list.get(i).isCheck) {
					addEnquiry.execute();
				}
				pd.dismiss();
				finish();
			}
		}
	}

	/**
	 * Blocks on the network on the calling thread, so it is called from
	 * AddEnquiryTask.doInBackground. Keys and values are paired by position, so the eleven keys
	 * and eleven values must stay in the same order; numbers become strings by appending an empty
	 * string. Returns the raw response, which may be null.
	 */
	private String addEnquiry(OldEnquiryEntityVo enquiry) {
		ServiceUrl su = new ServiceUrl("newenqtosup");
		su.setServiceKey("pushno", "randcode", "uid", "recid", "proname",
				"buycount", "unit", "period", "contact", "tel", "buydesc");
		su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(),
				GCApp.getUerVo().getUid() + "", securityCode,
				enquiry.getEnquiryName(), enquiry.getBuyNum() + "",
				enquiry.getUnit(), enquiry.getValidity() + "",
				enquiry.getContactsName(), enquiry.getTelephone(),
				enquiry.getRemark());
		ClientRequest client = new ClientRequest(getApplicationContext());
		String json = client.getJson(su.getService(), su.getParams());
		return json;
	}

	/**
	 * Parses into its own loaded buffer on the worker thread and copies it into the shared list
	 * only in onPostExecute, so list itself is only modified on the main thread.
	 */
	class GetDateTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Shadows the activity's pd, so this loading dialog is separate from the send dialog that
		 * AddEnquiryTask stores in the outer field.
		 */
		private ProgressDialog pd;

		private List<OldEnquiryEntityVo> loaded = new ArrayList<OldEnquiryEntityVo>();

		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(ProductEnquiryList.this, null,
					getResources().getString(R.string.loading_text), true,
					false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServiceUrl su = new ServiceUrl("enqlisttosup");
			su.setServiceKey("pushno", "randcode", "uid", "recid");
			su.setServiceValue(GCApp.getPushId(),
					GCApp.getUerVo().getRandCode(),
					GCApp.getUerVo().getUid() + "", securityCode);

			ClientRequest client = new ClientRequest(getApplicationContext());
			String json = client.getJson(su.getServiceValue());
			// A null response becomes 2, which onPostExecute handles only by closing the dialog.
			if (json == null) {
				return 2;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(json);
					int nCode = jsonObj.optInt("code");
					// data.enqlist is read only for code 200.
					if (nCode == 601) {
						return 601;
					} else if (nCode == 603) {
						return 603;
					} else if (nCode == 200) {
						JSONObject jsonData = jsonObj.getJSONObject("data");
						JSONArray jsonArr = jsonData.getJSONArray("enqlist");
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject innerObj = jsonArr.getJSONObject(i);
							OldEnquiryEntityVo enquiry = new OldEnquiryEntityVo();
							enquiry.setBuyNum(innerObj.optInt("buycount"));
							enquiry.setContactsName(innerObj
									.optString("contact"));
							enquiry.setEndTime(innerObj.optInt("endtime"));
							enquiry.setEnquiryId(innerObj.optInt("eid"));
							enquiry.setEnquiryName(innerObj
									.optString("proname"));
							enquiry.setRestartTime(innerObj
									.optInt("repubtime"));
							enquiry.setStartTime(innerObj.optInt("pubtime"));
							enquiry.setTelephone(innerObj.optString("tel"));
							enquiry.setUnit(innerObj.optString("unit"));
							enquiry.setValidity(innerObj.optInt("period"));
							enquiry.setRemark(innerObj.optString("buydesc"));
							loaded.add(enquiry);
						}
						return 0;
					} else if (nCode == 204) {
						return 204;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return 2;
				}
			}
			// Reached for any code other than 200, 204, 601 or 603; it also yields 0, so
			// onPostExecute adds the still-empty loaded buffer and nothing changes on screen.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result.intValue() == 0) {
				list.addAll(loaded);
				// The send view is made visible only when at least one enquiry is present; with
				// code 200 and an empty enqlist it keeps the visibility the layout gives it.
				if (list.size() > 0) {
					sendView.setVisibility(android.view.View.VISIBLE);
					adapter.notifyDataSetChanged();
				}
			} else if (result == 204) {
				Toast.makeText(ProductEnquiryList.this, "没有已发送的询价单", Toast.LENGTH_SHORT).show();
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

	/**
	 * Renders list directly, so notifyDataSetChanged is needed after any change to list or to an
	 * isCheck flag.
	 */
	class EnquiryAdapter extends BaseAdapter {

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			// Positions at or beyond getCount yield null rather than an exception.
			if (position < getCount())
				return list.get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			OldEnquiryEntityVo enquiry = list.get(position);
			EnquiryHolder holder;
			// Inflates a row only when no recycled view is offered, and caches its child views in
			// an EnquiryHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new EnquiryHolder();
				convertView = View.inflate(ProductEnquiryList.this,
						R.layout.product_activity_old_enquiry_item, null);

				holder.checkView = (CheckBox) convertView
						.findViewById(R.id.product_activity_old_enquiry_item_check);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.product_activity_old_enquiry_item_name);
				holder.countView = (TextView) convertView
						.findViewById(R.id.product_activity_old_enquiry_item_buyNum_value);
				holder.validityView = (TextView) convertView
						.findViewById(R.id.product_activity_old_enquiry_item_validity_value);
				convertView.setTag(holder);
			} else {
				holder = (EnquiryHolder) convertView.getTag();
			}
			// Every field is rebound on each call because a recycled row still shows its previous
			// entry; for example buyNum 5 with unit kg shows 5kg, and a period of 30 shows 30天.
			holder.checkView.setChecked(enquiry.isCheck());
			holder.nameView.setText(enquiry.getEnquiryName());
			holder.countView.setText(enquiry.getBuyNum() + enquiry.getUnit());
			holder.validityView.setText(enquiry.getValidity() + "天");
			return convertView;
		}

		class EnquiryHolder {
			CheckBox checkView;
			TextView nameView;
			TextView countView;
			TextView validityView;
		}
	}

	/**
	 * Stores its progress dialog in the activity's pd field. doInBackground sends checked entries
	 * in list order and stops at the first failure, so earlier ones stay sent: with three checked
	 * and the second answering code 500, the first is delivered, the third is never tried and the
	 * result is 2.
	 */
	class AddEnquiryTask extends AsyncTask<Void, Integer, Integer> {

		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(ProductEnquiryList.this, null, "正在发送",
					true, false);
			pd.setCanceledOnTouchOutside(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			for (int i = 0; i < list.size(); i++) {
				OldEnquiryEntityVo enquiry = list.get(i);
				if (enquiry.isCheck) {
					String json = addEnquiry(enquiry);
					JSONObject jsonObj = null;
					if (json == null) {
						return 2;
					} else {
						try {
							jsonObj = new JSONObject(json);
						} catch (JSONException e) {
							e.printStackTrace();
							return 2;
						}
						int nCode = jsonObj.optInt("code");
						if (nCode == 601) {
							return 601;
						} else if (nCode == 603) {
							return 603;
						} else if (nCode != 200) {
							return 2;
						}
					}
				}
			}
			// Also reached when nothing is checked, so sending with no selection still shows the
			// success toast and closes the screen.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == 0) {
				Toast.makeText(ProductEnquiryList.this, "发送成功", Toast.LENGTH_SHORT)
						.show();
				// Only a full success closes the screen; on 2 it stays open, and sending again
				// starts over from the first checked entry.
				finish();
			} else if (result == 2) {
				Toast.makeText(ProductEnquiryList.this, "发送失败", Toast.LENGTH_SHORT)
						.show();
			} else if (result == 601) {
				error601();
			} else if (result == 603) {
				error603();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The flag is flipped first and the count adjusted after. Picking a fourth entry raises
		// selectedNum from 3 to 4, so the toast shows, the flag is flipped back and the count
		// returns to 3; the early return skips notifyDataSetChanged since the flag ends unchanged.
		OldEnquiryEntityVo enquiry = list.get(position);
		enquiry.isCheck = !enquiry.isCheck;
		if(enquiry.isCheck){
			selectedNum++;
			if(selectedNum>3){
				Toast.makeText(this, "最多选择三个", Toast.LENGTH_SHORT).show();
				enquiry.isCheck = enquiry.isCheck? false:true;
				selectedNum--;
				return;
			}
		}else{
			selectedNum--;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_bar_ib_left) {
			finish();
		} else if (v.getId() == R.id.product_activity_old_enquiry_send) {
			// A new task is created per click because an AsyncTask instance can be executed only
			// once; repeated taps start separate tasks.
			AddEnquiryTask addEnquiry = new AddEnquiryTask();
			addEnquiry.execute();
		}
	}

}
