/*
 * Records one browsed entry by name, category, price and id as an Androrm model; each setter
 * copies its value into the field created at declaration.
 */
package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.DoubleField;
import com.orm.androrm.field.IntegerField;

// 最近浏览
public class RecentBrowse extends Model {
	public CharField name = new CharField();
	public IntegerField category = new IntegerField();
	public DoubleField price = new DoubleField();
	public IntegerField id = new IntegerField();
	
	public RecentBrowse() {
		super();
	}
	
	public void setName(String name) {
		this.name.set(name);
	}
	
	public void setCategory(Integer category) {
		this.category.set(category);
	}
	
	/**
	 * Takes a boxed Double, unlike setId, which takes a primitive int.
	 */
	public void setPrice(Double price) {
		this.price.set(price);
	}
	
	public void setId(int id)
	{
		this.id.set(id);
	}
}
