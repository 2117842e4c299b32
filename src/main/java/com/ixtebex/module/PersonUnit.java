/*
 * Holds a person record that can be filled from two JSON shapes: fromJson uses numeric string keys
 * and fromJson2 uses named keys. save() stores the record through MyDataBase in lazy_person.
 * personTel is the lookup key: save() searches by it and either updates or inserts. Getters marked
 * @JavascriptInterface are the ones reachable from WebView JavaScript; the rest are Java-only.
 */
package com.ixtebex.module;

import android.content.ContentValues;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

//人员Module
public class PersonUnit {
	private String					personName	= null;
	private String					personCom	= null;
	private String					personTel	= null;
	private String					personAddress	= null;
	private String					personPhoto	= null;
	private String					personNum	= null;
	private String					personResume	= null;
	private String					personPosition	= null;
	private String					personService	= null;
	/**
	 * personAge and personAddress have no entry in COLUMN_STRINGS, so save() never stores them.
	 */
	private String					personAge;

	public String getPersonAge() {
		return personAge;
	}

	public void setPersonAge(String personAge) {
		this.personAge = personAge;
	}

	@JavascriptInterface
	public String getPersonNum() {
		return personNum;
	}

	public void setPersonNum(String personNum) {
		this.personNum = personNum;
	}

	@JavascriptInterface
	public String getPersonPosition() {
		return personPosition;
	}

	public void setPersonPosition(String personPosition) {
		this.personPosition = personPosition;
	}

	@JavascriptInterface
	public String getPersonService() {
		return personService;
	}

	public void setPersonService(String personService) {
		this.personService = personService;
	}

	@JavascriptInterface
	public String getPersonResume() {
		return personResume;
	}

	public void setPersonResume(String personResume) {
		this.personResume = personResume;
	}

	/**
	 * Both default to zero. The update branch of save() writes them only when above zero, but an
	 * insert always stores them, for example as "0".
	 */
	private int						personStar	= 0;
	private int						orderCount	= 0;
	@JavascriptInterface
	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	@JavascriptInterface
	public String getPersonCom() {
		return personCom;
	}

	public void setPersonCom(String personCom) {
		this.personCom = personCom;
	}

	@JavascriptInterface
	public String getPersonTel() {
		return personTel;
	}

	public void setPersonTel(String personTel) {
		this.personTel = personTel;
	}

	public String getPersonAddress() {
		return personAddress;
	}

	public void setPersonAddress(String personAddress) {
		this.personAddress = personAddress;
	}

	public String getPersonPhoto() {
		return personPhoto;
	}

	public void setPersonPhoto(String personPhoto) {
		this.personPhoto = personPhoto;
	}
	@JavascriptInterface
	public int getPersonStar() {
		return personStar;
	}

	public void setPersonStar(int personStar) {
		this.personStar = personStar;
	}

	private String			comid	= null;

	public void setComid(String comid) {
		this.comid = comid;
	}

	@JavascriptInterface
	public String getComid() {
		return this.comid;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public int getOrderCount() {
		return this.orderCount;
	}

	/**
	 * Column names in the same order as the values array of the insert branch in save(). The
	 * update branch also uses these indexes, so reordering changes which column each value lands
	 * in.
	 */
	private static final String[]	COLUMN_STRINGS			= { "name", "mobilenumber", "comname", "picture",
			"starnumber", "orderCount", "resume", "position", "comid", "service_type" };

	/**
	 * Reads only the listed keys and leaves every other field null; no key here sets personStar or
	 * orderCount. A JSONException stops reading and returns whatever was set up to that point.
	 */
	public static PersonUnit fromJson(JSONObject jobject) {
		PersonUnit personObj = new PersonUnit();
		try {
			if (jobject.has("1")) {
				personObj.setPersonName(jobject.getString("1"));
			}
			if (jobject.has("4")) {
				personObj.setPersonAge(jobject.getString("4"));
			}
			if (jobject.has("5")) {
				personObj.setPersonNum(jobject.getString("5"));
			}
			if (jobject.has("8")) {
				personObj.setPersonCom(jobject.getString("8"));
			}
			if (jobject.has("9")) {
				personObj.setComid(jobject.getString("9"));
			}
			if (jobject.has("10")) {
				personObj.setPersonPosition(jobject.getString("10"));
			}
			if (jobject.has("12")) {
				personObj.setPersonTel(jobject.getString("12"));
			}
			if (jobject.has("20")) {
				personObj.setPersonResume(jobject.getString("20"));
			}
			if (jobject.has("23")) {
				personObj.setPersonPhoto(jobject.getString("23"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return personObj;
	}

	/**
	 * operationId goes into personTel, so it becomes the key that save() looks up and filters by.
	 * count and sumgrade are read with getInt, so a non-numeric value ends parsing early; fields
	 * set before that point are kept.
	 */
	public static PersonUnit fromJson2(JSONObject jobject) {
		PersonUnit personObj = new PersonUnit();
		try {
			if (jobject.has("ordertype")) {
				personObj.setPersonService(jobject.getString("ordertype"));
			}
			if (jobject.has("operationId")) {
				personObj.setPersonTel(jobject.getString("operationId"));
			}
			if (jobject.has("realname")) {
				personObj.setPersonName(jobject.getString("realname"));
			}
			if (jobject.has("count")) {
				personObj.setOrderCount(jobject.getInt("count"));
			}
			if (jobject.has("sumgrade")) {
				personObj.setPersonStar(jobject.getInt("sumgrade"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return personObj;
	}

	/**
	 * When getPersonUnitByPid finds a person for this personTel, an update filtered by
	 * mobilenumber is issued. In that update, name and tel are always written even if null, other
	 * strings only when non-null, and the counts only when above zero. Otherwise all ten columns
	 * are inserted, with nulls passed as they are.
	 */
	public void save() {
		PersonUnit person = MyDataBase.getDBInstance().getPersonUnitByPid(personTel);
		if (person != null) {
			ContentValues value = new ContentValues();
			value.put(COLUMN_STRINGS[0], personName);
			value.put(COLUMN_STRINGS[1], personTel);
			if (personCom != null) {
				value.put(COLUMN_STRINGS[2], personCom);
			}
			if (personPhoto != null) {
				value.put(COLUMN_STRINGS[3], personPhoto);
			}
			if (personStar > 0) {
				value.put(COLUMN_STRINGS[4], personStar);
			}
			if (orderCount > 0) {
				value.put(COLUMN_STRINGS[5], orderCount);
			}
			if (personResume != null) {
				value.put(COLUMN_STRINGS[6], personResume);
			}
			if (personPosition != null) {
				value.put(COLUMN_STRINGS[7], personPosition);
			}
			if (comid != null) {
				value.put(COLUMN_STRINGS[8], comid);
			}
			if (personService != null) {
				value.put(COLUMN_STRINGS[9], personService);
			}

			String personTels[] = { personTel };
			MyDataBase.getDBInstance().updateDatas("lazy_person", value, "mobilenumber=?", personTels);
		} else {
			// personStar + "" turns the int into text, so 4 becomes "4".
			String values[] = { personName, personTel, personCom, personPhoto, personStar + "", orderCount + "",
					personResume, personPosition, comid, personService };
			MyDataBase.getDBInstance().insertDatas("lazy_person", COLUMN_STRINGS, values);
		}
	}
}
