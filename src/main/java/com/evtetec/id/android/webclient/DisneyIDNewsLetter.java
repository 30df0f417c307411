package com.evtetec.id.android.webclient;

import com.evtetec.id.android.webclient.constants.DisneyIDNewsLetterConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DisneyIDNewsLetter: The DisneyIDNewsLetter stores and processes the information about a
 * newsletter.
 */
public final class DisneyIDNewsLetter implements DisneyIDNewsLetterConst {

	/**
	 * String: Represents the choice in the NewsLetter.
	 */
	private String choice;
	
	/**
	 * JSONObject: Represents the internal data of the NewsLetter.
	 */
	private JSONObject newsLetter;
	
	/**
	 * String: Represents the name of the NewsLetter.
	 */
	private final String name;
	
	/**
	 * newsLetter Object: The DisneyIDNewsLetter object be constructed by adding in the choice and name.
	 * @param name String name of the NewsLetter to build.
	 * @param choice String of what the guest's choice is.
	 */
	public DisneyIDNewsLetter(String name, String choice) {
		// In this form newsLetter stays null, so the JSON-backed getters have no data, while
		// hasChoice is true and getNewsLetter returns the choice.
		this.name = name;
		this.choice = choice;
	}
	
	/**
	 * newsLetter Object: The JSONObject should be supplied and NewsLetter will set the data.
	 * @param name String name of the NewsLetter to build.
	 * @param data JSONObject of what the NewsLetter holds.
	 */
	public DisneyIDNewsLetter(String name, JSONObject data) {
		// When data is null, choice is null too, so getNewsLetter returns null.
		this.name = name;
		this.newsLetter = data;
	}
	
	/**
	 * newsLetter Object: Will build a newsLetter object holding only the
	 * <i>defaultChecked</i> value.
	 * @param name String name of the NewsLetter
	 * @param defaultChecked boolean stored as <i>defaultChecked</i>
	 */
	public DisneyIDNewsLetter(String name, boolean defaultChecked) {
		this.name = name;
		this.newsLetter = new JSONObject();
		try {
			// The key is a literal and the value a boolean, so the catch only satisfies the
			// checked exception.
			newsLetter.put("defaultChecked", defaultChecked);
		} catch (JSONException ignore) {
		}
	}
	
	/**
	 * newsLetter Object: Will build a newsLetter object holding the <i>defaultChecked</i>
	 * value and, if not null, the <i>type</i>.
	 * @param name String name of the NewsLetter
	 * @param defaultChecked boolean stored as <i>defaultChecked</i>
	 * @param type String stored as <i>type</i>, skipped if null
	 */
	public DisneyIDNewsLetter(String name, boolean defaultChecked, String type) {
		this.name = name;
		this.newsLetter = new JSONObject();
		
		try {
			newsLetter.put("defaultChecked", defaultChecked);
			if (type != null) {
				// A null type is not stored, so hasType then reports false.
				newsLetter.put("type", type);
			}
		} catch (JSONException ignore) {
		}
	}
	
	/**
	 * getChoice: Returns the choice to the caller
	 * @return String
	 */
	public String getChoice() {
		return this.choice;
	}
	
	/**
	 * getDefaultChecked: Gets the defaultChecked boolean value.
	 * @return boolean value of the guest's selection in the newsletter.
	 */
	public boolean getDefaultChecked() {
		// Use hasDefaultChecked to tell an absent value apart from false.
		return DisneyIDUtils.getBoolean(this.newsLetter, "defaultChecked");
	}
	
	/**
	 * getName: Gets the String name value.
	 * @return String representation of the name of the newsletter.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * getNewsLetter: Gets the NewsLetter data.
	 * @see #getChoice()
	 * @return the newsletter JSONObject if available, otherwise the <i>choice</i>
	 * String. If neither is available, this method returns NULL.
	 */
	public Object getNewsLetter() {
		// JSON data takes precedence over choice. In practice choice is returned only for objects
		// built with the (name, choice) constructor, since every other constructor leaves choice
		// null.
		if(this.newsLetter != null) {
			return this.newsLetter;
		} else if (this.choice != null) {
			return this.choice;
		} else {
			/* No valid data is there */
			return null;
		}
	}
	
