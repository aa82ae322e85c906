/*
 * Keeps the app's session, user, token and database-status values in one private SharedPreferences
 * file. getPrefs opens that file once and stores it in the static prefs field, which every method
 * then uses. Each setter opens an editor, writes its keys and applies them; setUserTermsStatus
 * commits instead. The token, terms status and user status are also held in static caches, which
 * the save and clear methods refresh or set to null so the getters reread storage. saveUserInfo
 * writes a whole login profile, saveUserData refreshes a few fields only for the same stored user
 * id, and clearUserSession drops the session keys and caches.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.map.marker.Logger;

import java.util.Date;

public class AppPreferences {

	/**
	 * Loaded on the first getPrefs call and kept for the life of the process; all reads and writes
	 * go through it.
	 */
	private static SharedPreferences prefs;
	/**
	 * Reassigned by every setter before use, so each method writes through the editor it has just
	 * created.
	 */
	private static SharedPreferences.Editor prefsEditor;
	/**
	 * In-memory copies of appUserToken, appUserTermsStatus and appUserStatus; null means the next
	 * getter reads the value from storage.
	 */
	private static String cachedToken, cachedTermsStatus, cachedUserStatus;
	/**
	 * Token expiry, computed lazily by getTokenExpiryDate or set directly by saveToken; null
	 * forces a recompute.
	 */
	private static Date tokenExpiry;

	private static String TAG = "i";

	public static void setForceDbRecreation(Context ctx, boolean status) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putBoolean("forceDbRecreation", status);
		prefsEditor.apply();		
	}	
	
	// Marks that the data update has been completed
	public static void markDbUpdateComplete(Context ctx) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("appDbStatus", "updateComplete");
		prefsEditor.apply();
	}
	
		// Marks that the data update has been started
	public static void markDbUpdateStarted(Context ctx) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("appDbStatus", "updateStarted");
		prefsEditor.apply();
	}

	// Marks that the data load needs to be started
	public static void markDbWaitingForData(Context ctx) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("appDbStatus", "appDbWaitingReqData");
		prefsEditor.apply();
	}

	// Stores the last sync time
	public static void updateLastSync(Context ctx) {
		// The stored value is whatever string Logger.getDateString returns for these arguments;
		// getLastSync returns it as stored, or an empty string once it is cleared.
		String lastSync = Logger.getDateString("h", -24);
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("lastSync", lastSync);
		prefsEditor.apply();
	}

	public static void markUserStatusDisabled(Context ctx) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("appUserStatus", "D");
		prefsEditor.apply();
		// The cache is set together with the stored value, so isUserActive answers false at once
		// without rereading storage.
		cachedUserStatus = "D";
	}
	
	public static void setUserTermsStatus(Context ctx, String status) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("appUserTermsStatus", status);
		// Any change of terms status resets the sync flag in the same edit; only
		// setUserTermsStatusSync sets it back.
		prefsEditor.putBoolean("appUserTermsStatusSync", false);
		cachedTermsStatus = status;
		// commit writes synchronously, unlike the other setters' apply; its boolean result is not
		// checked.
		prefsEditor.commit();
	}
	
	public static void setShowRoutingWarning(Context ctx, boolean status) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putBoolean("appShowRoutingWarning", status);
		prefsEditor.apply();
	}
	
	public static void setUserTermsStatusSync(Context ctx, boolean status) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putBoolean("appUserTermsStatusSync", status);
		prefsEditor.apply();
	}
	
	public static void setOpUnitId(Context ctx, int opUnitId) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putInt("appOpUnitId",opUnitId);
		prefsEditor.apply();
	}	
	
	public static void setUserOpUnitName(Context ctx, String opUnitName) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("appUserOpUnitName",opUnitName);
		prefsEditor.apply();
	}	
	
	// Clears user session values
	public static void clearUserSession(Context ctx) {
		// The cached values go with the session, so the next user reads only their own.
		cachedToken = null;
		cachedUserStatus = null;
		cachedTermsStatus = null;
		tokenExpiry = null;
		prefsEditor = getPrefs(ctx).edit();
		// appUserId, appUserName, appOpUnitId, appUserOpUnitLevel, the token start and expiry
		// time, appUserCompany, appUserType and appDbVersion are not removed, so getUserId still
		// returns the previous login's id, which saveUserInfo compares.
		prefsEditor.remove("appUserTermsStatus");

		prefsEditor.remove("appRootOpUnitId");
		prefsEditor.remove("appRootOpUnitName");
		prefsEditor.remove("appUserToken");
		prefsEditor.remove("appUserFirstName");
		prefsEditor.remove("appUserLastName");
		prefsEditor.remove("appUserOpUnitName");
		prefsEditor.remove("appUserVPN");
		prefsEditor.remove("appUserStatus");
		prefsEditor.remove("appUserAdminPrivilege");
		prefsEditor.remove("appUserReadOnly");
		prefsEditor.remove("lastSync");
		prefsEditor.remove("appUserLocationRecordLevel");
		prefsEditor.remove("time_zone");

		// After this, hasUserToken is false, getUserTermsStatus falls back to "P" and isUserActive
		// falls back to false.
		prefsEditor.apply();
	}
	
	public static void clearLastSync(Context ctx) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.remove("lastSync");
		prefsEditor.apply();
	}

	// Returns the app version
	public static String getAppVersion() {
		return "2.0";
	}

	// Returns the minimum database version
	public static int getMinDbVersion() { return 4; }

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceProduct() {
		return Build.PRODUCT;
	}

	public static String getDeviceName() {
		return Build.DEVICE;
	}

	public static String getDeviceSerial() {
		return Build.SERIAL;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}


	public static boolean isForceDbRecreation(Context ctx) {
		return getPrefs(ctx).getBoolean("forceDbRecreation", false);
	}


	public static boolean shouldShowRoutingWarning(Context ctx) {
		return getPrefs(ctx).getBoolean("appShowRoutingWarning", true);
	}	
	
	public static String getLastSync(Context ctx) {
		return getPrefs(ctx).getString("lastSync", "");
	}
	
	public static int getLocationRecordLevel(Context ctx) {
		int locationRecordLevel = getPrefs(ctx).getInt("appUserLocationRecordLevel", 0);
		// Only 0, 1 and 2 are accepted; any other stored value, such as 5, is reported as 0, and a
		// missing key also gives 0.
		if ((locationRecordLevel != 0) && (locationRecordLevel != 1) && (locationRecordLevel != 2))
			locationRecordLevel = 0;

		return locationRecordLevel;
	}

	// Returns the shared preferences file instance
	private static SharedPreferences getPrefs(Context ctx) {
		// Retrieves the preferences instance, if not yet cached in global variable
		if (prefs == null)
			prefs = ctx.getSharedPreferences("preferencesFile",
					Context.MODE_PRIVATE);
		// Only the first caller's Context opens the file, so ctx must not be null on that first
		// call; later calls ignore ctx.
		return prefs;
	}

	public static boolean isTokenStale(Context ctx)
	{
		// The start time is read from storage on each call, not from the cached expiry. The token
		// counts as stale once Logger.getDate's time is after that start plus 30 minutes.
		String updateStartStr = getPrefs(ctx).getString("appUserTokenStart", "");
		Date updateStartDate = Logger.parseDate(updateStartStr);

		//add 30 minutes to lastUpdateStartDate, to consider it stale
		updateStartDate = Logger.addToDate(updateStartDate, "m",30);

		return Logger.getDate("h",0).after(updateStartDate);
	}

	// Returns true if the token has expired
	public static boolean isTokenExpired(Context ctx)
	{
		// Compares the current time with the expiry that getTokenExpiryDate returns, either cached
		// or recomputed.
		return new Date().after(getTokenExpiryDate(ctx));
	}
	
	// Returns the user identifier
	public static int getUserId(Context ctx) {
		return getPrefs(ctx).getInt("appUserId", -1);
	}

	// Returns the user name
	public static String getUserName(Context ctx) {
		return getPrefs(ctx).getString("appUserName", "");
	}

	// Returns the root operational unit identifier
	public static int getRootOpUnitId(Context ctx) {
		return getPrefs(ctx).getInt("appRootOpUnitId", -1);
	}

	// Returns the operational unit name
	public static String getUserOpUnitName(Context ctx) {
		return getPrefs(ctx).getString("appUserOpUnitName", "");
	}

	// Returns the operational unit identifier
	public static int getOpUnitId(Context ctx) {
		return getPrefs(ctx).getInt("appOpUnitId", -1);
	}


	// Returns the user's full name
	public static String getUserFullName(Context ctx) {
		// With neither name stored, the result is a single space, not an empty string.
		return getPrefs(ctx).getString("appUserFirstName", "") + " " + getPrefs(ctx).getString("appUserLastName", "");
	}

	// Returns the user's application access token
	public static String getUserToken(Context ctx) {
		// Cached on first read; right after clearUserSession an absent token is cached as an empty
		// string until saveToken or another clear replaces it.
		if (cachedToken == null)
			cachedToken = getPrefs(ctx).getString("appUserToken", "");
		return cachedToken;
	}

	// Returns the token 's expiry date
	private static Date getTokenExpiryDate(Context ctx) {
		if (tokenExpiry == null) {
			// Gets the token issued date and expiry time
			String tokenStartStr = getPrefs(ctx).getString("appUserTokenStart", "");
			// -1 is used when no expiry time was saved, which passes a negative offset to
			// Logger.addToDate.
			int tokenExpTime = getPrefs(ctx).getInt("appUserTokenExpTime", -1);

			// Converts the token start string to a date and adds the expTime
			// (in seconds)
			Date tokenStart = Logger.parseDate(tokenStartStr);
			// The result stays cached until clearUserSession or saveToken replaces it.
			tokenExpiry = Logger.addToDate(tokenStart, "s", tokenExpTime);
		}
		return tokenExpiry;
	}

	// Returns true if a user token is stored
	public static boolean hasUserToken(Context ctx) {
		// Checks only that the key exists, so a stored empty token still counts.
		return getPrefs(ctx).contains("appUserToken");
	}
	
	public static String getUserTermsStatus(Context ctx) {
		// Pending "P" is the default when nothing is stored.
		if (cachedTermsStatus == null)
			cachedTermsStatus = getPrefs(ctx).getString("appUserTermsStatus", "P");

		return cachedTermsStatus;
	}


	// Updates the token and expiry parameters on the preferences file
	public static void saveToken(Context ctx, String value, int expTime) {
		// This string becomes appUserTokenStart, which isTokenStale and getTokenExpiryDate later
		// parse.
		String currentTime = Logger.getDateString("s",0);

		// Saves the token
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putString("appUserToken", value);
		prefsEditor.putString("appUserTokenStart", currentTime);
		prefsEditor.putInt("appUserTokenExpTime", expTime);
		prefsEditor.apply();

		// Refreshes the cached values
		cachedToken = value;
		// This cached expiry is counted from new Date(); a recompute after the cache is cleared
		// counts instead from the stored start string.
		tokenExpiry = Logger.addToDate(new Date(), "s", expTime);


		Logger.log(TAG, "cc- updated token. expTime: "+expTime+", ctime:"+currentTime);
	}

	// Updates the user values on the preferences file
	public static void saveUserInfo(Context ctx, int userId, int userOpUnitLevel, String userName, int rootOpUnitId, int opUnitId, String userFirstName, String userLastName, String userVPN, String rootOpUnitName, String userOpUnitName, String userStatus, String userCompany, String userType, String userAdminPrivilege, String userReadOnly, int userlocationRecordLevel, String timeZone, String userTermsStatus, int dbVersion) {
		prefsEditor = getPrefs(ctx).edit();
		prefsEditor.putInt("appUserId", userId);
		prefsEditor.putString("appUserName", userName);
		prefsEditor.putInt("appRootOpUnitId", rootOpUnitId);
		prefsEditor.putString("appRootOpUnitName", rootOpUnitName);
		prefsEditor.putInt("appOpUnitId", opUnitId);
		prefsEditor.putString("appUserOpUnitName", userOpUnitName);
		prefsEditor.putInt("appUserOpUnitLevel", userOpUnitLevel);
		prefsEditor.putString("appUserFirstName", userFirstName);
		prefsEditor.putString("appUserLastName", userLastName);
		prefsEditor.putString("appUserVPN", userVPN);
		prefsEditor.putString("appUserStatus", userStatus);
		prefsEditor.putString("appUserAdminPrivilege", userAdminPrivilege);
		prefsEditor.putString("appUserReadOnly", userReadOnly);
		prefsEditor.putInt("appUserLocationRecordLevel", userlocationRecordLevel);
		prefsEditor.putString("time_zone", timeZone);
		
		// Both checks see storage and caches as they were before this edit, because the editor's
		// puts become visible only at apply, so getUserId returns the previous user's id. Example:
		// a stored user 7 with status "A" and an incoming userId 9 takes the server value.
		String termsStatus = getUserTermsStatus(ctx);
		// The server's terms status only replaces a blank or pending "P" local value, so a status
		// the same user already set is kept; another user's status is never kept.
		if (termsStatus.equals("") || termsStatus.equals("P") || getUserId(ctx) != userId) {
			prefsEditor.putString("appUserTermsStatus", userTermsStatus);
			cachedTermsStatus = userTermsStatus;
		}

		prefsEditor.putInt("appDbVersion", dbVersion);
		prefsEditor.putString("appUserCompany", userCompany);
		prefsEditor.putString("appUserType", userType);

		prefsEditor.apply();

		// Cleared rather than set, so isUserActive rereads appUserStatus after the apply.
		cachedUserStatus = null;
	}

	// Updates the user status values on the preferences file
	public static void saveUserData(Context ctx, int userId, String userStatus, String userReadOnly, int userlocationRecordLevel, String timeZone, String userTermsStatus) {
		
		int appUserId = getPrefs(ctx).getInt("appUserId", -1);
		// Updates for any user other than the stored one are ignored; with no stored user the id
		// is -1.
		if (appUserId != userId)
			return;			
		
		prefsEditor = getPrefs(ctx).edit();
		
		prefsEditor.putString("appUserStatus", userStatus);
		prefsEditor.putString("appUserReadOnly", userReadOnly);
		// A level outside 0 to 2 leaves the stored level unchanged instead of being written.
		if ((userlocationRecordLevel == 0) || (userlocationRecordLevel == 1) || (userlocationRecordLevel == 2))
			prefsEditor.putInt("appUserLocationRecordLevel", userlocationRecordLevel);
		prefsEditor.putString("time_zone", timeZone);
		
		String termsStatus = getUserTermsStatus(ctx);
		// No user comparison is needed here, since the id check above has already passed.
		if (termsStatus.equals("") || termsStatus.equals("P")) {
			prefsEditor.putString("appUserTermsStatus", userTermsStatus);
			cachedTermsStatus = userTermsStatus;
		}
		
		prefsEditor.apply();

		cachedUserStatus = null;
	}
	
	public static boolean isNonLeafOpUnit(Context ctx) {
		int appUserOpUnitLevel = getPrefs(ctx).getInt("appUserOpUnitLevel", 3);
		// Level 3, which is also the default when none is stored, is the only value reported as
		// false.
		return ((appUserOpUnitLevel != 3) ? true : false);
	}

	public static boolean isUserActive(Context ctx) {
		if (cachedUserStatus == null)
			cachedUserStatus = getPrefs(ctx).getString("appUserStatus", "D");
		// Only status "A" counts as active; the default "D" and any other value do not.
		return ((cachedUserStatus.equals("A") ? true : false));
	}

	public static boolean isAdminUser(Context ctx) {
		String appUserAdminPrivilege = getPrefs(ctx).getString("appUserAdminPrivilege", "N");
		// Only the exact string "Y" gives true; the default "N" gives false.
		return (appUserAdminPrivilege.equals("Y") ? true : false);
	}

	public static boolean isReadOnlyUser(Context ctx) {
		String appUserReadOnly = getPrefs(ctx).getString("appUserReadOnly", "");
		return (appUserReadOnly.equals("Y") ? true : false);
	}	

	public static boolean isDbUpdateFailed(Context ctx) {
		String appDbStatus = getPrefs(ctx).getString("appDbStatus", "");
		// True only when appDbStatus equals "updateFailed"; the mark methods above write
		// "updateComplete", "updateStarted" or "appDbWaitingReqData".
		return (appDbStatus.equals("updateFailed") ? true : false);
	}

	public static boolean isDbUpdateStarted(Context ctx) {
		String appDbStatus = getPrefs(ctx).getString("appDbStatus", "");
		return (appDbStatus.equals("updateStarted") ? true : false);
	}



}
