/*
 * Pairs a catalog name with type, cid and sid integers as an Androrm model; the fields exist from
 * declaration, and each setter writes its value without checks.
 */
package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class ProductCategory extends Model {
	public CharField catalog = new CharField();
	public IntegerField type = new IntegerField();
	public IntegerField cid = new IntegerField();
	public IntegerField sid = new IntegerField();
	
	public ProductCategory() {
		super();
	}
	
	public void setCatalog(String catalog) {
		this.catalog.set(catalog);
	}
	
	
	public void setType(Integer type) {
		this.type.set(type);
	}
	
	/**
	 * setCId and setSId write the lowercase cid and sid fields.
	 */
	public void setCId(Integer cid) {
		this.cid.set(cid);
	}
	public void setSId(Integer sid) {
		this.sid.set(sid);
	}

}
