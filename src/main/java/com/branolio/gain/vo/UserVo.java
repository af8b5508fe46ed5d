/*
 * Holds the signed-in user's profile and account state. Each accessor reads or writes one field
 * directly, except the uid pair, where getUid strips the sign while getRealUid and setUid work on
 * the signed value as stored.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 用户信息. Also read back from the user table: the public fields carry the column names (uid,
 * is_mobile, randcode, userpic, usergroup ...), the accessors are camel case.
 */
public class UserVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stored negated for accounts saved by mobile number. getUid gives the server's uid,
     * getRealUid the value as stored.
     */
    public int uid;
    public int sex;// 0为未填，1为男，2为女
    public String tel;
    public String fax;
    /**
     * Kept as text, so leading digits and formatting are preserved; RegexUtil.isMobile can check
     * it.
     */
    public String mobile;
    /**
     * is_mobile and is_email are int flags returned unchanged by getIsMobile and getIsEmail; no
     * boolean mapping happens here.
     */
    public int is_mobile;// 是否绑定手机
    public String username;
    public String name;
    public String dept;
    public String position;
    /**
     * province, city and zone are int ids rather than names; nothing here checks that city belongs
     * to province.
     */
    public int province;
    public int city;
    public int zone;
    public String address;
    public String email;
    public int is_email;// 是否验证邮箱
    public String randcode;
    public String userpic;
    /**
     * A plain String field, not transient, so it is written out whenever this object is
     * serialized.
     */
    public String passwd;
    public int usergroup;

    /**
     * The uid known to the server, always without the sign used for mobile-number accounts.
     */
    public int getUid() {
        // Math.abs turns a stored -1234 into 1234, so both storage forms give the same server uid;
        // the one exception is Integer.MIN_VALUE, for which Math.abs stays negative.
        return Math.abs(uid);
    }

    public void setUid(int uid) {
        // Stores the value as given, sign included, so the caller decides whether to negate it;
        // setUid(-1234) makes getUid return 1234 and getRealUid -1234.
        this.uid = uid;
    }

    /**
     * The uid as stored, negative for an account saved by mobile number.
     */
    public int getRealUid() {
        return uid;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getIsMobile() {
        return is_mobile;
    }

    public void setIsMobile(int is_mobile) {
        this.is_mobile = is_mobile;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getProvince() {
        return province;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getIsEmail() {
        return is_email;
    }

    public void setIsEmail(int is_email) {
        this.is_email = is_email;
    }

    public String getRandCode() {
        return randcode;
    }

    public void setRandCode(String randcode) {
        this.randcode = randcode;
    }

    public String getUserPic() {
        return userpic;
    }

    public void setUserPic(String userpic) {
        this.userpic = userpic;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public int getUserGroup() {
        return usergroup;
    }

    public void setUserGroup(int usergroup) {
        this.usergroup = usergroup;
    }
}
