/*
 * Holds a user's list filter settings (group ids, begin and end dates, direct or all subordinates)
 * and converts them between three forms: a URL-encoded cookie string, a display Row, and filter
 * fields on an ActionRequest. The string constructor parses what toString writes, which is
 * tag=value pairs joined by "::" and then URL-encoded, and getFilterRow embeds that same string.
 * Group ids live in one "-"-wrapped string, while display names are kept apart and must be set by
 * the caller. A date of -1 means unset and is left out of every output.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilterCookie {

    private static final Logger logger = LogManager.getLogger(FilterCookie.class);

    /**
     * Separates tag=value pairs; toString also leaves one after the last pair, and split drops the
     * empty piece this leaves when parsing.
     */
    public static final String FILTER_COOKIE_DELIMITER = "::";

    /**
     * Wraps and separates group ids, e.g. "-12-34-"; addFilterToRequest strips the outer wrappers
     * and getGroupIdRows skips the empty pieces they leave.
     */
    public static final String GROUP_WRAPPER = "-";

    // ENCODINGS
    public static final String DIRECT_SUBORDINATES_TAG = "ds";
    /**
     * Every tag, including the one above, is two letters, so after tag and "=" the value begins at
     * index 3, which parseCookie relies on with substring(3). The same tags are matched as
     * substrings in excludeFilters.
     */
    public static final String ALL_SUBORDINATES_TAG = "as";
    public static final String GROUPS_TAG = "gr";
    public static final String BEGIN_DATE_TAG = "bd";
    public static final String END_DATE_TAG = "ed";

    /**
     * Tags found here by substring, e.g. "gr,bd", are skipped by addFilterToRequest; this field is
     * never written to or read from the cookie string.
     */
    private String excludeFilters = "";
    /**
     * -1 marks an unset date; any other value is written to the cookie and turned into ISO 8601
     * text in the context's time zone.
     */
    private long beginDate = -1;
    private long endDate = -1;
    private String groups = "";
    /**
     * Display names for the ids in groups; they are not stored in the cookie, so a parsed cookie
     * has none until setGroupNames is called.
     */
    private String[] groupNames = new String[0];
    private boolean directSubordinates = false;
    private boolean allSubordinates = false;

    // new cookie constructor
    public FilterCookie() {
    }

    // reconstruct
    public FilterCookie(String cookie) {
        parseCookie(cookie);
    }

    // parse the string
    private void parseCookie(String cookie) {
        // A null cookie leaves every field at its default, the same as the no-argument
        // constructor.
        if (cookie == null) {
            return;
        }
        try {
            cookie = URLDecoder.decode(cookie.toString(), "utf-8");
        } catch (UnsupportedEncodingException uee) {
            // this should never happen
        }
        // Example: the decoded "gr=-12-::bd=500::ds=true::" splits into "gr=-12-", "bd=500" and
        // "ds=true"; unknown tags are ignored and a repeated tag keeps its last value.
        String[] tags = cookie.split(FILTER_COOKIE_DELIMITER);
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].startsWith(GROUPS_TAG + "=")) {
                if (tags[i] != null) {
                    groups = tags[i].substring(3);
                }
            }
            else if (tags[i].startsWith(BEGIN_DATE_TAG + "=")) {
                if (tags[i] != null) {
                    // A non-numeric date makes Long.parseLong throw NumberFormatException out of
                    // the constructor.
                    beginDate = Long.parseLong(tags[i].substring(3));
                }
            }
            else if (tags[i].startsWith(END_DATE_TAG + "=")) {
                if (tags[i] != null) {
                    endDate = Long.parseLong(tags[i].substring(3));
                }
            }
            else if (tags[i].startsWith(DIRECT_SUBORDINATES_TAG + "=")) {
                String directSubordinates = tags[i].substring(3);
                // Only the exact text "true" sets the flag; any other value, including an empty
                // one, clears it.
                if (directSubordinates != null && !directSubordinates.equals("") && directSubordinates.equals("true")) {
                    this.directSubordinates = true;
                }
                else {
                    this.directSubordinates = false;
                }
            }
            else if (tags[i].startsWith(ALL_SUBORDINATES_TAG + "=")) {
                String allSubordinates = tags[i].substring(3);
                if (allSubordinates != null && !allSubordinates.equals("") && allSubordinates.equals("true")) {
                    this.allSubordinates = true;
                }
                else {
                    this.allSubordinates = false;
                }
            }
        }
    }

    // filter object getters and setters
    public void setExcludeFilters(String excludeFilters) {
        this.excludeFilters = excludeFilters;
    }

    public String getGroups() {
        return groups;
    }

    public String[] getGroupNames() {
        return groupNames;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public boolean isDirectSubordinates() {
        return directSubordinates;
    }

    public boolean isAllSubordinates() {
        return allSubordinates;
    }

    public void setDateBegin(long beginDate) {
        this.beginDate = beginDate;
    }

    public void setDateEnd(long endDate) {
        this.endDate = endDate;
    }

    public void setDirectSubordinates(boolean directSubordinates) {
        this.directSubordinates = directSubordinates;
    }

    public void setAllSubordinates(boolean allSubordinates) {
        this.allSubordinates = allSubordinates;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public void setGroupNames(String[] groupNames) {
        this.groupNames = groupNames;
    }

    /**
     * Builds the Row a page uses to show the active filter: group ids and joined names only when
     * groups is non-empty, both subordinate flags always, each date plus a select-* marker only
     * when set, and the encoded cookie. Each optional set is wrapped so a failure leaves that
     * field out while the rest are still filled.
     */
    public Row getFilterRow(Context ctx) {
        // build a response object
        Row filterRow = Row.emptyRow();

        // fill in the row according to filters in cookie
        if (!groups.equals("")) {
            filterRow.set("groups", groups);

            StringBuilder displayString = new StringBuilder();
            // Names are joined with ", ", so {"Sales","Ops"} gives "Sales, Ops" and an empty array
            // gives an empty string.
            for (int i = 0; i < groupNames.length; i++) {
                if (i != 0) {
                    displayString.append(", ");
                }
                displayString.append(groupNames[i]);
            }
            filterRow.set("groupnames", displayString.toString());
        }
        try {
            filterRow.set("direct-subordinates", directSubordinates);
        } catch (Exception e) {
        }
        try {
            filterRow.set("all-subordinates", allSubordinates);
        } catch (Exception e) {
        }
        try {
            if (beginDate != -1) {
                filterRow.set("begin-date", Row.toISO8601(beginDate, ctx.getTimezone(), true));
                filterRow.set("select-begin-date", true);
            }
        } catch (Exception e) {
        }
        try {
            if (endDate != -1) {
                filterRow.set("end-date", Row.toISO8601(endDate, ctx.getTimezone(), true));
                filterRow.set("select-end-date", true);
            }
        } catch (Exception e) {
        }
        // Embeds the same encoded string that the String constructor can parse back.
        filterRow.set("cookie", this.toString());
        return filterRow;
    }

    @Override
    public String toString() {
        // Only set values are written, in the fixed order gr, bd, ed, ds, as, each followed by the
        // delimiter; flags appear only when true, so parsing leaves absent ones false. An object
        // with nothing set yields an empty string.
        StringBuilder cookie = new StringBuilder();
        if (groups != null && !groups.equals("")) {
            cookie.append(GROUPS_TAG + "=");
            cookie.append(groups);
            cookie.append(FILTER_COOKIE_DELIMITER);
        }
        if (beginDate != -1) {
            cookie.append(BEGIN_DATE_TAG + "=");
            cookie.append(beginDate);
            cookie.append(FILTER_COOKIE_DELIMITER);
        }
        if (endDate != -1) {
            cookie.append(END_DATE_TAG + "=");
            cookie.append(endDate);
            cookie.append(FILTER_COOKIE_DELIMITER);
        }
        if (directSubordinates) {
            cookie.append(DIRECT_SUBORDINATES_TAG + "=");
            cookie.append(directSubordinates);
            cookie.append(FILTER_COOKIE_DELIMITER);
        }
        if (allSubordinates) {
            cookie.append(ALL_SUBORDINATES_TAG + "=");
            cookie.append(allSubordinates);
            cookie.append(FILTER_COOKIE_DELIMITER);
        }
        try {
            // Encoding escapes the ":" delimiter characters in the cookie value; parseCookie
            // decodes before it splits.
            return URLEncoder.encode(cookie.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return cookie.toString();
        }
    }

    /*
     * add the filter fields to the request
     */
    public ActionRequest addFilterToRequest(ActionRequest req, Context ctx) {

        // Drops the first and last character before splitting, so "-12-34-" becomes {"12","34"};
        // groups must start and end with the wrapper.
        if (groups != null && !groups.equals("") && excludeFilters.indexOf(GROUPS_TAG) == -1) {
            String[] splitGroups = groups.substring(1, groups.length() - 1).split(GROUP_WRAPPER);
            req.getMap().put("filter-groups", splitGroups);
        }

        try {
            // Both subordinate filters carry the current user from the context; an exception from
            // set or the context is swallowed so later filters are still applied.
            if (excludeFilters.indexOf(ALL_SUBORDINATES_TAG) == -1 && allSubordinates) {
                req.set("filter-all-subordinates", ctx.getUser());
            }
        } catch (Exception e1) {
        }

        try {
            // The direct filter is added only while the all-subordinates flag is off, so at most
            // one of the two reaches the request, even when "as" is excluded.
            if ((excludeFilters.indexOf(DIRECT_SUBORDINATES_TAG) == -1 && directSubordinates) && (!allSubordinates)) {
                req.set("filter-direct-subordinates", ctx.getUser());
            }
        } catch (Exception e1) {
        }

        try {
            if (excludeFilters.indexOf(BEGIN_DATE_TAG) == -1 && beginDate != -1) {
                req.set("filter-gte-date-created", Row.toISO8601(beginDate, ctx.getTimezone(), true));
            }
        } catch (Exception e1) {
        }

        try {
            if (excludeFilters.indexOf(END_DATE_TAG) == -1 && endDate != -1) {
                req.set("filter-lte-date-created", Row.toISO8601(endDate, ctx.getTimezone(), true));
            }
        } catch (Exception e1) {
        }

        return req;
    }
    
 // converts all of the group names in the current cookie into the appropriate Rows collection
    public Rows getGroupNameRows(){
    
        // One Row per display name under "group-name", in array order; an empty name array adds no
        // rows.
        List<Row> groupsList = new ArrayList<Row>();
        
        for (int i = 0; i < groupNames.length; i++){
            Row nextRow = Row.emptyRow();
            nextRow.set("group-name", groupNames[i]);
            groupsList.add(nextRow);
        }
        
        return Rows.getRows(groupsList);
    }
    
    // converts all of the group ids in the current cookie into the appropriate Rows collection
    public Rows getGroupIdRows(){
    
        // break up cookie, be aware of broken cookies
        String[] ids = this.groups.split("-");
        
        List<Row> groupsList = new ArrayList<Row>();
        
        // Example: "-12-34-" splits into "", "12", "34" because split drops trailing empties, so
        // the leading empty piece is skipped here, as is any piece left by a doubled "--".
        for (int i = 0; i < ids.length; i++){
            
            // do not add empty strings that result from parsing "-group1-" e.g. above
            if (ids[i].length() != 0){
                Row nextRow = Row.emptyRow();
                nextRow.set("group-id", ids[i]);
                groupsList.add(nextRow);
            }
        }
        
        return Rows.getRows(groupsList);
    }
}