	/**
	 * getOrder: Gets the NewsLetter order value.
	 * @return int value of the order, 0 if unavailable.
	 */
	public int getOrder() {
		// An absent order and an explicit 0 both give 0; use hasOrder to tell them apart.
		return DisneyIDUtils.getInt(this.newsLetter, "order", 0);
	}
	
	/**
	 * getSource: Gets the NewsLetter source value.
	 * @return String value of the source.
	 */
	public String getSource() {
		return DisneyIDUtils.getString(this.newsLetter, "source");
	}
	
	/**
	 * getText: Gets the NewsLetter text value.
	 * @return String value of the text.
	 */
	public String getText() {
		return DisneyIDUtils.getString(this.newsLetter, "text");
	}
	
	/**
	 * getType: Gets the NewsLetter type value.
	 * @return String value of the type.
	 */
	public String getType() {
		return DisneyIDUtils.getString(this.newsLetter, "type");
	}
	
	/**
	 * hasChoice: Checks to see if the newsLetter includes a choice.
	 * @return boolean value for whether or not a choice is available.
	 */
	public boolean hasChoice() {
		// DisneyIDNewProspect checks this per newsletter; if any newsletter has a choice, the
		// whole request switches to the flat goKart map instead of nesting it under "list".
		return (this.choice != null);
	}
	
	/**
	 * hasDefaultChecked: Checks to see if the newsLetter has a <i>defaultChecked</i> boolean
	 * value available in the object. It is found within the newsLetter JSONObject data.
	 * @return boolean value for whether or not a <i>defaultChecked</i> boolean value is available.
	 * @see #getDefaultChecked()
	 */
	public boolean hasDefaultChecked() {
		return DisneyIDUtils.hasKey(this.newsLetter, "defaultChecked");
	}
	
	/**
	 * hasName: Checks to see if the DisneyIDNewsLetter has a name.
	 * @return boolean value for whether or not a name is available.
	 */
	public boolean hasName() {
		// The name is used as the JSON key when the newsletter is placed in a prospect request.
		return (this.name != null);
	}
	
	/**
	 * hasOrder: Checks to see if the newsLetter has a <i>order</i> number
	 * available in the object. It is found within the newsLetter JSONObject data.
	 * @return boolean value for whether or not a <i>order</i> number is available.
	 * @see #getOrder()
	 */
	public boolean hasOrder() {
		return DisneyIDUtils.hasKey(this.newsLetter, "order");
	}
	
	/**
	 * hasSource: Checks to see if the newsLetter has a <i>source</i> string
	 * available in the object. It is found within the newsLetter JSONObject data.
	 * @return boolean value for whether or not a <i>source</i> string is available.
	 * @see #getSource()
	 */
	public boolean hasSource() {
		return DisneyIDUtils.hasKey(this.newsLetter, "source");
	}
	
	/**
	 * hasText: Checks to see if the newsLetter has a <i>text</i> string
	 * available in the object. It is found within the newsLetter JSONObject data.
	 * @return boolean value for whether or not a <i>text</i> string is available.
	 * @see #getText()
	 */
	public boolean hasText() {
		return DisneyIDUtils.hasKey(this.newsLetter, "text");
	}
	
	/**
	 * hasType: Checks to see if the newsLetter has a <i>type</i> string
	 * available in the object. It is found within the newsLetter JSONObject data.
	 * @return boolean value for whether or not a <i>type</i> string is available.
	 * @see #getType()
	 */
	public boolean hasType() {
		return DisneyIDUtils.hasKey(this.newsLetter, "type");
	}
}
