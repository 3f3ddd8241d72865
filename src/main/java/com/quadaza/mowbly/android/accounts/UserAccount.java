/*
 * Represents a user account, built either from the server's login JSON or from locally stored
 * JSON. It holds a device-encrypted password, names, roles and three nested records: profile,
 * metadata and PIN state. The three-argument JSON constructor parses the server response. The
 * JsonElement setters rebuild the nested records from the Gson text that getUserProfileString,
 * getUserMetaString and getPinInfoString produce, whose keys are the inner classes' field names.
 * PIN changes made through updatePinAttempts, resetPinAttempts and setStatus are saved at once
 * through the application's UserAccountManager. Equality and hashing rest on the username alone.
 */
package com.quadaza.mowbly.android.accounts;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UserAccount implements Account {

	private static final String TAG = "UserAccount";
	/**
	 * password is kept in the device-encrypted form; getPassword decrypts it on every call, while
	 * getEncryptedPassword hands back the stored text.
	 */
	private String username, password;
	private String firstName, lastName, customProperties;
	/**
	 * Stays 0 unless setDeletedOn is called; the deserializer calls it only when the stored JSON
	 * has a deletedOn key.
	 */
	private long deletedOn = 0;
	private String[] roles;
	private UserProfile userProfile;
	private UserMeta userMeta;
	private PINInfo pinInfo;
	/**
	 * JSON key names; the server constructor reads the users object under Users, and the
	 * serializer writes the roles array under Roles.
	 */
	public static String PinInfo = "pininfo",
			Users = "users", UserMeta = "usermeta", UserProfile = "userprofile",
			FirstName = "firstname", LastName = "lastName",
			CustomProperties = "customproperties", Roles = "roles";
	private static Logger logger = Logger.getLogger();
	/**
	 * Set by every constructor and used by the get*String methods to turn the nested records into
	 * JSON text.
	 */
	GsonUtils gsonUtils;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(password);
	}

	public String getEncryptedPassword() {
		return password;
	}

	public void setUsername(String username) {
		if (username == null) {
			throw new NullPointerException("username cannot be null");
		}
		this.username = username;
	}

	public void setPassword(String password) {
		if (password == null) {
			throw new NullPointerException("password cannot be null");
		}
		this.password = password;
	}

	public void setFirstname(String firstname) {
		this.firstName = firstname;
	}

	public void setLastName(String lastname) {
		this.lastName = lastname;
	}

	/**
	 * Only the JSON text of the object is kept, so getCustomProperties returns a string, or null
	 * when none was given.
	 */
	public void setCustomProperties(JsonObject customproperties) {
		this.customProperties = (customproperties == null) ? null
				: customproperties.toString();
	}

	/**
	 * rolesArray must not be null, and each element must be readable as a string; an empty array
	 * gives an empty, non-null roles array.
	 */
	public void setRoles(JsonArray rolesArray) {
		this.roles = (rolesArray.size() > 0) ? new String[rolesArray.size()]
				: new String[] {};
		for (int i = 0; i < rolesArray.size(); i++) {
			this.roles[i] = rolesArray.get(i).getAsString();
		}
	}

	/** Roles as EnterpriseAccountManager stores them, "a, b". */
	public void setRoles(String rolesString) {
		// Splits on a comma plus any following whitespace, so "a, b" gives ["a", "b"]; split drops
		// trailing empty pieces, so "a," gives ["a"], but an empty string gives one empty role.
		this.roles = rolesString.split(",\\s*");
	}

	public void setPinInfo(JsonElement pin) {
		// Because pin is typed JsonElement, this picks the PINInfo constructor that reads stored
		// field-name keys, not the server-format one; the same holds for the two setters below.
		PINInfo info = new PINInfo(pin);
		setPinInfo(info);
	}

	public void setUserMeta(JsonElement meta) {
		UserMeta usermeta = new UserMeta(meta);
		setUserMeta(usermeta);
	}

	public void setUserProfile(JsonElement userProfile) {
		UserProfile profile = new UserProfile(userProfile);
		setUserProfile(profile);
	}

	public void setPinInfo(PINInfo pinInfo) {
		if (pinInfo == null) {
			throw new NullPointerException("PinInfo cannot be null");
		}
		this.pinInfo = pinInfo;
	}

	public void setUserMeta(UserMeta usermeta) {
		if (usermeta == null) {
			throw new NullPointerException("Usermeta cannot be null");
		}
		this.userMeta = usermeta;
	}

	public long getDeletedOn() {
		return deletedOn;
	}
	
	public void setDeletedOn(long deletedOnMillis) {
		this.deletedOn = deletedOnMillis;
	}

	public void setUserProfile(UserProfile userProfile) {
		if (userProfile == null) {
			throw new NullPointerException("userProfile cannot be null");
		}
		this.userProfile = userProfile;
	}

	/**
	 * Stores password unchanged, so it must already be device-encrypted for getPassword to decrypt
	 * it.
	 */
	public UserAccount(String username, String password) {
		gsonUtils = Mowbly.getGsonUtils();
		setUsername(username);
		setPassword(password);
	}

	/**
	 * pass arrives as plaintext and is encrypted here. The "usersmeta" and "userprofiles" entries
	 * are read as required objects, while "pin" is optional.
	 */
	public UserAccount(String un, String pass, JsonObject data) {
		gsonUtils = Mowbly.getGsonUtils();
		setUsername(un);
		// Store the password encrypted with the device based key
		setPassword(
				EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(pass));

		JsonElement users = data.getAsJsonObject().get(Users);
		// When users is JSON null, the names stay null but roles still becomes an empty array, so
		// getRoles is non-null after this constructor on either branch.
		if (!users.isJsonNull()) {
			JsonObject usersObject = users.getAsJsonObject();
			setFirstname(usersObject.get("fname").isJsonNull() ? null
					: usersObject.get("fname").getAsString());
			setLastName(usersObject.get("lname").isJsonNull() ? null
					: usersObject.get("lname").getAsString());
			setCustomProperties(usersObject.get("customproperties").isJsonNull() ? null
					: usersObject.get("customproperties").getAsJsonObject());
			// A missing roles key becomes an empty array, whereas the fname, lname and
			// customproperties keys must be present, even if their values are JSON null.
			setRoles((usersObject.get("roles") != null ? usersObject
					.get("roles").getAsJsonArray() : new JsonArray()));
		} else {
			setRoles(new JsonArray());
		}
		// Passing JsonObject selects the server-format constructors, which read lower-case keys
		// such as systemrole and status.
		userMeta = new UserMeta(data.getAsJsonObject().get("usersmeta")
				.getAsJsonObject());
		userProfile = new UserProfile(data.getAsJsonObject()
				.get("userprofiles").getAsJsonObject());
		// Without a pin key pinInfo stays null. getStatus and resetPinAttempts check for that,
		// while getPinAttempts, getPinValue, setPinValue, updatePinAttempts and setStatus
		// dereference it directly.
		if (data.getAsJsonObject().get("pin") != null) {
			pinInfo = new PINInfo(data.getAsJsonObject().get("pin")
					.getAsJsonObject());
		}
	}

	/**
	 * With encrypt true, pass is treated as plaintext, which is how the deserializer passes the
	 * decrypted password the serializer wrote; with false it is stored as already encrypted.
	 */
	public UserAccount(String un, String pass, boolean encrypt) {
		gsonUtils = Mowbly.getGsonUtils();
		setUsername(un);
		if (encrypt)
			setPassword(EnterpriseMowbly.getCryptoUtils()
					.deviceBasedEncrypt(pass));
		else
			setPassword(pass);
	}

	/**
	 * Two accounts are equal when their usernames match, whatever their other fields hold. Every
	 * constructor goes through setUsername, so username is never null here or in hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o != null && o instanceof UserAccount) {
			UserAccount that = (UserAccount) o;
			return getUsername().equals(that.getUsername());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getUsername().hashCode();
	}

	@Override
	public String toString() {
		return "Account [" + username + "]";
	}

	@Override
	public String getCustomProperties() {
		return customProperties;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public String[] getRoles() {
		return roles;
	}

	/**
	 * Profile record with two input formats: the JsonObject constructor reads server keys, and the
	 * JsonElement constructor reads the camelCase names Gson writes for these fields.
	 */
	public class UserProfile {
		private String aboutme, occupation, country, city;
		private Long createdOn, modifiedOn;

		public UserProfile(JsonObject profile) {
			// A JSON null text value becomes a single space and a missing timestamp becomes 0, so
			// {"aboutme": null} with no _createdon gives aboutme " " and createdOn 0; the four
			// text keys must still exist.
			aboutme = (profile.getAsJsonObject().get("aboutme").isJsonNull()) ? " "
					: profile.getAsJsonObject().get("aboutme").getAsString();
			occupation = (profile.getAsJsonObject().get("occupation")
					.isJsonNull()) ? " " : profile.getAsJsonObject()
					.get("occupation").getAsString();
			country = (profile.getAsJsonObject().get("country").isJsonNull()) ? " "
					: profile.getAsJsonObject().get("country").getAsString();
			city = (profile.getAsJsonObject().get("city").isJsonNull()) ? " "
					: profile.getAsJsonObject().get("city").getAsString();
			createdOn = (profile.getAsJsonObject().get("_createdon") != null) ? profile
					.getAsJsonObject().get("_createdon").getAsLong() : 0;
			modifiedOn = (profile.getAsJsonObject().get("_modifiedon") != null) ? profile
					.getAsJsonObject().get("_modifiedon").getAsLong()
					: 0;
		}

		/**
		 * A JSON null input leaves every field null; otherwise all six keys must be present with
		 * non-null values.
		 */
		public UserProfile(JsonElement fromNativeUserAccount) {
			if (!fromNativeUserAccount.isJsonNull()) {

				aboutme = fromNativeUserAccount.getAsJsonObject()
						.get("aboutme").getAsString();

				occupation = fromNativeUserAccount.getAsJsonObject()
						.get("occupation").getAsString();

				country = fromNativeUserAccount.getAsJsonObject()
						.get("country").getAsString();

				city = fromNativeUserAccount.getAsJsonObject().get("city")
						.getAsString();

				createdOn = fromNativeUserAccount.getAsJsonObject()
						.get("createdOn").getAsLong();

				modifiedOn = fromNativeUserAccount.getAsJsonObject()
						.get("modifiedOn").getAsLong();

			}
		}

		public String getAboutme() {
			return aboutme;
		}

		public String getOccupation() {
			return occupation;
		}

		public String getCountry() {
			return country;
		}

		public String getCity() {
			return city;
		}

		public Long getCreatedOn() {
			return createdOn;
		}

		public Long getModifiedOn() {
			return modifiedOn;
		}

		public void setAboutme(String aboutme) {
			this.aboutme = aboutme;
		}

		public void setOccupation(String occupation) {
			this.occupation = occupation;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public void setCreatedOn(Long createdon) {
			this.createdOn = createdon;
		}

		public void setModifiedOn(Long modifiedon) {
			this.modifiedOn = modifiedon;
		}
	}

	/**
	 * Metadata record; systemRole is what the outer getSystemRole and the isAdmin, isDev and
	 * isAppUser checks read.
	 */
	public class UserMeta {
		private int userStatus, systemRole;
		private String email, customMeta;

		/**
		 * Server keys: custommeta, where null becomes " ", plus email, systemrole and status,
		 * which must be present and non-null.
		 */
		public UserMeta(JsonObject fromServer) {
			customMeta = (fromServer.getAsJsonObject().get("custommeta")
					.isJsonNull()) ? " "
					: fromServer.getAsJsonObject().get("custommeta")
							.getAsString();
			email = fromServer.getAsJsonObject().get("email").getAsString();
			systemRole = fromServer.getAsJsonObject().get("systemrole")
					.getAsInt();
			userStatus = fromServer.getAsJsonObject().get("status")
					.getAsInt();
		}

		/**
		 * Reads the field names Gson writes for this class. A JSON null input leaves email and
		 * customMeta null and both ints at 0, so the outer getSystemRole then returns 0 rather
		 * than UNKNOWN.
		 */
		public UserMeta(JsonElement fromNativeUserAccount) {
			if (!fromNativeUserAccount.isJsonNull()) {
				customMeta = fromNativeUserAccount.getAsJsonObject()
						.get("customMeta").getAsString();
				email = fromNativeUserAccount.getAsJsonObject().get("email")
						.getAsString();
				systemRole = fromNativeUserAccount.getAsJsonObject()
						.get("systemRole").getAsInt();
				userStatus = fromNativeUserAccount.getAsJsonObject()
						.get("userStatus").getAsInt();
			}
		}

		public String getCustomMeta() {
			return customMeta;
		}

		public String getEmail() {
			return email;
		}

		public int getSystemRole() {
			return systemRole;
		}

		public int getUserStatus() {
			return userStatus;
		}

		public void setCustomMeta(String meta) {
			this.customMeta = meta;
		}

		public void setEmail(String mail) {
			this.email = mail;
		}

		public void setSystemRole(int role) {
			this.systemRole = role;
		}

		public void setUserStatus(int status) {
			this.userStatus = status;
		}

	}

	/**
	 * status is the boolean flag restored from stored JSON; pinStatus holds the integer the server
	 * sends under its "status" key.
	 */
	public class PINInfo {
		private String value;
		private int attempts, pinStatus;
		private boolean status = false;

		/**
		 * An UnsupportedOperationException from a wrongly typed value is logged together with the
		 * input text. Fields read before the failure keep their values, and the rest stay at their
		 * defaults.
		 */
		public PINInfo(JsonElement fromNativeUserAccount) {
			try {

				if (!fromNativeUserAccount.isJsonNull()) {

					JsonElement val = fromNativeUserAccount.getAsJsonObject()
							.get("value");
					value = val.isJsonNull() ? null : val.getAsString();
					attempts = fromNativeUserAccount.getAsJsonObject()
							.get("attempts").getAsInt();
					pinStatus = fromNativeUserAccount.getAsJsonObject()
							.get("pinStatus").getAsInt();
					status = fromNativeUserAccount.getAsJsonObject()
							.get("status").getAsBoolean();
				}
			} catch (UnsupportedOperationException e) {
				logger.error(TAG,
						e.getLocalizedMessage()
								+ fromNativeUserAccount.getAsJsonObject()
										.toString());
			}

		}

		/**
		 * Server format: "pin", "attempts" and an integer "status" that goes into pinStatus; the
		 * boolean status is not part of this format and stays false.
		 */
		public PINInfo(JsonObject fromServer) {
			value = fromServer.getAsJsonObject().get("pin").getAsString();
			attempts = fromServer.getAsJsonObject().get("attempts")
					.getAsInt();
			pinStatus = fromServer.getAsJsonObject().get("status")
					.getAsInt();
		}

		public String getPinValue() {
			return value;
		}

		public int getPinAttempts() {
			return attempts;
		}

		public boolean getStatus() {
			return status;
		}

		public void setPinValue(String val) {
			this.value = val;
		}

		public void resetPinAttempts(int val) {
			this.attempts = val;
		}

		public void updatePinAttempts() {
			this.attempts++;
		}

		public void setStatus(boolean val) {
			this.status = val;
		}

		public int getPinStatus() {
			return pinStatus;
		}

		public void setPinStatus(int pinStatus) {
			this.pinStatus = pinStatus;
		}
	}

	@Override
	public int getPinAttempts() {
		return pinInfo.getPinAttempts();
	}

	@Override
	public String getPinValue() {
		return pinInfo.getPinValue();
	}

	/**
	 * Increments the count, then saves the whole account through UserAccountManager straight away.
	 */
	@Override
	public void updatePinAttempts() {
		pinInfo.updatePinAttempts();
		UserAccountManager accountManager = EnterpriseMowbly
				.getUserAccountManager();
		accountManager.updateAccount(this);
	}

	@Override
	public void resetPinAttempts() {
		// Does nothing without a PIN record; otherwise it sets attempts back to 0 and saves the
		// account.
		if (pinInfo != null) {
			pinInfo.resetPinAttempts(0);
			UserAccountManager accountManager = EnterpriseMowbly
					.getUserAccountManager();
			accountManager.updateAccount(this);
		}
	}

	/**
	 * Changes only the in-memory value; unlike the attempt methods, it does not save the account.
	 */
	@Override
	public void setPinValue(String val) {
		pinInfo.setPinValue(val);
	}

	/**
	 * Saves the account, then casts the current page activity to EnterprisePageActivity and asks
	 * it to check for pack updates.
	 */
	public void setStatus(boolean val) {
		pinInfo.setStatus(val);
		UserAccountManager accountManager = EnterpriseMowbly
				.getUserAccountManager();
		accountManager.updateAccount(this);

		EnterprisePageActivity pageActivity = (EnterprisePageActivity) EnterpriseMowbly
				.getPageActivity();
		pageActivity.checkForPackUpdates();
	}

	public boolean getStatus() {
		return pinInfo == null ? false : pinInfo.getStatus();
	}

	@Override
	public int getSystemRole() {
		// UNKNOWN comes from Account and is returned when no metadata was loaded.
		return userMeta == null ? UNKNOWN : userMeta.getSystemRole();
	}

	@Override
	public String getPinInfoString() {
		// Gson writes the record by field name, which is the form the JsonElement constructors
		// read back; with no record set, the result is the text null.
		return gsonUtils.getGson().toJson(pinInfo);
	}

	@Override
	public String getUserMetaString() {
		return gsonUtils.getGson().toJson(userMeta);
	}

	@Override
	public String getUserProfileString() {
		return gsonUtils.getGson().toJson(userProfile);
	}

	public boolean isAdmin() {
		return (getSystemRole() == ADMIN);
	}

	public boolean isDev() {
		return (getSystemRole() == DEV);
	}

	public boolean isAppUser() {
		return (getSystemRole() == APPUSER);
	}

}
