/*
 * Shows and edits the do-not-disturb setting for push messages, starting from the PushStatusVo
 * passed in the intent under "pushStatus". initTime copies its times into the startTime and
 * endTime fields and sets the checkbox and the look of the time rows. Checking the box or picking
 * a time starts a SetPushTask, which sends the change to the "pushmanage" service. The task reads
 * the shared startTime and endTime fields. On success it writes the accepted values back into
 * pushStatus, and on failure it restores the fields and labels from pushStatus. Leaving by the
 * back arrow or the back key returns the updated pushStatus with RESULT_OK.
 */
package com.branolio.gain.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.PushStatusVo;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;
import com.branolio.gain.widget.MyTimePickerDialog;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManageDontDisturbActivity extends CodeGCActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

    private RelativeLayout  startTimeView;

    private RelativeLayout  endTimeView;

    private CheckBox        dontDisturb;

    private TextView        startTimeValue;

    private TextView        endTimeValue;

    private PushStatusVo    pushStatus;

    /**
     * Start of the quiet period as digits without a colon, such as "0730" after a picker choice;
     * it is written into pushStatus only when a request succeeds.
     */
    private String          startTime;

    /**
     * End of the quiet period, in the same digit form as startTime.
     */
    private String          endTime;

    /**
     * Progress dialog shown while a SetPushTask runs; it is a field so that onDestroy can dismiss
     * it.
     */
    private ProgressDialog  pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pushStatus must be present in the intent, because initTime reads it straight away and
        // every later step updates it.
        pushStatus = (PushStatusVo)getIntent().getSerializableExtra("pushStatus");

        setContentView(R.layout.personal_act_set_push_manage_dontdisturb_time);
        bindActivity(this);
        initView();
        // initTime runs before initListener, so setting the checkbox from the saved state does not
        // fire onCheckedChanged and send a request.
        initTime();
        initListener();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity when it closes while a task
        // is still running.
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();

        }
        pd = null;
    }

    private void initView() {
        showArrowLeft();
        setTitleText("免打扰模式");

        dontDisturb = (CheckBox)findViewById(R.id.dontdisturb_checkbox);
        startTimeView = (RelativeLayout)findViewById(R.id.dontdisturb_time_start);
        endTimeView = (RelativeLayout)findViewById(R.id.dontdisturb_time_end);

        startTimeValue = (TextView)findViewById(R.id.dontdisturb_time_start_value);
        endTimeValue = (TextView)findViewById(R.id.dontdisturb_time_end_value);

    }

    private void initListener() {
        setArrowLeftClickListener(this);
        dontDisturb.setOnCheckedChangeListener(this);

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
    }

    private void initTime() {
        startTime = pushStatus.getStartTime();
        endTime = pushStatus.getEndTime();

        if (pushStatus.getDontDisturb() == 1)
        {
            // 勿扰
            dontDisturb.setChecked(true);
            setActive();
        } else
        {
            setUnactive();
        }

        startTimeValue.setText(getFormatTime(startTime));
        endTimeValue.setText(getFormatTime(endTime));

    }

    /**
     * Turns stored digits into a clock label by putting a colon before the last two digits, e.g.
     * "630" becomes "6:30" and "2200" becomes "22:00"; any other length yields the fixed label
     * "6:00".
     */
    private String getFormatTime(String time) {

        String temp = "6:00";
        if (time.length() >= 3)
        {
            if (time.length() == 3)
            {
                temp = time.substring(0, 1) + ":" + time.substring(1, 3);
            } else if (time.length() == 4)
            {
                temp = time.substring(0, 2) + ":" + time.substring(2, 4);
            }
        }

        return temp;
    }

    /**
     * Pads an hour or minute to two digits: 7 gives "07" and 15 gives "15".
     */
    private String getFormatTimeNum(int time) {
        String temp = "";
        if (time < 10)
        {
            temp = "0" + time;
        } else
        {
            temp = time + "";
        }
        return temp;
    }

    /**
     * Opens a picker that starts at the current time; type 1 edits the start and type 2 edits the
     * end of the quiet period.
     */
    private void createTimePicker(final int type) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        // 获取小时和分钟
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        MyTimePickerDialog tmieView = new MyTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        String hourOfDayStr = getFormatTimeNum(hourOfDay);
                        String minuteStr = getFormatTimeNum(minute);
                        // The label gets the colon form and the field gets the four-digit form,
                        // e.g. 7:05 shows "07:05" and stores "0705", which getFormatTime can read
                        // back.
                        if (type == 1)
                        {
                            startTimeValue.setText(hourOfDayStr + ":" + minuteStr);
                            startTime = hourOfDayStr + minuteStr;
                        } else if (type == 2)
                        {
                            endTimeValue.setText(hourOfDayStr + ":" + minuteStr);
                            endTime = hourOfDayStr + "" + minuteStr;
                        }

                        // The start label's id never matches the checkbox, so the task leaves the
                        // checkbox alone; the request turns the mode on and carries both times,
                        // which the task reads from the fields just set.
                        SetPushTask task = new SetPushTask(startTimeValue.getId());
                        task.execute("disturb", "1", "on", startTime, endTime);

                    }
                }, hour, minute, true);
        tmieView.show();
    }

    /**
     * Enables the two time rows and colors their values green; used while the mode is on.
     */
    private void setActive() {
        startTimeView.setEnabled(true);
        endTimeView.setEnabled(true);
        startTimeValue.setTextColor(this.getResources().getColor(R.color.app_green));
        endTimeValue.setTextColor(this.getResources().getColor(R.color.app_green));
    }

    private void setUnactive() {
        startTimeView.setEnabled(false);
        endTimeView.setEnabled(false);
        startTimeValue.setTextColor(this.getResources().getColor(R.color.text_grey));
        endTimeValue.setTextColor(this.getResources().getColor(R.color.text_grey));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each change goes to the server; the task's onPreExecute flips the box back until the
        // reply confirms the change.
        if (isChecked)
        {
            SetPushTask task = new SetPushTask(buttonView.getId());
            task.execute("disturb", "1", "on");
        } else
        {

            SetPushTask task = new SetPushTask(buttonView.getId());
            task.execute("disturb", "0", "off");
        }

    }

    @Override
    public void onClick(View v) {
        // The back arrow returns pushStatus so the caller sees the latest accepted setting.
        if (v.getId() == R.id.common_title_bar_ib_left)
        {
            Intent data = new Intent();
            data.putExtra("pushStatus", pushStatus);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (v.getId() == R.id.dontdisturb_time_start)
        {
            createTimePicker(1);

        } else if (v.getId() == R.id.dontdisturb_time_end)
        {
            createTimePicker(2);

        }
    }

    @Override
    public void onBackPressed()
    {
        Intent data = new Intent();
        data.putExtra("pushStatus", pushStatus);
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    /**
     * Sends one push-setting change on a background thread and applies the outcome on the UI
     * thread: 0 means accepted, 601 and 603 go to the shared error handlers, and 2 covers no
     * reply, unparsable JSON and any other code.
     */
    class SetPushTask extends AsyncTask<String, Integer, Integer> {
        private int viewId;
        /**
         * 1 when the request turns the mode on, 0 when params[1] is "0"; decides which state is
         * stored on success.
         */
        private int val = 1;

        public SetPushTask(int viewId) {
            this.viewId = viewId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // For a checkbox change, the box is set back to its previous state with the listener
            // detached, so this reversal does not start another task; onPostExecute applies the
            // change only after the server accepts it.
            if (viewId == dontDisturb.getId())
            {
                dontDisturb.setOnCheckedChangeListener(null);
                dontDisturb.setChecked(!dontDisturb.isChecked());
                dontDisturb.setOnCheckedChangeListener(PushManageDontDisturbActivity.this);
            }

            // The dialog is indeterminate and not cancelable, so the user cannot start another
            // change until this one finishes.
            pd = ProgressDialog.show(PushManageDontDisturbActivity.this, null, "正在操作", true,
                    false);
            pd.setCanceledOnTouchOutside(false);

        }

        @Override
        protected Integer doInBackground(String... params) {
            // params holds type, value and operation, in that order; the times sent come from the
            // activity fields.
            if (params[1].equals("0"))
            {
                val = 0;
            }

            ServiceUrl su = new ServiceUrl("pushmanage");
            su.setServiceKey("pushno", "randcode", "uid", "type", "val", "op", "starttime",
                    "endtime");
            su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo().getRandCode(), GCApp
                    .getUerVo().getUid(), params[0], params[1], params[2], startTime, endTime);
            ClientRequest client = new ClientRequest(getApplicationContext());
            // A null reply is reported as failure 2.
            String json = client.getJson(su.getServiceValue());

            if (json == null)
            {
                return 2;
            } else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(json);
                    int nCode = jsonObj.optInt("code");
                    if (nCode == 601)
                    {
                        return 601;
                    } else if (nCode == 603)
                    {
                        return 603;
                    } else if (nCode == 200)
                    {
                        // A 200 reply needs a "data" object; without one, getJSONObject throws and
                        // the result becomes 2.
                        JSONObject data = jsonObj.getJSONObject("data");

                        int status = data.optInt("status");
                        return 0;
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return 2;
                }
            }

            // Any other server code also reaches here and is reported as a failure.
            return 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (pd != null && pd.isShowing())
            {
                pd.dismiss();
            }
            // On success both times are stored along with the mode, so a later failure restores
            // the latest accepted values.
            if (result == 0)
            {
                if (val == 1)
                {
                    pushStatus.setDontDisturb(1);
                    pushStatus.setStartTime(startTime);
                    pushStatus.setEndTime(endTime);
                    setActive();
                } else if (val == 0)
                {
                    pushStatus.setDontDisturb(0);
                    pushStatus.setStartTime(startTime);
                    pushStatus.setEndTime(endTime);
                    setUnactive();
                }

                if (viewId == dontDisturb.getId())
                {
                    dontDisturb.setOnCheckedChangeListener(null);
                    // Sets the box to the opposite of its current state, which undoes the reversal
                    // made in onPreExecute.
                    dontDisturb.setChecked(!dontDisturb.isChecked() ? true : false);
                    dontDisturb.setOnCheckedChangeListener(PushManageDontDisturbActivity.this);
                }

            } else if (result == 601)
            {
                error601Refresh();
            } else if (result == 603)
            {
                error603();
            }
            // Any failure, including 601 and 603, puts the fields and labels back to the values in
            // pushStatus, dropping a picked time the server did not accept.
            if (result != 0)
            {
                startTime = pushStatus.getStartTime();
                endTime = pushStatus.getEndTime();
                startTimeValue.setText(getFormatTime(startTime));
                endTimeValue.setText(getFormatTime(endTime));
            }
        }

    }
}
