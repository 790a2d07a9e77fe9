/*
 * A mutable holder that the game fills with setters and a plug-in reads when it shares; nothing
 * checks that the fields fit the type. InstagramShare, for example, reads videoUrl only for
 * "TYPE_VIDEO" and image otherwise. It falls back to shareBitmap when image is empty, and after a
 * download or save it shares new info that points at the local file.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

/**
 * What the game shares: its type ("TYPE_LINK", "TYPE_IMAGE", ...), the channel to share to, and
 * the content.
 */
public class ShareInfo {
    private String type;
    /**
     * An int code of the target channel, 0 until set.
     */
    private int shareChannel;
    private String title;
    private String text;
    private String desc;
    private String link;
    /**
     * A local path, or an http or ftp URL that InstagramShare downloads before it shares.
     */
    private String image;
    private String videoUrl;
    private String toUser;
    /**
     * InstagramShare uses this only when image is empty, and saves it to a file first.
     */
    private Bitmap shareBitmap;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public Bitmap getShareBitmap() {
        return shareBitmap;
    }

    public void setShareBitmap(Bitmap shareBitmap) {
        this.shareBitmap = shareBitmap;
    }

    @Override
    public String toString() {
        // The bitmap shows only as hasBitmap true or false.
        return "ShareInfo{type=" + type + ", shareChannel=" + shareChannel + ", title=" + title + ", text=" + text
                + ", desc=" + desc + ", link=" + link + ", image=" + image + ", videoUrl=" + videoUrl
                + ", toUser=" + toUser + ", hasBitmap=" + (shareBitmap != null) + "}";
    }
}
