package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

/**
 * Androrm model for a saved login account, table user. Rows are written with ContentValues through
 * DatabaseAdapter.doInsertOrUpdate and read back into UserVo, so the column names here are the
 * lowercase names those writers use (is_mobile, randcode, userpic, usergroup...). uid is negative
 * for an account saved by mobile number; username, passwd, mobile, and email when is_email is 1,
 * hold AES-encrypted text.
 */
public class User extends Model {
	public IntegerField uid = new IntegerField();
	public IntegerField sex = new IntegerField();
	public CharField tel = new CharField();
	public CharField fax = new CharField();
	public CharField mobile = new CharField();
	public IntegerField is_mobile = new IntegerField();
	public CharField username = new CharField();
	public CharField name = new CharField();
	public CharField dept = new CharField();
	public CharField position = new CharField();
	public IntegerField province = new IntegerField();
	public IntegerField city = new IntegerField();
	public IntegerField zone = new IntegerField();
	public CharField address = new CharField();
	public CharField email = new CharField();
	public IntegerField is_email = new IntegerField();
	public CharField randcode = new CharField();
	public CharField userpic = new CharField();
	public CharField passwd = new CharField();
	public IntegerField usergroup = new IntegerField();

	public User() {
		super();
	}
}
