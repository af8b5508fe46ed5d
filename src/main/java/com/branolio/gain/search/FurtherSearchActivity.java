/*
 * Shows a full-width search panel at the top of the window with a text field, one button and a
 * list that switches between recent search history and keyword suggestions. Each text change
 * queries DBHelper for suggestions and flips the button between cancel and search, recording the
 * mode in the button's tag. A typed search or a picked suggestion is saved to history category 0.
 * It is then handed back to the caller as the extra.search.word result and the activity finishes.
 * Picking a history row returns its word without saving it again.
 */
package com.branolio.gain.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.bean.SearchHistory;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.util.DBHelper;
import com.branolio.gain.vo.KeyWordVo;
import com.branolio.gain.vo.SearchHistoryVo;
import com.branolio.gain.widget.ClearableEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：搜索界面
 **/
public class FurtherSearchActivity extends Activity implements View.OnClickListener {

    //标记
    private static final int TAG_CANCEL = 0;
    /**
     * These values are stored as the button's tag, and onClick reads the tag to choose between
     * closing and searching. initViews and processTextChange must keep the tag in step with the
     * button text.
     */
    private static final int TAG_SEARCH = 1;

    private TextView textView;
    private ClearableEditText clearEditText;
    private ListView listView;

    /**
     * Both adapters feed the single listView, and whichever was set last is shown. Each is created
     * on first use, then refilled.
     */
    private KeywordAdapter keywordAdapter;
    private HistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.further_search_activity);

        // Stretches the window to full width and anchors it to the top edge.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP;
        getWindow().setAttributes(lp);

        initViews();

        // History is shown only if the query returns rows; otherwise the list starts with no
        // adapter.
        setHistoryAdapter();
    }

    /**
     * Reports the page start to the statistics service; it must stay paired with the
     * StatService.onPause call below.
     */
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.further_search_activity_textView:
                // The tag was stored as an int and is unboxed here; a view with no tag would
                // throw.
                int tag = (Integer) v.getTag();
                if (tag == TAG_CANCEL) {
                    finish();
                } else if (TAG_SEARCH == tag) {
                    CommonUtil.hideSoftKeyboard(FurtherSearchActivity.this);
                    // The search runs 50 ms after the keyboard is hidden. The text is read when
                    // the delay ends and trimmed, and blank input does nothing. The Handler is
                    // bound to the UI thread this click runs on.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String input = FurtherSearchActivity.this.clearEditText.getEditableText().toString().trim();
                            if (!TextUtils.isEmpty(input)) {
                                startSearch(input);
                            }
                        }
                    }, 50);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 说        明：初始化views
     * 参数说明：
     */
    private void initViews() {

        textView = (TextView) findViewById(R.id.further_search_activity_textView);
        textView.setOnClickListener(this);
        textView.setTag(TAG_CANCEL);

        clearEditText = (ClearableEditText) findViewById(R.id.further_search_activity_clearableEditText);
        clearEditText.setOnTextWatcher(onTextWatcher);

        listView = (ListView) findViewById(R.id.further_search_activity_listView);
    }

    /**
     * 说        明：为listView设置adapter
     * 参数说明：
     */
    private void setHistoryAdapter() {

        List<SearchHistoryVo> data = new ArrayList<SearchHistoryVo>();
        // Loads history for category 0 with arguments 0 and 20. setData only refills the list, so
        // setAdapter is called again to make the list redraw.
        data = SearchDBHelper.querySearchHistorisByCategory(this, 0, 20);
        if (!data.isEmpty()) {
            if (historyAdapter == null) {
                historyAdapter = new HistoryAdapter(this, data);
            } else {
                historyAdapter.setData(data);
            }
            listView.setAdapter(historyAdapter);
        }
    }

    /**
     * Every change to the field goes through processTextChange, including text set by the history
     * edit icon.
     */
    private ClearableEditText.OnTextWatcher onTextWatcher = new ClearableEditText.OnTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            processTextChange(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 说        明：监听用户输入文字变化，根据输入寻找可能联想或匹配内容
     * 参数说明：
     * CharSequence text
     */
    private void processTextChange(CharSequence text) {
        //1.用户输入信息为空，清除listView内容，更新textView显示信息
        if (null == text || 0 == text.length()) {
            // Clearing the text empties and reattaches the suggestion adapter, so the list shows
            // nothing rather than the history.
            if (null != keywordAdapter && !keywordAdapter.isEmpty()) {
                keywordAdapter.clearData();
                listView.setAdapter(keywordAdapter);
            }
            textView.setText(R.string.cancel);
            textView.setTag(TAG_CANCEL);
            return;
        }

        //2.用户输入有内容，更新listView，根据关键词库信息查找联想词
        textView.setText(R.string.search);
        textView.setTag(TAG_SEARCH);

        // When the lookup finds nothing, the adapter is left as it was, so the list keeps showing
        // the previous suggestions.
        List<KeyWordVo> keyWords = DBHelper.queryKeyWordsByInput(this, text.toString());
        if (null != keyWords && !keyWords.isEmpty()) {

            if (null == keywordAdapter) {
                keywordAdapter = new KeywordAdapter(this, keyWords);
            } else {
                keywordAdapter.setData(keyWords);
            }
            listView.setAdapter(keywordAdapter);
        }
    }

    /**
     * 说        明：开始搜索
     * 参数说明：
     */
    private void startSearch(String word) {
        //1.将本次搜索关键字加入历史纪录并更新历史列表
        SearchHistory sh = new SearchHistory();
        sh.setCategory(0);
        sh.setWord(word);
        // The word is saved to the database first. The in-memory row is then added at position 0
        // so the newest search leads the list, though the activity closes at once.
        SearchDBHelper.saveIpnutToSearchHistory(this, sh, word, 0);
        SearchHistoryVo shv = new SearchHistoryVo();
        shv.setCategory(0);
        shv.setWord(word);
        if (null == historyAdapter) {
            List<SearchHistoryVo> items = new ArrayList<SearchHistoryVo>();
            items.add(shv);
            historyAdapter = new HistoryAdapter(this, items);
            listView.setAdapter(historyAdapter);
        } else {
            historyAdapter.addItem(0, shv);
            historyAdapter.notifyDataSetChanged();
        }

        //2.从此页面返回，并将关键字返回
        Intent intent = new Intent();
        intent.putExtra("extra.search.word", word);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 说        明：关键字适配器
     * 参数说明：
     */
    private class KeywordAdapter extends BaseAdapter {

        private Context mContext;

        private List<KeyWordVo> mWords;

        /**
         * Words are copied into the adapter's own list, so later changes to the caller's list do
         * not reach it. A null list would throw in addAll.
         */
        public KeywordAdapter(Context context, List<KeyWordVo> words) {
            mContext = context;
            mWords = new ArrayList<KeyWordVo>();
            setData(words);
        }

        public void setData(List<KeyWordVo> words) {
            mWords.clear();
            mWords.addAll(words);
        }

        public void clearData() {
            mWords.clear();
        }

        @Override
        public int getCount() {
            return mWords.size();
        }

        @Override
        public Object getItem(int i) {
            return mWords.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0, so the list has no stable ids.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows reuse recycled views through the holder kept in the view tag. Only txt is set
            // here; edt stays null for keyword rows.
            ViewHolder holder = null;
            if (null == view) {
                view = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_text, viewGroup, false);

                holder = new ViewHolder();

                holder.txt = (TextView) view.findViewById(R.id.item_txt);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final KeyWordVo kwv = (KeyWordVo) getItem(i);
            if (null != kwv) {
                holder.txt.setText(kwv.getWord());
                // The listener is replaced on each bind so a recycled row searches for its current
                // word.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(kwv.getWord())) {
                            startSearch(kwv.getWord());
                        }
                    }
                });
            }
            return view;
        }
    }

    private static class Holder {
        public TextView txt;
    }

    /**
     * Adds the edit icon used by history word rows.
     */
    private static class ViewHolder extends Holder {
        public ImageView edt;
    }

    /**
     * 说        明：历史纪录适配器
     * 参数说明：
     */
    private class HistoryAdapter extends BaseAdapter {

        private Context mContext;
        private List<SearchHistoryVo> mItems;

        public HistoryAdapter(Context context, List<SearchHistoryVo> items) {
            mContext = context;
            mItems = new ArrayList<SearchHistoryVo>();
            setData(items);
        }

        public void setData(List<SearchHistoryVo> items) {
            mItems.clear();
            mItems.addAll(items);
        }

        public void addItem(int position, SearchHistoryVo shv) {
            mItems.add(position, shv);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * The row's type selects its layout: 1 is the clear-history row, and anything else is a
         * word row. ListView requires the type to be 0 or 1 to match getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            SearchHistoryVo shv = (SearchHistoryVo) getItem(position);
            return shv.getType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (1 == getItemViewType(i)) {
                //清除按钮
                if (null == view) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.search_history_list_item_clear, viewGroup, false);
                }
                // Clears category 0 in the database and every in-memory row, this clear row
                // included, so the list becomes empty.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //清空列表中的历史记录
                        SearchDBHelper.clearSearchHistoryByCategory(mContext, 0);
                        mItems.clear();
                        notifyDataSetChanged();
                    }
                });
            } else {
                //普通单词
                if (null == view) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.search_history_list_item_word, viewGroup, false);

                    holder = new ViewHolder();
                    holder.txt = (TextView) view.findViewById(R.id.item_txt);
                    holder.edt = (ImageView) view.findViewById(R.id.item_edit);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                final SearchHistoryVo shv = (SearchHistoryVo) getItem(i);
                if (null != shv) {
                    holder.txt.setText(shv.getWord());
                    // The edit icon copies the word into the field and puts the cursor at its end,
                    // for example position 5 for "apple". The text change then triggers a
                    // suggestion lookup.
                    holder.edt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(shv.getWord())) {
                                clearEditText.setText(shv.getWord());
                                clearEditText.setSelection(shv.getWord().length());
                            }
                        }
                    });
                    // Tapping the row returns the word straight to the caller without going
                    // through startSearch, so it is not saved to history again.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(shv.getWord())) {
                                Intent intent = new Intent();
                                intent.putExtra("extra.search.word", shv.getWord());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
                }
            }
            return view;
        }
    }
}
