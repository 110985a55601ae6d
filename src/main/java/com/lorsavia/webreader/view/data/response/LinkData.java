package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.data.DocumentPages;
import com.lorsavia.webreader.data.Documents;
import com.lorsavia.webreader.data.Links;
import com.lorsavia.webreader.util.ScaleUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Link hotspot on a page with box corners already scaled to display space; destPageNumber stays
 * null when no destination matches.
 */
public class LinkData implements Serializable {

	private int linkId;
	/**
	 * Boxed so that "no destination" can be null; getDestPageNumber then gives -1.
	 */
	private Integer destPageNumber;
	private String link;
	private String alt;
	private int x;
	private int y;
	private int x2;
	private int y2;
	private String style;
	private String color;
	private float adjW;
	private float adjH;
	
	public LinkData() {
	}
	/**
	 *  Constructor scaling the coordinates by integer zoom values (zoom cols/rows).
	 **/
	public LinkData(Links links, int zoomCols, int zoomRows, int offset, Documents documents) {
		// Rejected before any field is read, since every later step dereferences links.
		if (links == null) {
			throw new IllegalArgumentException("PageLink: links can not be null");
		}
		copyLinkFields(links);
		// Only x values get the offset; y values are scaled but not shifted. The second corner is
		// taken from getW and getH scaled the same way.
		x = ScaleUtils.scaleDimensionByZoom(links.getX(), zoomCols) + offset;
		y = ScaleUtils.scaleDimensionByZoom(links.getY(), zoomRows);
		x2 = ScaleUtils.scaleDimensionByZoom(links.getW(), zoomCols) + offset;
		y2 = ScaleUtils.scaleDimensionByZoom(links.getH(), zoomRows);
		resolveDestination(links,documents);
	}
	/**
	 * Constructor scaling the coordinates by float zoom values (zoom cols/rows).
	 * @param links
	 * @param zoomCols
	 * @param zoomRows
	 * @param offset
	 * @param documents
	 */
	public LinkData(Links links, float zoomCols, float zoomRows, float offset, Documents documents) {
		if (links == null) {
			throw new IllegalArgumentException("PageLink: links can not be null");
		}
		copyLinkFields(links);
		// The sum is cast to int, which drops the fraction toward zero; for example 10.7 + 2.0
		// becomes 12.
		x = (int) (ScaleUtils.scaleDimensionByZoom(links.getX(), zoomCols) + offset);
		y = (int) ScaleUtils.scaleDimensionByZoom(links.getY(), zoomRows);
		x2 = (int) (ScaleUtils.scaleDimensionByZoom(links.getW(), zoomCols) + offset);
		y2 = (int) ScaleUtils.scaleDimensionByZoom(links.getH(), zoomRows);
		resolveDestination(links,documents);
	}
	/**
	 * Constructor scaling the coordinates by float zoom values with separate x and y offsets
	 * (zoom cols/rows).
	 * @param links
	 * @param zoomCols
	 * @param zoomRows
	 * @param xOffset
	 * @param yOffset
	 * @param documents
	 */
	public LinkData(Links links, float zoomCols, float zoomRows, float xOffset, float yOffset, Documents documents) {
		if (links == null) {
			throw new IllegalArgumentException("PageLink: links can not be null");
		}
		copyLinkFields(links);
		// The first corner is rounded down and the second rounded up, so the box can only grow;
		// for example 10.2 to 12.8 becomes 10 to 13.
		x = (int) Math.floor(ScaleUtils.scaleDimensionByZoom(links.getX(), zoomCols) + xOffset);
		y = (int) Math.floor(ScaleUtils.scaleDimensionByZoom(links.getY(), zoomRows) + yOffset);
		x2 = (int) Math.ceil(ScaleUtils.scaleDimensionByZoom(links.getW(), zoomCols) + xOffset);
		y2 = (int) Math.ceil(ScaleUtils.scaleDimensionByZoom(links.getH(), zoomRows) + yOffset);
		resolveDestination(links, documents);
	}
	
	private void copyLinkFields(Links links) {
		linkId = links.getLinkId();
		link = links.getExternalUrl();
		alt = links.getAlt();
		style = links.getStyle();
		color = links.getColor();
	}
	
	/**
	 * Leaves destPageNumber null when there is no destination page or none of its pages belongs to
	 * this document.
	 */
	private void resolveDestination(Links links, Documents document) {
		if(links.getDestinationPage()!= null) {
			List<DocumentPages> docPages = links.getDestinationPage().getDocumentPages();
			// With exactly one page it is used without checking the document, so document may be
			// null on this path.
			if (docPages.size() == 1) {
				//shortcut for a single destination page
				setDestPageNumber(docPages.get(0).getReadingOrder());
			} else {
				// trace through to see which one belongs to this document
				for (DocumentPages  destPageLink : docPages) {
					// Ids are compared with ==, and the first match wins; a loop that runs with
					// documents null throws.
					if(destPageLink.getDocument().getDocumentId() == document.getDocumentId()) {
						setDestPageNumber(destPageLink.getReadingOrder());
						break;
					}
				}
			}
		}
	}
	
	
	public int getX2() {
		return x2;
	}
	public void setX2(int x2) {
		this.x2 = x2;
	}
	public int getY2() {
		return y2;
	}
	public void setY2(int y2) {
		this.y2 = y2;
	}
	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setX(int x) {
		this.x = x;
	}
	public void setY(int y) {
		this.y = y;
	}
	public void setAlt(String alt) {
		this.alt = alt;
	}

	/**
	 * Return the alt title text of the link
	 * @return the alt
	 */
	public String getAlt() {
		return alt;
	}

	public String getLink() {
		return link;
	}

	public int getLinkId() {
		return linkId;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setDestPageNumber(int destPageNumber) {
		this.destPageNumber = destPageNumber;
	}
	/**
	 * Gives -1 when no destination was resolved.
	 */
	public int getDestPageNumber() {
		return destPageNumber != null ? destPageNumber : -1;
	}

	public float getAdjW() { 
		return adjW; 
	}

	public void setAdjW(float adjW) {
		this.adjW = adjW;
	}

	public float getAdjH() {
		return adjH;
	}
	
	public void setAdjH(float adjH) {
		this.adjH = adjH;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}

}
