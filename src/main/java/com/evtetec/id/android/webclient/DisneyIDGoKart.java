package com.evtetec.id.android.webclient;

import com.evtetec.id.android.webclient.constants.DisneyIDGoKartConst;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DisneyIDGoKart: Initialized and built by the <b>DisneyIDGuest</b>, this class
 * contains a JSONObject representing GoKart data. This data may include newsletter
 * information which can easily be access by using {@link #getNewsLetters()} as
 * {@link DisneyIDNewsLetter} objects.
 * <br /><br />
 * This class is not able to be instantiated directly and is initialized/built as data
 * is brought in from the webservice.
 */
public final class DisneyIDGoKart implements DisneyIDGoKartConst {

	/**
	 * GoKart: JSONObject representing all of the guest GoKart data representing
	 * newLetter information along with other GoKart and NewsLetter data.
	 */
	private final JSONObject goKart;
	
	/**
	 * GoKart: Will set all of the appropriate fields from a JSONObject data object.
	 * @param data JSONObject that represents GoKart and newsletter data.
	 */
	protected DisneyIDGoKart(JSONObject data) {
		// The reference is stored without copying and may be null; every accessor passes it
		// straight to DisneyIDUtils.
		this.goKart = data;
	}
	
	/**
	 * getGoKartJSON: Will return the entire GoKart data stored as a JSONObject.
	 * <br /><br />
	 * This is helpful when attempting to perform advanced processing or dealing
	 * with a portion of data that is not represented by this class.
	 * @return JSONObject representing all of the guest GoKart data.
	 */
	public JSONObject getGoKartJSON() {
		// Returns the held object itself, so changes made by the caller are seen by this instance.
		return this.goKart;
	}
	
	/**
	 * getLists: Will return the lists data [if available] stored as a JSONObject.
	 * <br /><br />
	 * This data is typically gathered/parsed by the {@link #getNewsLetters()} method.
	 * @return JSONObject representing the lists data if available.
	 */
	public JSONObject getLists() {
		return DisneyIDUtils.getJSONObject(this.goKart, "lists");
	}
	
	/**
	 * getMarketingPermissions: Will return the marketingPermissions data [if available]
	 * stored as a JSONObject.
	 * @return JSONObject representing the marketingPermissions data.
	 */
	public JSONObject getMarketingPermissions() {
		return DisneyIDUtils.getJSONObject(this.goKart, "marketingPermissions");
	}
	
	/**
	 * getNewsLetters: Will return a list of NewsLetter objects [if available].
	 * <br /><br />
	 * Each entry of the lists data is turned into a newsletter holding its name
	 * and its JSON data.
	 * @return ArrayList of {@link DisneyIDNewsLetter DisneyIDNewsLetter} objects. If no
	 * newsletter or goKart data is found, this method returns an empty list.
	 */
	public ArrayList<DisneyIDNewsLetter> getNewsLetters() {
		// Start with an empty list
		ArrayList<DisneyIDNewsLetter> newsLetters = new ArrayList<DisneyIDNewsLetter>();
		
		// Check to see if there is any 'lists' data to process
		if(hasLists()) {
			// An entry whose value is not a JSON object throws and ends the loop; newsletters
			// already added are kept and the remaining entries are dropped.
			try {
				// Pull out the lists data
				JSONObject data = this.goKart.getJSONObject("lists");
				// Get all of the names
				JSONArray list = data.names();
				// names() is null for an empty object, so an empty lists object gives an empty
				// result.
				if(list != null) {
					for(int i=0; i<list.length(); i++) {
						// Each key of lists becomes the newsletter name, paired with its object
						// value.
						String currKey = list.getString(i);
						JSONObject currObj = data.getJSONObject(currKey);
						newsLetters.add(new DisneyIDNewsLetter(currKey, currObj));
					}
				}
			} catch (JSONException e) {
				/* If an error were to occur, just ignore it for now. */
			}
		}
		
		// Return whatever was processed
		return newsLetters;
	}
	
	/**
	 * getStatus: Will return a status value indicating information related
	 * to the processing of GoKart data.
	 * @return String object representing the status.
	 */
	public String getStatus() {
		return DisneyIDUtils.getString(this.goKart, "status");
	}
	
	/**
	 * hasLists: Will determine if the GoKart data has any lists data.
	 * @return boolean value indicating if the list key can be found.
	 */
	public boolean hasLists() {
		// True even when lists is not an object, in which case getNewsLetters returns an empty
		// list.
		return DisneyIDUtils.hasKey(this.goKart, "lists");
	}

	/**
	 * hasMarketingPermissions: Will determine if the GoKart data has any marketingPermissions
	 * data.
	 * @return boolean value indicating if the marketingPermissions key can be found.
	 */
	public boolean hasMarketingPermissions() {
		return DisneyIDUtils.hasKey(this.goKart, "marketingPermissions");
	}
	
	/**
	 * hasStatus: Will determine if the GoKart data has any status data.
	 * @return boolean value indicating if the status key can be found.
	 */
	public boolean hasStatus() {
		return DisneyIDUtils.hasKey(this.goKart, "status");
	}
}
