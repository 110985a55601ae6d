/*
 * Holds one article's content and display details: body, title, ids, page folios, images, media
 * lists, links and timestamps. Most members are plain get/set pairs. A few getters derive or
 * default their values: the first folio from a comma-separated list, a numeric id parsed from
 * articleId after the CMS prefix is stripped, a millisecond time filled lazily from timeStamp, and
 * fallbacks for order, page numbers and the webview flag. Static regex patterns for href
 * attributes and for the scheme-plus-host start of a URL are available to callers.
 */
package com.lorsavia.cms.data;

import com.lorsavia.webreader.view.data.response.MediaData;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ArticleData extends CMSData implements Serializable
{
    public static final String RSS_ID_PREFIX = "RSS";
    
    /**
     * getIntegerId removes this prefix from articleId before parsing; an id without it is parsed
     * as it stands.
     */
    public static final String CMS_ID_PREFIX = "CMS";
    
    public static final String DOCUMENT_TYPE = "Document";
    public static final String DOCUMENT_URL = "field_documenturl";

    public static final String RSS_TYPE = "RSS";

    public static final String FILENAME_FIELD = "field_filename";

    public static final String PAGES_FIELD = "field_pages";

    /**
     * Starting value of the order field and the value getOrder falls back to, so getOrder never
     * returns null.
     */
    public static final int DEFAULT_ORDER = 99999;

    /**
     * Writes the same folios field as setFolios, so the two setters are interchangeable.
     */
    @Deprecated
    public void setPgs(String folios)
    {
        this.folios = folios;
    }

    /**
     * Reads the same folios value as getFolios, but returns an empty string instead of null.
     */
    @Deprecated
    public String getPgs()
    {
        return folios == null ? "" : folios;
    }

    public String getFolios()
    {
        return folios;
    }

    /**
     * Takes the text before the first comma: "12,13,14" gives "12", "7" gives "7", and null or
     * empty gives "". A leading comma, as in ",5", yields "" because split keeps the empty first
     * element.
     */
    public String getFirstFolio()
    {
        return (folios == null || folios.length() == 0)
                ? "" : folios.split(",")[0];
    }

    public void setFolios(String folios)
    {
        this.folios = folios;
    }

    public void setPdfPageNumbers(String pdfPageNumbers)
    {
        this.pdfPageNumbers = pdfPageNumbers;
    }

    /**
     * Returns an empty string instead of null, so callers can append it directly.
     */
    public String getPdfPageNumbers()
    {
        return pdfPageNumbers == null ? "" : pdfPageNumbers;
    }

    public void setArticleBody(String articleBody)
    {
        this.articleBody = articleBody;
    }

    public String getArticleBody()
    {
        return articleBody;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getCmsId()
    {
        return cmsId;
    }

    public void setCmsId(String cmsId)
    {
        this.cmsId = cmsId;
    }

    public void setArticleId(String articleId)
    {
        this.articleId = articleId;
    }

    public String getArticleId()
    {
        return articleId;
    }

    public String getTeaser()
    {
        return teaser;
    }

    public void setTeaser(String teaser)
    {
        this.teaser = teaser;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getShareUrl()
    {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl)
    {
        this.shareUrl = shareUrl;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    public String getComments()
    {
        return comments;
    }

    public void setParentTitle(String parentTitle)
    {
        this.parentTitle = parentTitle;
    }

    public String getParentTitle()
    {
        return parentTitle;
    }

    public String getDocumentUrl()
    {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl)
    {
        this.documentUrl = documentUrl;
    }

    public long getDocumentLastModified()
    {
        return documentLastModified;
    }

    public void setDocumentLastModified(long documentLastModified)
    {
        this.documentLastModified = documentLastModified;
    }

    public void setFirstPageNumber(int firstPageNumber)
    {
        this.firstPageNumber = firstPageNumber;
    }

    public int getFirstPageNumber()
    {
        return firstPageNumber;
    }

    public void setFeatured(String featured)
    {
        this.featured = featured;
    }

    public String getFeatured()
    {
        return featured;
    }
    
    public void setLink(String link)
    {
        this.link = link;
    }
    
    public String getLink()
    {
        return link;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setTimeStamp(Date timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public Date getTimeStamp()
    {
        return timeStamp;
    }


    public static String hrefRegexp = "href\\s?=\\s?[\"\']([^\\s\"]+[^\\s\"\\.]+)[\"\']";
    /**
     * CASE_INSENSITIVE lets HREF match too. The pattern has no literal whitespace or #, so
     * COMMENTS leaves its meaning unchanged.
     */
    public static Pattern hrefPattern = Pattern.compile(hrefRegexp, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);
    public static Pattern domainPattern = Pattern.compile("^http(s?)://[^/]+");
    
    public List<MediaData> getMedia()
    {
        return media;
    }

    public void setMedia(List<MediaData> media)
    {
        this.media = media;
    }

    public List<AdArticleData> getAdArticles()
    {
        return adArticles;
    }

    public void setAdArticles(List<AdArticleData> adArticles)
    {
        this.adArticles = adArticles;
    }

    /**
     * The array is stored and returned by reference, so changes a caller makes to it show up here.
     */
    public String[] getSuppressedLinks()
    {
        return suppressedLinks;
    }

    public void setSuppressedLinks(String[] suppressedLinks)
    {
        this.suppressedLinks = suppressedLinks;
    }
    
    
    public MediaData getFirstVideo()
    {
        return firstVideo;
    }

    public void setFirstVideo(MediaData firstVideo)
    {
        this.firstVideo = firstVideo;
    }

    public String getImageFile()
    {
        return imageFile;
    }

    public void setImageFile(String imageFile)
    {
        this.imageFile = imageFile;
    }

    public Integer getImageWidth()
    {
        return imageWidth;
    }

    public void setImageWidth(Integer imageWidth)
    {
        this.imageWidth = imageWidth;
    }

    public Integer getImageHeight()
    {
        return imageHeight;
    }

    public void setImageHeight(Integer imageHeight)
    {
        this.imageHeight = imageHeight;
    }

    /**
     * Fills time from the epoch milliseconds of timeStamp when time is still 0 and a timeStamp
     * exists, then keeps that value. After the first fill, a later setTimeStamp has no effect on
     * the result unless setTime(0) clears it. With no timeStamp, 0 is returned.
     */
    public long getTime()
    {
        if (time == 0 && timeStamp != null)
            time = timeStamp.getTime();
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }
    
    /**
     * Strips a leading CMS prefix and parses the rest as an int: "CMS123" gives 123 and "456"
     * gives 456. A null id, or text that does not parse, such as "RSS9" or "CMSabc", yields 0, so
     * 0 also means there is no numeric id.
     */
    public Integer getIntegerId()
    {
        try
        {
            if(articleId != null)
            {
                String id = articleId;
                if(id.startsWith(CMS_ID_PREFIX))
                    id = id.substring(CMS_ID_PREFIX.length());
                return Integer.valueOf(id);
            }
        }
        catch (Exception e)
        {
        }

        return 0;
    }

    /**
     * A null flag reads as false, so callers never unbox null.
     */
    public Boolean getUseWebviewEvents()
    {
        return useWebviewEvents == null ? false : useWebviewEvents;
    }
    
    public void setUseWebviewEvents(Boolean useWebviewEvents)
    {
        this.useWebviewEvents = useWebviewEvents;
    }

    public String getPagedArticleUrl()
    {
        return pagedArticleUrl;
    }

    public void setPagedArticleUrl(String pagedArticleUrl)
    {
        this.pagedArticleUrl = pagedArticleUrl;
    }

    public String getArticleImageUrl()
    {
        return articleImageUrl;
    }

    public void setArticleImageUrl(String articleImageUrl)
    {
        this.articleImageUrl = articleImageUrl;
    }
    public String getArticleSquareImageUrl()
    {
        return articleSquareImageUrl;
    }

    public void setArticleSquareImageUrl(String articleSquareImageUrl)
    {
        this.articleSquareImageUrl = articleSquareImageUrl;
    }
    public String getArticleBigImageUrl()
    {
        return articleBigImageUrl;
    }

    public void setArticleBigImageUrl(String articleBigImageUrl)
    {
        this.articleBigImageUrl = articleBigImageUrl;
    }

    
    public String getSquareImageFile()
    {
        return squareImageFile;
    }

    public void setSquareImageFile(String squareImageFile)
    {
        this.squareImageFile = squareImageFile;
    }

    public String getBigImageFile()
    {
        return bigImageFile;
    }

    public void setBigImageFile(String bigImageFile)
    {
        this.bigImageFile = bigImageFile;
    }

    public boolean isInFeeds()
    {
        return inFeeds;
    }

    public void setInFeeds(boolean inFeeds)
    {
        this.inFeeds = inFeeds;
    }

    /**
     * Even after setOrder(null), this still reads as DEFAULT_ORDER.
     */
    public Integer getOrder()
    {
        return order == null ? DEFAULT_ORDER : order;
    }

    public void setOrder(Integer order)
    {
        this.order = order;
    }

    public void setCustomTemplate(String template)
    {
        this.customTemplate = template;
    }

    public String getCustomTemplate()
    {
        return customTemplate;
    }

    private String articleBody;

    private String title;
    private String filename;
    
    private String cmsId;
    private String articleId;
    
    private String folios;
    private String pdfPageNumbers;
    private String teaser;
    private String type;
    private String link;
    private String imageUrl;
    private String shareUrl;
    private String comments;
    private String parentTitle;

    private String documentUrl;
    private long documentLastModified;
    
    private int firstPageNumber;
    private String featured;
    private Date created = null;
    private Date timeStamp = null;
    
    /**
     * Java serialization of an instance also writes these lists and firstVideo, so their contents
     * must be serializable for it to succeed.
     */
    private List<MediaData> media;
    private List<AdArticleData> adArticles;
    private String[] suppressedLinks;
    
    
    private String imageFile;
    private Integer imageWidth;
    private Integer imageHeight;
    
    /**
     * Epoch milliseconds. 0 means not yet set, which tells getTime to derive the value from
     * timeStamp.
     */
    private long time;
    private Boolean useWebviewEvents;
    private String pagedArticleUrl;
    
    private String articleImageUrl;
    private String articleSquareImageUrl;
    private String articleBigImageUrl;
    
    private String squareImageFile;
    private String bigImageFile;
    private boolean inFeeds;
    
    private MediaData firstVideo;
    private Integer order = DEFAULT_ORDER;
    
    private String customTemplate;
}
