package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * Popup or media overlay placed by the x, y, width and height inherited from CoordinateData.
 */
public class MediaData extends CoordinateData implements Serializable {

	// URL of the media/popup page
	String url;
	boolean scaleToPage; // Whether to scale the (popup) content to fit the page
	boolean anchorToPage; // If the popup should be anchored to a page
	boolean reversePopup; // If the popup itself should be shown reversed on the page
	boolean closeButton; // If the popup content should have a close button on it
	boolean autoPlay; // If this popup content should be autoplayed on appearance
	String popupType; // Type of popup
	String title;
	int pdfPage;
	
	public int getPdfPage() {
		return pdfPage;
	}

	public void setPdfPage(int pdfPage) {
		this.pdfPage = pdfPage;
	}

	/** 
	 * Image of the close button.
	 */
	String closeButtonImage;
	
	/**
	 * Position of the close button in the popup.
	 */
	String closeButtonPosition;
	
	/**
	 * The name of the type of popup this is.
	 */
	String popupName;
	/**
	 * The module type of the popup.
	 */
	String moduleType;

	String defaultMode;
	String folioPage;
	String previewImg;
	
	boolean web;
	boolean mobileApp;
	boolean mobileWeb;
	
	int popupcardId;
	
	String linkHref;
	String linkAlt;
	String u1;
	
	public MediaData() {

	}
	
	public MediaData(String mediaUrl, float x, float y, float width, float height, boolean scaleToPage, boolean anchorToPage, String popupName, String moduleType) {
		this.url = mediaUrl;
		// Float values are boxed into the inherited coordinate fields.
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scaleToPage = scaleToPage;
		this.anchorToPage = anchorToPage;
		this.popupName = popupName;
		this.moduleType = moduleType;
	}
	
	/*
	 * Copy Constructor
	 */
	
	public MediaData(MediaData mediaData) {
		
		this.url = mediaData.url;
		// New Float objects are made so the copy does not share boxed instances; a null coordinate
		// in the source throws here.
		this.x = new Float(mediaData.x.floatValue());
		this.y = new Float(mediaData.y.floatValue());
		this.width = new Float(mediaData.width.floatValue());
		this.height = new Float(mediaData.height.floatValue());
		this.scaleToPage = mediaData.scaleToPage;
		this.anchorToPage = mediaData.anchorToPage;
		this.reversePopup = mediaData.reversePopup;
		this.closeButton = mediaData.closeButton;
		this.autoPlay = mediaData.autoPlay;
		this.popupType = mediaData.popupType;
		this.closeButtonImage = mediaData.closeButtonImage;
		this.closeButtonPosition = mediaData.closeButtonPosition;
		this.popupName = mediaData.popupName;
		this.moduleType = mediaData.moduleType;
		this.pdfPage = mediaData.pdfPage;
		this.title = mediaData.title;
		this.defaultMode = mediaData.defaultMode;
		this.folioPage = mediaData.folioPage;
		this.previewImg = mediaData.previewImg;
		this.web = mediaData.web;
		this.mobileApp = mediaData.mobileApp;
		this.mobileWeb = mediaData.mobileWeb;
		this.popupcardId = mediaData.popupcardId;
		this.linkHref = mediaData.linkHref;
		this.linkAlt = mediaData.linkAlt;
		this.u1 = mediaData.u1;
	}

	public boolean isScaleToPage() {
		return scaleToPage;
	}

	public void setScaleToPage(boolean scaleToPage) {
		this.scaleToPage = scaleToPage;
	}

	public boolean isAnchorToPage() {
		return anchorToPage;
	}

	public void setAnchorToPage(boolean anchorToPage) {
		this.anchorToPage = anchorToPage;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public boolean isCloseButton() {
		return closeButton;
	}

	public void setCloseButton(boolean closeButton) {
		this.closeButton = closeButton;
	}

	public boolean isReversePopup() {
		return reversePopup;
	}

	public void setReversePopup(boolean reversePopup) {
		this.reversePopup = reversePopup;
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setPopupType(String popupType) {
		this.popupType = popupType;
	}
	
	public String getPopupType() {
		return popupType;
	}

	public String getCloseButtonImage() {
		return closeButtonImage;
	}

	public void setCloseButtonImage(String closeButtonImage) {
		this.closeButtonImage = closeButtonImage;
	}

	public String getCloseButtonPosition() {
		return closeButtonPosition;
	}

	public void setCloseButtonPosition(String closeButtonPosition) {
		this.closeButtonPosition = closeButtonPosition;
	}

	public String getPopupName() {
		return popupName;
	}

	public void setPopupName(String popupName) {
		this.popupName = popupName;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFolioPage() {
		return folioPage;
	}

	public void setFolioPage(String folioPage) {
		this.folioPage = folioPage;
	}

	public String getDefaultMode() {
		return defaultMode;
	}

	public void setDefaultMode(String defaultMode) {
		this.defaultMode = defaultMode;
	}

	public String getPreviewImg() {
		return previewImg;
	}

	public void setPreviewImg(String previewImg) {
		this.previewImg = previewImg;
	}
	
	public int getPopupcardId() {
		return this.popupcardId;
	}
	
	/**
	 * The name starts in lowercase after "set", so bean tools that match getPopupcardId may not
	 * pair this setter with it.
	 */
	public void setpopupcardId(int popupcardId) {
		this.popupcardId = popupcardId;
	}

	/**
	 * @return whether this is a web-drawn item
	 */
	public boolean isWeb() {
		return web;
	}

	/**
	 * @param web whether this is a web-drawn item
	 */
	public void setWeb(boolean web) {
		this.web = web;
	}
	
	/**
	 * @return whether this is a mobile web-drawn item
	 */
	public boolean isMobileWeb() {
		return mobileWeb;
	}

	/**
	 * @param mobileWeb whether this is a mobile web-drawn item
	 */
	public void setMobileWeb(boolean mobileWeb) {
		this.mobileWeb = mobileWeb;
	}
	
	/**
	 * @return whether this is a mobile app-drawn item
	 */
	public boolean isMobileApp() {
		return mobileApp;
	}

	/**
	 * @param mobileApp whether this is a mobile app-drawn item
	 */
	public void setMobileApp(boolean mobileApp) {
		this.mobileApp = mobileApp;
	}

	/**
	 * @return the link for linked elements
	 */
	public String getLinkHref() {
		return linkHref;
	}

	/**
	 * @param linkHref the link for linked elements
	 */
	public void setLinkHref(String linkHref) {
		this.linkHref = linkHref;
	}
	
	/**
	 * @return the title for linked elements
	 */
	public String getLinkAlt() {
		return linkAlt;
	}

	/**
	 * @param linkAlt the title for linked elements
	 */
	public void setLinkAlt(String linkAlt) {
		this.linkAlt = linkAlt;
	}
	
	public void setU1(String s) {
		u1=s;
	}
	
	public String getU1() {
		return u1;
	}

}
