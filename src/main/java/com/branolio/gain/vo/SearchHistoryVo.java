package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 搜索记录, a row of the searchhistory table (word, category). type is only the list row kind:
 * 0 for a word, 1 for the "清除" row.
 */
public class SearchHistoryVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String word;// 搜索词
    public int category;// 搜索分类
    public int type;// 列表项类型

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
