/*
 * A plain data holder with no logic: each accessor reads or writes one field. Gson's default
 * mapping uses the field names as JSON keys, so renaming a field changes the JSON that is written
 * and stops old JSON from filling it. MNStoryDetailActivity treats a parsed Story whose sid is
 * null as not stored.
 */
package com.talvatix.mnewsapp.data;

/**
 * One news story as the feeds, the content provider and the push messages pass it around. Gson
 * writes and reads it by its fields. The String fields stay null until set, so a blank Story (no
 * stored match) has a null title.
 */
public class Story {

    private String sid;
    /**
     * Has a getter but no setter, so outside Gson it keeps whatever the JSON gave it.
     */
    private String guid;
    private String title;
    private String desc;
    private String content;
    private String author;
    private String byLine;
    private String storyType;
    private String tnurl;
    private String imageurl;
    private String link;
    private String pubdate;
    private String moddate;
    private String insideTitle;
    private String insideLeadText;
    /**
     * Written by setRelatedStories and carried in the JSON, but the class has no getter for it.
     */
    private String relatedStories;
    /**
     * searchTags and titleGlyphs have getters only, so they are filled only from JSON.
     */
    private String searchTags;
    private String titleGlyphs;
    /**
     * getCatflags returns the whole int; the class reads no single bit of it.
     */
    private int catflags;
    /**
     * Zero when the JSON lacks it, since Gson leaves missing int fields at their Java default.
     */
    private int sectionId;
    /**
     * These five booleans are false when the JSON lacks them.
     */
    private boolean favourite;
    private boolean read;
    private boolean featured;
    private boolean photoNews;
    /**
     * Has no setter; hasVideo returns whatever the JSON supplied, or false otherwise.
     */
    private boolean video;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getByLine() {
        return byLine;
    }

    public void setByLine(String byLine) {
        this.byLine = byLine;
    }

    public String getStoryType() {
        return storyType;
    }

    public void setStoryType(String storyType) {
        this.storyType = storyType;
    }

    public String getTnurl() {
        return tnurl;
    }

    public void setTnurl(String tnurl) {
        this.tnurl = tnurl;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getModdate() {
        return moddate;
    }

    public void setModdate(String moddate) {
        this.moddate = moddate;
    }

    public String getInsideTitle() {
        return insideTitle;
    }

    public void setInsideTitle(String insideTitle) {
        this.insideTitle = insideTitle;
    }

    public String getInsideLeadText() {
        return insideLeadText;
    }

    public void setInsideLeadText(String insideLeadText) {
        this.insideLeadText = insideLeadText;
    }

    public void setRelatedStories(String relatedStories) {
        this.relatedStories = relatedStories;
    }

    public String getSearchTags() {
        return searchTags;
    }

    public String getTitleGlyphs() {
        return titleGlyphs;
    }

    public int getCatflags() {
        return catflags;
    }

    public void setCatflags(int catflags) {
        this.catflags = catflags;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isFeatured() {
        return featured;
    }

    /**
     * Named setIsFeatured, not setFeatured; the field it writes is featured, which is also its
     * JSON key.
     */
    public void setIsFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isPhotoNews() {
        return photoNews;
    }

    public void setIsPhotoNews(boolean photoNews) {
        this.photoNews = photoNews;
    }

    public boolean hasVideo() {
        return video;
    }
}
