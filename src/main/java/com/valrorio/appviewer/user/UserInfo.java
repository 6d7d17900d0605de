/*
 * Parses a user profile from JSON: name, badge, image URL, mail, inbox count, info text and a list
 * of links. Text fields default to empty and are trimmed, so none is null after fromJson, and the
 * inbox count defaults to 0. Each link entry becomes a page, placemark or hosted link, chosen by
 * the prefix of its "link" path. The setters are used by fromJson.
 */
package com.valrorio.appviewer.user;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger(UserInfo.class.getSimpleName());

    String name;
    String badge;
    String imageUrl;
    String mail;
    int inboxCount;
    String info;
    List<Link> links;

    private UserInfo() {
        // Empty.
    }

    /**
     * Throws JSONException when an element of "links" is not a JSON object. A missing "links"
     * array gives an empty list, never null.
     */
    public static UserInfo fromJson(JSONObject json) throws JSONException {
        UserInfo userInfo = new UserInfo();

        userInfo.setName(json.optString("name", "").trim());
        userInfo.setBadge(json.optString("badge", "").trim());
        userInfo.setImageUrl(json.optString("image", "").trim());
        userInfo.setMail(json.optString("mail", "").trim());
        userInfo.setInboxCount(json.optInt("inbox_count", 0));
        userInfo.setInfo(json.optString("info", "").trim());

        {
            List<Link> links = new ArrayList<>();
            JSONArray linkArr = json.optJSONArray("links");
            if (linkArr != null) {
                for (int i = 0; i < linkArr.length(); i++) {
                    JSONObject linkJson = linkArr.getJSONObject(i);
                    // A missing "link" key yields an empty string, which matches neither prefix
                    // and so becomes a hosted link with an empty path.
                    String linkPath = linkJson.optString("link");
                    if (linkPath != null) {
                        // The path needs a segment after its first slash. For example, "pages/42"
                        // splits into ["pages", "42"] and uses "42" as the page id, with null as
                        // the second argument.
                        if (linkPath.startsWith("pages")) {
                            links.add(Link.createPage(linkPath.split("/")[1], null, linkJson.optString("title")));
                        } else if (linkPath.startsWith("placemark")) {
                            // Here the title comes first and the id second, the reverse of
                            // createPage. For example, "placemark/7" gives id "7".
                            links.add(Link.createPlacemark(linkJson.optString("title"), linkPath.split("/")[1]));
                        } else {
                            // Any other path, such as a full URL, is used whole as a hosted link,
                            // with an empty title when the title is missing and the last argument
                            // true.
                            links.add(Link.createPageWithLogin(linkJson.optString("title", ""), linkJson.optString("link", ""), Link.Mode.HOSTED, true));
                        }
                    }
                }
            }
            userInfo.setLinks(links);
        }

        return userInfo;
    }

    public String getName() {
        return name;
    }

    public void setInboxCount(int inboxCount) {
        this.inboxCount = inboxCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getInfo() {
        return info;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Lists each parsed field, with the links shown through the list's own toString.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
            "name='" + name + '\'' +
            ", badge='" + badge + '\'' +
            ", imageURL='" + imageUrl + '\'' +
            ", mail='" + mail + '\'' +
            ", inboxCount=" + inboxCount +
            ", info='" + info + '\'' +
            ", links=" + links +
            '}';
    }
}
