package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A DIDL-Lite item.
 */
public class ItemNode extends ContentNode {

    public ItemNode() {
        setName("item");
    }

    public String getDate() {
        return getPropertyValue("dc:date");
    }

    public void setDate(String date) {
        setProperty("dc:date", date);
    }

    /**
     * dc:date ("2024-05-01" or "2024-05-01T10:20:30", in the default time zone) as epoch
     * milliseconds; 0 when it is absent or cannot be parsed.
     */
    public long getDateTime() {
        String date = getDate();
        if (date == null || date.length() == 0) {
            return 0;
        }
        String pattern = date.indexOf('T') != -1 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
