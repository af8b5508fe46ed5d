/*
 * Holds one search suggestion, the word and its pinyin spelling, each accessor passing its field
 * through unchanged.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 搜索联想词, a row of keyword.db (name, pinyin).
 */
public class KeyWordVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String word;// 关键词
    /**
     * Kept as stored; no case folding happens here.
     */
    public String spell;// 拼音

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getSpell() {
        return spell;
    }

    public void setSpell(String spell) {
        this.spell = spell;
    }
}
