/*
 * Holds a user profile of nine string fields and persists it as one JSON string through
 * SPerferenceModel, using the keys "1" to "9". getInstance rebuilds a fresh object from storage on
 * each call when a phone number is stored, and save writes the current object back. fromJson also
 * writes the phone number back into preferences, so loading a profile changes stored state.
 */
package com.ixtebex.module;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModule {

	/**
	 * Captured once when the class is first loaded, so SPerferenceModel.getInstance(Context) must
	 * already have run or sp stays null and every later call through it fails.
	 */
	private static SPerferenceModel sp = SPerferenceModel.getInstance();
	private String userName;
	private String userTell;
	private String userAddress;
	private String userGender;
	private String userCarband;
	private String userIdCard;
	private String userDrivingLisence;
	private String userInsureCompany;
	private String userCardNum;

	public UserInfoModule(String tell) {
		this.userTell = tell;
	}

	/**
	 * Every field starts null, so fromJson leaves any key missing from the JSON as null.
	 */
	public UserInfoModule() {
		this.userName = null;
		this.userTell = null;
		this.userAddress = null;
		this.userGender = null;
		this.userCarband = null;
		this.userIdCard = null;
		this.userDrivingLisence = null;
		this.userInsureCompany = null;
		this.userCardNum = null;
	}

	public UserInfoModule(String userName, String userTell,
			String userAddress, String userGender, String userCarband,
			String userIdCard, String userDrivingLisence,
			String userInsureCompany, String userCardNum) {
		this.userName = userName;
		this.userTell = userTell;
		this.userAddress = userAddress;
		this.userGender = userGender;
		this.userCarband = userCarband;
		this.userIdCard = userIdCard;
		this.userDrivingLisence = userDrivingLisence;
		this.userInsureCompany = userInsureCompany;
		this.userCardNum = userCardNum;
	}
	
	/**
	 * Overwritten on every getInstance call; it keeps only the last object built or null.
	 */
	private static UserInfoModule user = null;

	/**
	 * 获取一个user的实例对象
	 * **/
	public static UserInfoModule getInstance() {
		Log.v("TAG","获取一个user的示例对象");
		// With no stored phone number the stored profile is not read at all.
		if (sp.getUserPhone() == null) {
			return null;
		} else  {
			try {
				user = fromJson(new JSONObject(sp.getUserInfo()));
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed stored JSON yields null, the same result as having no user.
				user = null;
			}
		}
		return user;
	}

	/**
	 * 更新User本地化
	 * **/
	public void save() {
		try {
			// Any failure is logged and the previously stored profile stays unchanged.
			sp.setUserInfo(toJson().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 变成jsonobject
	 * **/
	public JSONObject toJson() {
		// The fixed key mapping is: "1" name, "2" gender, "3" phone, "4" carband, "5" driving
		// licence, "6" ID card, "7" address, "8" insurer, "9" card number. fromJson must use the
		// same mapping. Putting a null value removes the key, so a null field is left out and
		// reads back as null.
		JSONObject json = new JSONObject();
		try {
			json.put("1", this.userName);
			json.put("2", this.userGender);
			json.put("3", this.userTell);
			json.put("4", this.userCarband);
			json.put("5", this.userDrivingLisence);
			json.put("6", this.userIdCard);
			json.put("7", this.userAddress);
			json.put("8", this.userInsureCompany);
			json.put("9", this.userCardNum);
			Log.v("USERinfo:", userName + userGender + userTell + userCarband
					+ userIdCard);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 从jsonobject变成UserInfoModule
	 * **/
	public static UserInfoModule fromJson(JSONObject json) {
		UserInfoModule userModule = new UserInfoModule();
		try {
			if (json.has("1")) {
				userModule.userName = json.getString("1");
			}
			if (json.has("2")) {
				userModule.userGender = json.getString("2");
			}
			if (json.has("3")) {
				// Saves key "3" as the stored phone number and then reads it back, so the loaded
				// object and the preferences agree on the phone.
				sp.setUserPhone(json.getString("3"));
				userModule.userTell = sp.getUserPhone();
			}
			if (json.has("4")) {
				userModule.userCarband = json.getString("4");
			}
			if (json.has("5")) {
				userModule.userDrivingLisence = json.getString("5");
			}
			if (json.has("6")) {
				userModule.userIdCard = json.getString("6");
			}
			if (json.has("7")) {
				userModule.userAddress = json.getString("7");
			}
			if (json.has("8")) {
				userModule.userInsureCompany = json.getString("8");
			}
			if (json.has("9")) {
				userModule.userCardNum = json.getString("9");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userModule;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserTell() {
		return userTell;
	}

	public void setUserTell(String userTell) {
		this.userTell = userTell;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public String getUserGender() {
		return userGender;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public String getUserCarband() {
		return userCarband;
	}

	public void setUserCarband(String userCarband) {
		this.userCarband = userCarband;
	}

	public String getUserIdCard() {
		return userIdCard;
	}

	public void setUserIdCard(String userIdCard) {
		this.userIdCard = userIdCard;
	}

	public String getUserDrivingLisence() {
		return userDrivingLisence;
	}

	public void setUserDrivingLisence(String userDrivingLisence) {
		this.userDrivingLisence = userDrivingLisence;
	}

	public String getUserInsureCompany() {
		return userInsureCompany;
	}

	public void setUserInsureCompany(String userInsureCompany) {
		this.userInsureCompany = userInsureCompany;
	}

	public String getUserCardNum() {
		return userCardNum;
	}

	public void setUserCardNum(String userCardNum) {
		this.userCardNum = userCardNum;
	}
}
