/*
 * Holds a user profile obtained from an identity provider as plain mutable fields, and converts
 * the common ones to and from a JSONObject. The nested adapter writes each standard field under
 * its own key and stores the email twice, once as the email and once as the login. It reads the
 * fields back with getString. The adapter never writes or reads group type or expiry, so a JSON
 * round trip drops them and expiry then reads as 0.
 */
package com.adobe.connect.idp;

import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.SocialTracking;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class IDPUserProfile {
    private static final Logger logger = LogManager.getLogger(IDPUserProfile.class);

    String firstName;
    String lastName;
    String email;
    String location;
    String pictureLink;
    String groupType;
    String accessToken;
    int expiresIn = 0;

    /**
     * Stays null until setIDPSource is called; org.json's put with a null value leaves the key
     * out, so a profile without a source has no source key.
     */
    String idpSource = null;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPictureLink() {
        return pictureLink;
    }

    public void setPictureLink(String pictureLink) {
        this.pictureLink = pictureLink;
    }

    public String getGroupType() {
        return groupType;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public void setIDPSource(String idpSource) {
        this.idpSource = idpSource;
    }

    public String getIDPSource() {
        return idpSource;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Maps the common profile attributes to and from a JSONObject.
     */
    public static class StandardFieldsAdapter {
        /**
         * Any JSONException is logged rather than thrown, so the caller may get an object holding
         * only the fields written before the failure.
         */
        public static JSONObject createJsonObject(IDPUserProfile userProfile) {
            JSONObject userJSONObject = new JSONObject();
            try {
                userJSONObject.put(FieldName.AF_FIRST_NAME, userProfile.getFirstName());
                userJSONObject.put(FieldName.AF_LAST_NAME, userProfile.getLastName());
                userJSONObject.put(FieldName.AF_EMAIL, userProfile.getEmail());
                // Login mirrors the email; the reader restores the email from its own key and
                // ignores this one.
                userJSONObject.put(Principal.LOGIN, userProfile.getEmail());
                userJSONObject.put(SocialTracking.IDP_SOURCE, userProfile.getIDPSource());
                userJSONObject.put("location", userProfile.getLocation());
                userJSONObject.put("token", userProfile.getAccessToken());
                // An empty link is skipped like a null one: pictureLink "" produces no picture
                // key, and reading that object back leaves pictureLink null.
                if (userProfile.getPictureLink() != null && !userProfile.getPictureLink().isEmpty()) { // Picture is an optional field
                    userJSONObject.put("picture", userProfile.getPictureLink());
                }
            } catch (JSONException jsonException) {
                logger.error("IDPUserProfile.StandardFieldsAdapter: unable to create JSONObject", jsonException);
            }
            return userJSONObject;
        }

        /**
         * Every key except picture is required, because getString throws JSONException when a key
         * is absent, so no profile is returned unless all six standard keys are present.
         */
        public static IDPUserProfile createIDPUserProfile(JSONObject userJSONObject) throws JSONException {
            IDPUserProfile userProfile = new IDPUserProfile();
            userProfile.setEmail(userJSONObject.getString(FieldName.AF_EMAIL));
            userProfile.setFirstName(userJSONObject.getString(FieldName.AF_FIRST_NAME));
            userProfile.setLastName(userJSONObject.getString(FieldName.AF_LAST_NAME));
            userProfile.setLocation(userJSONObject.getString("location"));
            userProfile.setIDPSource(userJSONObject.getString(SocialTracking.IDP_SOURCE));
            userProfile.setAccessToken(userJSONObject.getString("token"));
            // Checked with has because the writer may omit picture, and getString would otherwise
            // throw.
            if (userJSONObject.has("picture")) {
                userProfile.setPictureLink(userJSONObject.getString("picture"));
            }
            return userProfile;
        }
    }
}
