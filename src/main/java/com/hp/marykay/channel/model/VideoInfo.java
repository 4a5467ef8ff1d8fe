/*
 * Holds one video's details, built only through parse from a JSON object, since the constructor is
 * private. A "simple" entry reads only url; any other entry also reads dbpath, id, title, isdown,
 * filepath, grading and gradevalue. Grading and grade value can be changed later through setters.
 */
package com.hp.marykay.channel.model;

import com.hp.eos.android.utils.JSONUtil;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class VideoInfo {
    private boolean simple;
    private String title;
    private String url;
    private String id;
    private String dbpath;
    private boolean isdown;
    private String filepath;
    private boolean grading;
    private float gradevalue;

    public static VideoInfo parse(String json) {
        Map<String, Object> hash = JSONUtil.toHashMap(json);
        VideoInfo info = new VideoInfo();
        // simple is true only when the parsed value equals Boolean.TRUE; a missing key gives
        // false.
        info.simple = Boolean.TRUE.equals(hash.get("simple"));
        info.url = (String) hash.get("url");
        if (!info.isSimple()) {
            // For non-simple entries these keys must be present; a missing one throws
            // NullPointerException out of parse.
            info.dbpath = hash.get("dbpath").toString();
            info.id = hash.get("id").toString();
            info.title = hash.get("title").toString();
            // isdown is false only when the value's text is "0"; any other value, such as 1, gives
            // true.
            info.isdown = !hash.get("isdown").toString().equals("0");
            info.filepath = hash.get("filepath").toString();
            // grading is optional: a missing key or "0" gives false.
            info.grading = hash.get("grading") != null && !hash.get("grading").toString().equals("0");
            // toFloat returns 0 for null or unparsable text; the cast expects the parsed value to
            // be a String.
            info.gradevalue = NumberUtils.toFloat((String) hash.get("gradevalue"));
        }
        return info;
    }

    private VideoInfo() {

    }

    public String getDbPath() {
        return dbpath;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDown() {
        return isdown;
    }

    public String getFilePath() {
        return filepath;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGrading() {
        return grading;
    }

    public void setGrading(boolean grading) {
        this.grading = grading;
    }

    public float getGradeValue() {
        return gradevalue;
    }

    public void setGradeValue(float gradeValue) {
        this.gradevalue = gradeValue;
    }

    public boolean isSimple() {
        return simple;
    }
}
