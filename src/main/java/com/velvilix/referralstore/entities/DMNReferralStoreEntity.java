package com.velvilix.referralstore.entities;

public class DMNReferralStoreEntity
{
	private String userAgentStr;
	private String language;
	private String pixelDensity;
	private String deviceType;
	private String dimensions;
	private int height;
	private int width;
	private String location;
	private String gcsUrl;
	private String dmoUserId;
	private String disneyId;
	private String appId;

	public String getUserAgentStr() {
		return userAgentStr;
	}

	public void setUserAgentStr(String userAgentStr) {
		this.userAgentStr = userAgentStr;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPixelDensity() {
		return pixelDensity;
	}

	public void setPixelDensity(String pixelDensity) {
		this.pixelDensity = pixelDensity;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDimensions() {
		return dimensions;
	}

	public void setDimensions(String dimensions) {
		this.dimensions = dimensions;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getGcsUrl() {
		return gcsUrl;
	}

	public void setGcsUrl(String gcsUrl) {
		this.gcsUrl = gcsUrl;
	}

	public void setDmoUserId(String dmoUserId) {
		this.dmoUserId = dmoUserId;
	}

	public void setDisneyId(String disneyId) {
		this.disneyId = disneyId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
