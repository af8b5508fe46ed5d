/*
 * Stores one search entry as an Androrm model: the word typed and a category int, each written by
 * its own setter into a field created at declaration.
 */
package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

// 搜索记录
public class SearchHistory extends Model {
	public CharField word = new CharField();
	public IntegerField category = new IntegerField();
	
	public SearchHistory() {
		super();
	}

	public void setWord(String word) {
		this.word.set(word);
	}
	
	public void setCategory(Integer category) {
		this.category.set(category);
	}
}
