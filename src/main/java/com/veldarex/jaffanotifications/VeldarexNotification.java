package com.veldarex.jaffanotifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled notification. It is stored as a JSON object with single-letter keys, and those
 * keys must not change or saved notifications will no longer load.
 */
class VeldarexNotification {
	//the identifier for this notification
	public String id;
	
	//notifications with the same group id are grouped together
	public int groupId;
	
	//the text for the title of the notification
	public String titleText;
	
	//the text for the body of the notification
	public String bodyText;
	
	//the text for the button of the notification
	public String buttonText;
	
	//the time in milliseconds since Epoch that the notification will show up
	public long time;

	//true if the notification has gone off already
	public boolean fired;
	
	private static final String ID = "I";
	private static final String GROUPID = "G";
	private static final String TITLE = "L";
    private static final String BODYTEXT = "M";
    private static final String BUTTONTEXT = "B";
    private static final String TIME = "T";
    private static final String FIRED = "F";
	
	JSONObject getJSON() throws JSONException {
		JSONObject j = new JSONObject();
		
		return j.put(ID, id).
				 put(GROUPID, groupId).
				 put(TITLE, titleText).
				 put(BODYTEXT, bodyText).
				 put(BUTTONTEXT, buttonText).
				 put(TIME, time).
				 put(FIRED, fired);
	}
	
	/**
	 * Throws JSONException if any key is missing or has the wrong type. The manager then skips
	 * that entry.
	 */
	VeldarexNotification(JSONObject j) throws JSONException {
		id = j.getString(ID);
		groupId = j.getInt(GROUPID);
		titleText = j.getString(TITLE);
		bodyText = j.getString(BODYTEXT);
		buttonText = j.getString(BUTTONTEXT);
		time = j.getLong(TIME);
		fired = j.getBoolean(FIRED);
	}
	
	VeldarexNotification(String aId, int aGroupId, String aTitleText, String aBodyText, String aButtonText, long aSecondsAfterNow) {
		id = aId;
		groupId = aGroupId;
		titleText = aTitleText;
		bodyText = aBodyText;
		buttonText = aButtonText;
		// aSecondsAfterNow is a long, so the multiply cannot overflow int. For example, 90 gives
		// now + 90000 ms.
		time = System.currentTimeMillis() + aSecondsAfterNow * 1000;
		fired = false;
	}
}
