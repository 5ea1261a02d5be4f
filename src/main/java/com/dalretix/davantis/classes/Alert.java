/*
 * Instances come from the API or from Sugar ORM rows, where a saved row records its alert_id as
 * read. The media getters turn stored paths into URLs a player can open: relative paths are first
 * joined to RestClient.ROOT, and each result gets the remote token from the passed preferences as
 * an api_key query parameter.
 */
package com.dalretix.davantis.classes;

import android.content.SharedPreferences;

import com.orm.SugarRecord;

/**
 * An alarm of a site. From the API, id is the alarm id; a row saved locally marks the alarm
 * alert_id as read. Media paths (snapshot, video, support) are relative to RestClient.ROOT, and
 * their _absolute twins are whole URLs.
 */
public class Alert extends SugarRecord<Alert> {

    Long alert_id;
    long site_id;
    boolean read;
    String date;
    String description;
    String description_translation;
    String camara_id;
    String snapshot;
    String snapshot_absolute;
    String snapshot_status;
    String video;
    String video_absolute;
    String video_status;
    String support;
    String support_absolute;
    String supportvideo_status;

    /**
     * Sugar ORM needs this empty constructor to build instances for rows it reads from the
     * database.
     */
    public Alert() {
    }

    /**
     * Same query as StreamResponse: "?api_key=Bearer%20<remote_token>", or "" with no token.
     */
    private static String withToken(String url, SharedPreferences sp) {
        // A null or empty url yields "" rather than a bare token query, so a missing image or
        // video stays empty for the caller.
        if (url == null || "".equals(url)) {
            return "";
        }
        String token = sp.getString("remote_token", "");
        // Example: .../video.mp4 with token abc becomes .../video.mp4?api_key=Bearer%20abc, with
        // %20 as the encoded space between Bearer and the token; without a stored token the url is
        // returned unchanged.
        return "".equals(token) ? url : url + "?api_key=Bearer%20" + token;
    }

    private static String relative(String path, SharedPreferences sp) {
        // An empty path returns "" here before ROOT is added; otherwise ROOT alone would be a
        // non-empty URL and would get a token appended.
        return path == null || "".equals(path) ? "" : withToken(RestClient.ROOT + path, sp);
    }

    public Long getAlert_id() {
        return alert_id;
    }

    public void setAlert_id(Long alert_id) {
        this.alert_id = alert_id;
    }

    public void setSite_id(long site_id) {
        this.site_id = site_id;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription_translation() {
        return description_translation;
    }

    public String getCamara_id() {
        return camara_id;
    }

    public String getSnapshot(SharedPreferences sp) {
        return relative(snapshot, sp);
    }

    public String getSnapshot_absolute(SharedPreferences sp) {
        return withToken(snapshot_absolute, sp);
    }

    public String getSnapshot_status() {
        return snapshot_status;
    }

    public String getVideo_absolute(SharedPreferences sp) {
        return withToken(video_absolute, sp);
    }

    public String getVideo_status() {
        return video_status;
    }

    public String getSupport(SharedPreferences sp) {
        return relative(support, sp);
    }

    public String getSupport_absolute(SharedPreferences sp) {
        return withToken(support_absolute, sp);
    }

    public String getSupportvideo_status() {
        return supportvideo_status;
    }
}
