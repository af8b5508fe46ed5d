/*
 * Shows a week and a month of three traffic series (total, product and shop flow) as line charts,
 * with a footer of totals and a tap-to-inspect popup. On create, a background task fetches one
 * JSON reply and splits its comma-separated week and month strings into parallel arrays. Back on
 * the UI thread it draws the 7-day chart, fills the footer and unlocks the radio toggle, while the
 * 31-point month chart is built on first switch. Tap lookup relies on an x-axis callback from the
 * chart renderer that records point x-coordinates once, after which a polling thread rewrites them
 * as evenly spaced positions and stores their spacing. A touch is then matched to a point by that
 * spacing and a popup shows that day's values.
 */
package com.branolio.gain.supply;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.branolio.gain.R;
import com.branolio.gain.common.CodeGCActivity;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.webservice.ClientRequest;
import com.branolio.gain.webservice.ServiceUrl;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.renderer.AxesRenderer;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowStatisticsActivity extends CodeGCActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Each doubles as a chart selector for getClickItem and MYThread and as that chart's point
     * count, since the axis callback builds coordinate arrays of 7 and 31 entries.
     */
    private final static int LINEX7 = 7, LINEX30 = 31;

    private LineChartView lineChart7, lineChart30;
    private RadioButton cutRadio0, cutRadio1;
    private RadioGroup cutRadioView;
    private TextView daysView, talView, proView, comView;

    /**
     * Footer totals from the reply: the first three for the week, the *All ones for the month;
     * initValue shows one set according to the checked radio button.
     */
    private int talNum, proNum, comNum, talAllNum, proAllNum, comAllNum;
    /**
     * Week arrays (days...) and month arrays (daysAll...) are parallel by index, one entry per
     * day; daysAll holds axis labels with most blanked, while daysAllCopy keeps every month label
     * for the popup.
     */
    private String[] days, daysTal, daysPro, daysCom,
            daysAll, daysAllTal, daysAllPro, daysAllCom, daysAllCopy;  // 工厂总流量统计数据
    /**
     * Holds whichever chart data was built last; each generator replaces it.
     */
    private LineChartData lineData;
    /**
     * Only the most recent popup is kept, so touch handlers and the radio switch can dismiss it
     * before another appears.
     */
    private PopupWindow popupWindow;

    /**
     * Last ACTION_DOWN position in chart-view pixels, used to place the popup.
     */
    private int x, y;
    /**
     * Set by the generators so each chart is built once; switching back reuses the existing chart.
     */
    private boolean hasValue7, hasValue30;

    private LinearLayout errorView;

    private float[] lineX7;  // 存放7天数据点在大范围中坐标
    private float[] lineX30; // 存放30天数据点在大范围中坐标
    private float lineX7Delta;  // 七天数据点在大范围中间距
    private float lineX30Delta; // 30天数据点在大范围中间距

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supply_activity_flow_statistics);
        bindActivity(this);
        initView();
        initListener();
        // The radio group stays unclickable until this task succeeds, so the arrays the charts
        // read are filled before either chart can be built.
        new GetDataTask().execute();
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        setTitleText(R.string.supply_data_of_flow_statistics);

        errorView = (LinearLayout) findViewById(R.id.flow_statistics_activity_error);

        lineChart7 = (LineChartView) findViewById(R.id.flow_statistics_activity_chart7);
        lineChart30 = (LineChartView) findViewById(R.id.flow_statistics_activity_chart30);
        cutRadioView = (RadioGroup) findViewById(R.id.flow_statistics_activity_cut);
        cutRadio0 = (RadioButton) findViewById(R.id.flow_statistics_activity_cut0);
        cutRadio1 = (RadioButton) findViewById(R.id.flow_statistics_activity_cut1);
        daysView = (TextView) findViewById(R.id.flow_statistics_activity_range);
        talView = (TextView) findViewById(R.id.flow_statistics_activity_tal);
        proView = (TextView) findViewById(R.id.flow_statistics_activity_pro);
        comView = (TextView) findViewById(R.id.flow_statistics_activity_com);

        // GetDataTask.onPostExecute unlocks the toggle, and only on success.
        setRadioIsClick(false);
    }

    /**
     * 初始化控件监听
     */
    private void initListener() {
        cutRadioView.setOnCheckedChangeListener(this);

    }

    /**
     * 初始化底部流量数据
     */
    private void initValue(int days, int tal, int pro, int com) {
        // days is the period length shown in the range text, 7 or 30.
        daysView.setText(String.format(getResources().getString(
                R.string.supply_data_of_flow_statistics_range), days));
        talView.setText(tal + "");
        proView.setText(pro + "");
        comView.setText(com + "");
    }

    /**
     * 设置切换按钮 true=可点击 false=不可点击
     *
     * @param isClick
     */
    private void setRadioIsClick(boolean isClick) {
        cutRadio0.setClickable(isClick);
        cutRadio1.setClickable(isClick);
        cutRadioView.setClickable(isClick);
    }

    /**
     * 获取里面最大的值
     *
     * @param strs1
     * @param strs2
     * @param strs3
     * @return
     */
    private int findMax(String[] strs1, String[] strs2, String[] strs3) {
        // Starting from 0 means empty or all-negative input yields 0, which becomes the top of the
        // chart viewport. Each entry is parsed with Integer.valueOf, so a blank or non-numeric
        // entry throws NumberFormatException, which this method does not catch.
        int tp, max = 0;
        for (int i = 0; i < strs1.length; i++) {
            tp= Integer.valueOf(strs1[i]);
            if(tp>max) max=tp;
        }
        for (int i = 0; i < strs2.length; i++) {
            tp= Integer.valueOf(strs2[i]);
            if(tp>max) max=tp;
        }
        for (int i = 0; i < strs3.length; i++) {
            tp= Integer.valueOf(strs3[i]);
            if(tp>max) max=tp;
        }
        return max;
    }

    /**
     * 拆分数据
     *
     * @param isLittle
     * @param day
     * @param tal
     * @param pro
     * @param com
     */
    private void splitData(boolean isLittle, String day, String tal,
                           String pro, String com) {
        // isLittle selects the week set, otherwise the month set. Index i of every array refers to
        // the same day only when the server sends equal counts in each string.
        if (isLittle) {
            days = day.split(",");
            daysTal = tal.split(",");
            daysPro = pro.split(",");
            daysCom = com.split(",");
        } else {
            daysAll = day.split(",");
            daysAllTal = tal.split(",");
            daysAllPro = pro.split(",");
            daysAllCom = com.split(",");

            // daysAllCopy keeps the full labels because daysAll is blanked below for axis display.
            daysAllCopy = new String[daysAll.length];
            for (int i = 0; i < daysAll.length; i++) {
                daysAllCopy[i] = daysAll[i];
                // Only indices 0, 5, 10, ..., 30 keep their label; with 31 days, index 7 becomes
                // "" and index 10 keeps its date, so the month axis shows seven labels while the
                // popup still reads daysAllCopy[7].
                if (i % 5 != 0 || i > 30) daysAll[i] = "";
            }
        }
    }

    /**
     * 初始化错误提示
     *
     * @param errorCode
     */
    private void initErrorTips(int errorCode, String tips) {
        // Looked up again in case initView has not run yet.
        if (errorView == null)
            errorView = (LinearLayout) findViewById(R.id.flow_statistics_activity_error);
        errorView.setVisibility(View.VISIBLE);

        TextView tipsView = (TextView) errorView.findViewById(R.id.error_tips0);
        // The retry listener goes on the tip's parent, so the whole area reacts to a tap.
        View uploadiew = (View) tipsView.getParent();
        switch (errorCode) {
            // 204 (no data) shows the text only and adds no retry listener; a listener set by an
            // earlier failure stays in place.
            case 204:
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(tips);
                break;
            case 601:
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(tips);
                // Each tap starts a fresh GetDataTask; the listener stays attached, so every
                // further tap starts another request.
                uploadiew.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new GetDataTask().execute();

                    }
                });
                break;

            // Reached for code 2 (no reply or unreadable reply) from onPostExecute, with the same
            // retry as 601.
            default:
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(tips);
                uploadiew.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new GetDataTask().execute();

                    }
                });
                break;
        }

    }

    /**
     * 7天启动生成填充视图
     *
     * @param days
     * @param daysTal
     * @param daysPro
     * @param daysCom
     */
    private void generateInitialLineData(final String[] days, final String[] daysTal,
                                         final String[] daysPro, final String[] daysCom) {
        // Set first so onCheckedChanged does not build this chart a second time.
        hasValue7 = true;

        // The largest value across all three series becomes the viewport top, so every line fits
        // vertically.
        int max = findMax(daysTal,daysPro,daysCom);

        int numValues = days.length;

        List<Line> lines = new ArrayList<Line>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();

        // tal数据集
        List<PointValue> valuesTal = new ArrayList<PointValue>();
        // Point x is the array index, so points sit at 0..numValues-1 and the axis labels share
        // those positions.
        for (int i = 0; i < numValues; ++i) {
            valuesTal.add(new PointValue(i, Integer.valueOf(daysTal[i])));
            axisValues.add(new AxisValue(i, days[i].toCharArray()));
        }
        Line lineTal = new Line(valuesTal);
        lineTal.setColor(getResources().getColor(R.color.color_purple_aa89bd)).setCubic(false);
        lines.add(lineTal);

        // pro数据集
        List<PointValue> valuesPro = new ArrayList<PointValue>();
        for (int i = 0; i < numValues; ++i) {
            valuesPro.add(new PointValue(i, Integer.valueOf(daysPro[i])));
        }
        Line linePro = new Line(valuesPro);
        linePro.setColor(getResources().getColor(R.color.color_red_eb6877)).setCubic(false);
        lines.add(linePro);

        //com数据集
        List<PointValue> valuesCom = new ArrayList<PointValue>();
        for (int i = 0; i < numValues; ++i) {
            valuesCom.add(new PointValue(i, Integer.valueOf(daysCom[i])));
        }
        Line lineCom = new Line(valuesCom);
        lineCom.setColor(getResources().getColor(R.color.color_blue_42b2e5)).setCubic(false);
        lines.add(lineCom);

        // x轴
        Axis axix = new Axis(axisValues).setHasLines(true);
        // The renderer passes this listener its drawn x-line coordinates, which fill lineX7 for
        // tap lookup.
        axix.setOnClickLineListener(new MyOnClickLineListener());
        axix.setHasLinesInsure(true);

        // 图体
        lineData = new LineChartData(lines);
        lineData.setAxisXBottom(axix);
        // Y labels are sized by the digit count of max, widened by 2 when it has one digit: max 8
        // gives 3 chars, max 45 gives 2, max 1200 gives 4.
        int minLabelLength = String.valueOf(max).length();
        minLabelLength = minLabelLength < 2 ? minLabelLength + 2 : minLabelLength;
        lineData.setAxisYLeft(new Axis().setHasLines(true).setHasLinesInsure(true).setMaxLabelChars(minLabelLength));
        lineChart7.setLineChartData(lineData);
        // Automatic viewport calculation is off so the fixed box set below is kept.
        lineChart7.setViewportCalculationEnabled(false);
        // Viewport(left, top, right, bottom): x from 0 to numValues-1, y from 0 to max; 7 days
        // with max 45 gives (0, 45, 6, 0).
        Viewport v = new Viewport(0, max, numValues - 1, 0);
        lineChart7.setMaximumViewport(v);
        lineChart7.setCurrentViewport(v);
        lineChart7.setZoomEnabled(false);

        // getLocationInWindow fills [x, y]; only the x part is used by the handler.
        final int[] position = new int[2];
        lineChart7.getLocationInWindow(position);
        lineChart7.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is handled; moves and ups fall through untouched.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    x = (int) event.getX();
                    y = (int) event.getY();

                    // The touch x is shifted by the chart's window offset, captured when the chart
                    // was built, before it is matched against the recorded point coordinates.
                    // Until the axis callback has filled lineX7, getClickItem finds no item.
                    int clickItem = getClickItem(x + position[0], LINEX7);
                    if (clickItem > -1) {
                        showPopUp(lineChart7, x, y, days[clickItem],
                                daysTal[clickItem], daysPro[clickItem],
                                daysCom[clickItem]);
                    }
                }

                // Returning false leaves the event unconsumed, so the chart view's own touch
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * 满月启动生成填充视图
     *
     * @param days
     * @param daysTal
     * @param daysPro
     * @param daysCom
     */
    private void generateInitialMouthsLineData(String[] days,
                                               final String[] daysTal, final String[] daysPro, final String[] daysCom) {
        // Unlike the 7-day chart, this one is built on first switch to the month tab, and the flag
        // stops a rebuild.
        hasValue30 = true;

        int max = findMax(daysTal,daysPro,daysCom);

        int numValues = days.length;

        List<Line> lines = new ArrayList<Line>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();

        // tal数据集
        List<PointValue> valuesTal = new ArrayList<PointValue>();
        for (int i = 0; i < numValues; ++i) {
            valuesTal.add(new PointValue(i, Integer.valueOf(daysTal[i])));
            // days here is daysAll, so most labels are empty strings and only every fifth day is
            // labelled on the axis.
            axisValues.add(new AxisValue(i, days[i].toCharArray()));
        }
        Line lineTal = new Line(valuesTal);
        // Point markers are hidden, leaving plain lines for the denser month.
        lineTal.setHasPoints(false);
        lineTal.setColor(getResources().getColor(R.color.color_purple_aa89bd)).setCubic(false);
        lines.add(lineTal);

        // pro数据集
        List<PointValue> valuesPro = new ArrayList<PointValue>();
        for (int i = 0; i < numValues; ++i) {
            valuesPro.add(new PointValue(i, Integer.valueOf(daysPro[i])));
        }
        Line linePro = new Line(valuesPro);
        linePro.setHasPoints(false);
        linePro.setColor(getResources().getColor(R.color.color_red_eb6877)).setCubic(false);
        lines.add(linePro);

        //com数据集
        List<PointValue> valuesCom = new ArrayList<PointValue>();
        for (int i = 0; i < numValues; ++i) {
            valuesCom.add(new PointValue(i, Integer.valueOf(daysCom[i])));
        }
        Line lineCom = new Line(valuesCom);
        lineCom.setHasPoints(false);
        lineCom.setColor(getResources().getColor(R.color.color_blue_42b2e5)).setCubic(false);
        lines.add(lineCom);

        // x轴
        Axis axix = new Axis(axisValues).setHasLines(true).setMaxLabelChars(0);
        axix.setHasLinesInsure(false);
        // Same listener type as the week chart, but its callback fills lineX30 only when the
        // coordinate array has the 124-entry length.
        axix.setOnClickLineListener(new MyOnClickLineListener());

        // 图体
        lineData = new LineChartData(lines);
        lineData.setAxisXBottom(axix);
        int minLabelLength = String.valueOf(max).length();
        minLabelLength = minLabelLength < 2 ? minLabelLength + 2 : minLabelLength;
        lineData.setAxisYLeft(new Axis().setHasLines(true).setHasLinesInsure(true).setMaxLabelChars(minLabelLength));
        lineChart30.setLineChartData(lineData);
        lineChart30.setViewportCalculationEnabled(false);
        // x spans 0..days.length-1; for 31 days that is 0 to 30.
        Viewport v = new Viewport(0, max, days.length - 1, 0);
        lineChart30.setMaximumViewport(v);
        lineChart30.setZoomEnabled(false);
        lineChart30.setCurrentViewport(v);
        // Animates the data change over 2000 ms.
        lineChart30.startDataAnimation(2000);

        final int[] position = new int[2];
        lineChart30.getLocationInWindow(position);
        lineChart30.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    x = (int) event.getX();
                    y = (int) event.getY();

                    // A hit index in 0..30 reads the month arrays passed in, with the date taken
                    // from daysAllCopy because the label array is mostly blank.
                    int clickItem = getClickItem(x + position[0], LINEX30);
                    if (clickItem > -1) {
                        showPopUp(lineChart30, x, y, daysAllCopy[clickItem],
                                daysTal[clickItem], daysPro[clickItem],
                                daysCom[clickItem]);
                    }
                }

                return false;
            }
        });
    }

    /**
     * 获取传回来的xAxis数组里的最大值最小值
     *
     * @param xAxis
     * @return
     */
    private float[] getMaxMinLineX(float[] xAxis) {
        // mm[0] is the minimum, seeded with 2015, and mm[1] the maximum, seeded with 0 by array
        // default. An empty array therefore returns {2015, 0}, and the minimum never exceeds 2015
        // nor the maximum falls below 0.
        float[] mm = new float[2];
        mm[0] = 2015;
        for (int i = 0; i < xAxis.length; i++) {
            mm[0] = (xAxis[i]<mm[0]) ? xAxis[i] : mm[0];
            mm[1]= (xAxis[i]>mm[1])  ? xAxis[i] : mm[1];
        }
        return mm;
    }

    /**
     * 重新给数组lineX7赋值
     *
     * @return
     */
    private float resetLineX7Array(float[] mm) {
        // Overwrites the recorded coordinates with evenly spaced ones from min to max and returns
        // the spacing; min 100 and max 700 over 7 slots give delta 100 and coordinates 100, 200,
        // ..., 700. The axis callback fixes the length at 7, so the divisor is 6.
        float delta = (mm[1] - mm[0]) / (lineX7.length - 1);
        for (int i = 0; i < lineX7.length; i++) {
            lineX7[i] = mm[0] + i*delta;
        }
        return delta;
    }

    /**
     * 重新给数组lineX30赋值
     *
     * @return
     */
    private float resetLineX30Array(float[] mm) {
        // Same as resetLineX7Array over the 31 month slots, divisor 30: min 50 and max 650 give
        // delta 20 and slots 50, 70, ..., 650.
        float delta = (mm[1] - mm[0]) / (lineX30.length - 1);
        for (int i = 0; i < lineX30.length; i++) {
            lineX30[i] = mm[0] + i*delta;
        }
        return delta;
    }

    /**
     * 点击图表时，返回点击的是第几项，未命中返回-1
     *
     * @return
     */
    private int getClickItem(float xAxis, int daysLine) {
        // Returns the first index whose coordinate satisfies the half-spacing test, or -1 when
        // none does or the axis callback has not yet filled the chart's array.
        int temp = -1;

        if (daysLine == LINEX7 && lineX7 != null) {

            // Half the spacing is the hit margin. With slots 100...700 and delta 100, a touch at
            // 340 fails at 100 (240) and 200 (140) and hits index 2 at 300 (40 < 50). Only the
            // signed difference is tested, so a touch at 20 gives -80 < 50 and returns 0, and a
            // touch past 750 returns -1. Before MYThread runs, delta is 0 and the first point
            // right of the touch matches.
            float pxInCharLine = lineX7Delta / 2;
            for (int i = 0; i < lineX7.length; i++) {
                if (xAxis - lineX7[i] < Math.abs(pxInCharLine)) {
                    temp = i;
                    break;
                }

            }
        }

        // daysLine equals at most one constant, so at most one of the two loops runs.
        if (daysLine == LINEX30 && lineX30 != null) {
            float pxInCharLine = lineX30Delta / 2;
            for (int i = 0; i < lineX30.length; i++) {
                if (xAxis - lineX30[i] < Math.abs(pxInCharLine)) {
                    temp = i;
                    break;
                }
            }
        }

        return temp;
    }

    /**
     * 设置popwindow
     *
     * @param v
     * @param x
     * @param y
     * @param date
     * @param tal
     * @param pro
     * @param com
     */
    private void showPopUp(View v, int x, int y, String date, String tal,
                           String pro, String com) {
        // A new view and PopupWindow are made on every hit; the caller dismisses the previous one,
        // not this method.
        View inflater = View.inflate(this, R.layout.pop_statistics_layout, null);
        TextView tv = (TextView) inflater.findViewById(R.id.pop_statistics_text);
        StringBuilder stb = new StringBuilder();
        // Text lines: date, then total, product and shop flow, each after its Chinese label.
        stb.append(date).append("\n总流量:").append(tal).append("\n产品流量:")
                .append(pro).append("\n商铺流量:").append(com);
        tv.setText(stb.toString());

        popupWindow = new PopupWindow(inflater, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Not focusable, so it does not take input focus from the activity.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        // Placed relative to the window with no gravity, 40 px right of the touch and 90 px above
        // it once the chart's y within its parent is added to the view-local touch y.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x + 40, (int) v.getY() + y - 90);
    }

    /**
     * 异步获取数据
     *
     */
    private class GetDataTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute whatever the result code.
         */
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(FlowStatisticsActivity.this, null,
                    getResources().getString(R.string.loading_text), true, false);
            // Lets a tap outside the dialog dismiss it even though it was shown as non-cancelable.
            pd.setCanceledOnTouchOutside(true);
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Builds a "stat" request from the push id, session random code, user id and company
            // id, with type "show"; keys and values are given in matching order.
            ServiceUrl su = new ServiceUrl("stat");
            su.setServiceKey("pushno", "randcode", "uid",
                    "cid", "type");
            su.setServiceValue(GCApp.getPushId(), GCApp.getUerVo()
                    .getRandCode(), GCApp.getUerVo().getUid(), GCApp
                    .getComInfoVo().getCid(), "show");

            ClientRequest client = new ClientRequest(
                    getApplicationContext());
            String jso = client.getJson(su.getServiceValue());

            // Result codes used by onPostExecute: 0 success, 2 no reply or unreadable reply, and
            // 601, 603 and 204 passed through from the server's code.
            if (jso == null) return 2;
            try {
                JSONObject jsonObj = new JSONObject(jso);
                // optInt gives 0 when code is absent, which lands in the non-200 branch and
                // returns 2.
                int nCode = jsonObj.optInt("code");
                if (nCode == 601) {
                    return 601;
                } else if (nCode == 603) {
                    return 603;
                } else if (nCode != 200) {
                    if (nCode == 204)
                        return 204;
                    else
                        return 2;
                }

                // getJSONObject throws when data, week or month is absent, ending in the catch and
                // return 2; absent fields read by optString become "", which split turns into one
                // empty entry.
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                JSONObject jsonWeak = jsonObj1.getJSONObject("week");
                talNum = jsonWeak.optInt("total_all");
                proNum = jsonWeak.optInt("pro_all");
                comNum = jsonWeak.optInt("com_all");
                String d = jsonWeak.optString("day");
                String t = jsonWeak.optString("total");
                String p = jsonWeak.optString("pro");
                String c = jsonWeak.optString("com");
                jsonWeak = jsonObj1.getJSONObject("month");
                talAllNum = jsonWeak.optInt("total_all");
                proAllNum = jsonWeak.optInt("pro_all");
                comAllNum = jsonWeak.optInt("com_all");
                String da = jsonWeak.optString("day");
                String ta = jsonWeak.optString("total");
                String pa = jsonWeak.optString("pro");
                String ca = jsonWeak.optString("com");
                // The arrays are written to activity fields on the background thread and read only
                // after onPostExecute runs on the UI thread.
                splitData(true, d, t, p, c);
                splitData(false, da, ta, pa, ca);

                return 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 2;
        }

        // 得到的数据，赋予一些初始化值
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            pd.dismiss();

            // On success the week chart is drawn and MYThread starts waiting for the axis
            // callback; the toggle is unlocked without waiting for that thread.
            if (result == 0) {
                errorView.setVisibility(View.GONE);

                initValue(7, talNum, proNum, comNum);
                generateInitialLineData(days, daysTal, daysPro, daysCom);
                new MYThread(LINEX7).start();
                setRadioIsClick(true);

            } else if(result == 2) { //请检查你的网络后，点击重新加载
                initErrorTips(2, "请检查你的网络后，点击重新加载");
            } else if (result == 204) {  // 没有获取到数据
                initErrorTips(204, "没有获取到相关数据");
            } else if (result == 601) {
                // 601 first calls the base class's error601Refresh, then shows the reload tip with
                // a retry tap.
                error601Refresh();
                initErrorTips(601, getResources().getString(R.string.error_reload_tip));
            } else if (result == 603) {
                // 603 hands off to error603Finish and shows no tip.
                error603Finish();
            }
        }

    }

    /**
     * 给数组lineX赋值线程
     *
     */
    private class MYThread extends Thread {

        /**
         * LINEX7 or LINEX30; any other value makes run return at once.
         */
        private int type;

        public MYThread(int _type) {
            this.type = _type;
        }

        @Override
        public void run() {
            super.run();
            boolean flag;
            if (type == LINEX7) {
                flag = true;
                // Polls every 300 ms; the loop ends only once the renderer callback has created
                // the array.
                while (flag) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (lineX7 != null) {
                        flag = false;
                        // Reads the sampled coordinates, overwrites them in place with evenly
                        // spaced values and publishes the spacing; both fields are also read by
                        // the touch handlers on the UI thread.
                        lineX7Delta = resetLineX7Array(getMaxMinLineX(lineX7));
                    }
                }
            } else if (type == LINEX30) {
                flag = true;
                while (flag) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (lineX30 != null) {
                        flag = false;
                        lineX30Delta = resetLineX30Array(getMaxMinLineX(lineX30));
                    }
                }
            }
        }
    }

    class MyOnClickLineListener implements AxesRenderer.OnClickLineListener {

        @Override
        public void onClickLine(float[] xAxis) {
            // Only array lengths 28 and 124 are used, taking every fourth entry: indices 0, 4,
            // ..., 24 fill 7 slots, and 0, 4, ..., 120 fill 31. The null checks keep only the
            // first matching call, so later redraws do not overwrite what MYThread has rebuilt.
            if (xAxis.length == 28 && lineX7 == null) {  // 七天的时候
                lineX7 = new float[7];
                for (int i = 0; i < xAxis.length; i++) {
                    if (i % 4 == 0) lineX7[i / 4] = xAxis[i];
                }
            } else if (xAxis.length == 124 && lineX30 == null) {  // 30天的时候
                lineX30 = new float[31];
                for (int i = 0; i < xAxis.length; i++) {
                    if (i % 4 == 0) lineX30[i / 4] = xAxis[i];
                }
            }
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any open popup belongs to the chart about to be hidden, so it is dismissed first.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (checkedId == R.id.flow_statistics_activity_cut0) {
            // Normally already true from onPostExecute; this builds the chart only if the flag is
            // still unset.
            if (!hasValue7) {
                generateInitialLineData(days, daysTal, daysPro, daysCom);
            }
            initValue(7, talNum, proNum, comNum);
            lineChart7.setVisibility(View.VISIBLE);
            lineChart30.setVisibility(View.GONE);
        } else if (checkedId == R.id.flow_statistics_activity_cut1) {
            if (!hasValue30) {
                // The month chart and its coordinate thread start together and once, because
                // hasValue30 is set inside the generator.
                generateInitialMouthsLineData(daysAll, daysAllTal, daysAllPro, daysAllCom);
                new MYThread(LINEX30).start();
            }
            initValue(30, talAllNum, proAllNum, comAllNum);
            lineChart7.setVisibility(View.GONE);
            lineChart30.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title bar's left arrow, wired in initView, closes the screen.
            case R.id.common_title_bar_ib_left:
                finish();
                break;
            default:
                break;
        }
    }

}
