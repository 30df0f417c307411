/*
 * Holds one feed item from the service. A nested enum maps the item's JSON type name to a type
 * value, and a check tells child-specific items apart by their child id.
 */
package com.norbedor.iaparentapplib.models;

public class Activity
{
	public enum ActivityType
	{
		AT_Article("article"),
		AT_PhysicalEvent("UNUSED"),
		AT_VirtualEvent("UNUSED"),
		AT_Pin("UNUSED"),
		AT_ItemCreated("activity"),
		AT_ItemCompleted("UNUSED"),
		AT_LevelCompleted("UNUSED"),
		AT_ItemUnlocked("UNUSED");
		
		/**
		 * Scans the constants in declaration order and returns the first whose JSON name equals
		 * the argument. "activity" gives AT_ItemCreated, and "UNUSED" gives AT_PhysicalEvent
		 * because it is declared first among the constants that share that name.
		 */
		public static ActivityType ActivityTypeFromJsonName(final String activityTypeJsonName)
		{
			ActivityType[] types = ActivityType.values();
			for(int iMyEnum = 0; iMyEnum < types.length; iMyEnum++)
			{
				if(types[iMyEnum].getJsonName().equals(activityTypeJsonName) )
				{
					return types[iMyEnum];
				}
			}
			// Unknown names fall back to AT_Article, and so does null, because equals(null) is
			// false.
			return ActivityType.AT_Article;
		}
		
		private ActivityType(final String jsonName)
		{
			m_jsonName = jsonName;
		}
		
		public String getJsonName() {
			return m_jsonName;
		}
		private String m_jsonName = null;
	}
	
	public boolean IsChildActivity()
	{
		return ChildId != null && ChildId.length() > 0;
	}
	
	public String Id;
	public String Category;
	public ActivityType Type;
	public String Title;
	public String URL;
	public String ImageUrl;
	public String LocalImageUrl;
	public String Summary;
	public String PublishedAt;
	public String PublishedBy;
	public String ChildId; /* Used for Child Activities */
	public String ContentId;
	public int CommentCount;
	public boolean HasFetchedContent;
	public String HtmlOffline;
	public String Html;
	public boolean IsHighFived;
	public int PositionInFeed;
}
