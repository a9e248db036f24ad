/*
 * Builds the "nav" element that the XSLT step adds to each rendered page, or redirects when the
 * response status maps to another feature. XSLT.XPathEnv calls callback while it loads the
 * response tree. callback then either throws RedirectException or writes one link element for each
 * visible link of the feature. Each link's URL comes from getPath, which can drop the link because
 * of disabled features, group rules, config flags or custom properties. getPath fills query
 * parameters by evaluating XPath expressions against the response tree, using a cache that lasts
 * one call. isUserAuthorized then filters links for users without full navigation.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.jclark.xsl.expr.Variant;
import com.jclark.xsl.om.Node;
import com.jclark.xsl.om.NodeIterator;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

public class NavBuilder
{
    private static final Logger logger = LogManager.getLogger(NavBuilder.class);
    /**
     * The feature being rendered; its status map, link list, attributes, params and template drive
     * all output.
     */
    private final Feature m_feature;
    /**
     * May be null, in which case getPath skips the fid, addIffidDisabled and addIfMemberOf checks.
     */
    private Id m_accountId = null;
    private Context m_ctx = null;

    public NavBuilder(Context ctx, final Feature feature, final Id accountId)
    {
        m_feature = feature;
        m_accountId = accountId;
        m_ctx = ctx;
    }

    /**
     * Thrown out of callback to stop rendering. XSLT.transform unwraps the cause chain, so the
     * caller receives this exception with the target path, the internal flag and the destination
     * feature.
     */
    public static class RedirectException extends Exception
    {
        static final long serialVersionUID = 1L;
        public final String path;
        public final Feature feature;
        public final boolean isInternal;

        public RedirectException(final String pth, final boolean isInt, final Feature feat)
        {
            this.path = pth;
            this.isInternal = isInt;
            this.feature = feat;
        }
    }

    /**
     * Called from XPathEnv.load after the response has been written under "results", so XPath
     * lookups in getPath see the response data; handler receives the nav element inside that
     * results element.
     */
    public void callback(final XSLT.XPathEnv env, final ActionRequest req, final ActionResponse response, final DocumentHandler handler) throws Exception
    {
        // A link for the status subcode takes precedence over one for the main status code.
        Link link = m_feature.status.get(response.getStatus().getSubcode());
        if (null == link)
        {
            link = m_feature.status.get(response.getStatus().getCode());
        }

        // A status link that points back at this feature does not redirect; rendering falls
        // through to the normal nav.
        if (null != link && link.destination != m_feature)
        {
            // the status has its own destination: redirect there if a path can be built

            final Map cache = new HashMap();
            String path = getPath(env, cache, link, req);
            if (null != path)
            {
                try
                {
                    // Shortens an over-long query value. The greedy first group makes the match
                    // land on the last "query=" whose value runs to the next '&' or to the end.
                    // For example, a 2000-character value is cut to its first 1500 characters, and
                    // the text after it is kept.
                    if (path.contains("query="))
                    {
                        Pattern p = Pattern.compile("(.*)(query=[^$&]*?)(&.*)?$");
                        Matcher m = p.matcher(path);
                        if (m.matches())
                        {
                            String theQuery = m.group(2);
                            // Splitting on '=' gives exactly two pieces only when the value itself
                            // holds no '=', so values containing '=' are left untouched.
                            String[] pieces = theQuery.split("=");
                            if (pieces.length == 2)
                            {
                                if (pieces[1] != null)
                                {
                                    if (pieces[1].length() > 1500)
                                    {
                                        String searchVal = pieces[1].substring(0, 1500);
                                        path = m.replaceFirst("$1query=" + searchVal + "$3");
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Any failure of the truncation is only traced; the redirect below still goes
                    // ahead with the path as it stood.
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Error trying to test for search query string length", t);
                    }
                }
                // Throwing here skips all nav output for this page.
                throw new RedirectException(path, link.isInternal, link.destination);
            }
            else
            {
                // When no redirect path can be built, this logs the failure. A user who isn't
                // logged in then gets a no-login error, while a logged-in user gets the normal nav
                // instead.
                logger.error("ERROR: " + m_feature.path + " can't build redirect" + (link.isExternal ? "" : " to " + link.destination.path) + " on status " + response.getStatus().getCode());

                if (!m_ctx.isLoggedIn())
                {
                    logger.info("User session expired or user not logged in");
                    throw new StatusException.NoAccess.NoLogin();
                }
            }
        }

        // Shares computed XPath parameter values across all links of this nav, so an expression
        // used by several links is evaluated once.
        final Map cache = new HashMap();
        final AttributeList atts = new ActionResponse.Atts(
                m_feature.attributes.keySet().toArray(new String[0]),
                m_feature.attributes.values().toArray(new String[0])
        );
        handler.startElement("nav", atts);
        for (Iterator i = m_feature.links.iterator(); i.hasNext();)
        {
            link = (Link)i.next();
            // A link is selected when the current feature's path starts with its destination path;
            // e.g. destination "/admin" is selected on "/admin/users".
            final boolean selected = link.isSelectable && m_feature.path.startsWith(link.destination.path);
            final boolean submit = !link.isExternal && link.attributes.containsKey("type");
            // One slot for path, plus optional slots for selected and the submit name, after the
            // link's own attributes. toArray fills the front of each array, and the extra slots
            // are filled from the end backwards. With three attributes, selected and submit, count
            // is 6: "name" goes to index 5, "selected" to 4 and "path" to 3, leaving count at 3.
            // isUserAuthorized uses that value as the index of the path.
            int count = 1 + link.attributes.size() + (selected ? 1 : 0) + (submit ? 1 : 0);
            final String[] names = link.attributes.keySet().toArray((new String[count]));
            final String[] vals = link.attributes.values().toArray((new String[count]));

            if (submit)
            {
                // Submit links carry the destination feature's id as their name.
                names[--count] = "name";
                vals[count] = link.destination.id;
            }
            if (selected)
            {
                names[--count] = "selected";
                vals[count] = "true";
            }
            names[--count] = "path";
            vals[count] = getPath(env, cache, link, req);
            // A null path means getPath dropped the link, so nothing is written for it.
            if (null != vals[count])
            {
                // the forced-recordings level-1 link is only shown on enterprise servers
                boolean addLink = true;
                // Relies on the first two entries in the attribute map's iteration order being nav
                // and title.
                if ("nav".equals(names[0]) && "level-1".equals(vals[0]) && "title".equals(names[1]) && "forced-recordings".equals(vals[1]))
                {
                    if (!AccountManager.isEnterprise())
                    {
                        addLink = false;
                    }
                }

                // The logout link is hidden for sessions that the response marks as
                // IDP-authenticated, and for users who aren't logged in.
                if ("id".equals(names[0]) && "logout".equals(vals[0]))
                {
                    // If the session is authenticated through IDP we need to check AF_IDP_AUTHENTICATED_USER flag before displaying logout button
                    if (response.contains("idpauth"))
                    {
                        Row authRow = (Row)response.getResponse("idpauth");
                        if (authRow.contains(FieldName.AF_IDP_AUTHENTICATED_USER))
                        {
                            String authenticated = authRow.getString(FieldName.AF_IDP_AUTHENTICATED_USER);
                            if ("true".equals(authenticated))
                            {
                                addLink = false;
                            }
                        }
                    }

                    addLink = addLink && m_ctx.isLoggedIn(false);
                }

                // These two links are hidden when the permission check passes; a thrown exception
                // means the check failed, and the link stays.
                if (link.id != null && (link.id.equals("telephony-profiles") || link.id.equals("telephony-providers")))
                {
                    try
                    {
                        m_ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, m_ctx.getAccount());
                        addLink = false;
                    }
                    catch (Exception e)
                    {}
                }

                // isUserAuthorized runs last and only for links that survived the earlier checks.
                if (addLink)
                {
                    addLink = isUserAuthorized(link, count, names, vals);
                }

                if (addLink)
                {
                    handler.startElement("link", new ActionResponse.Atts(names, vals));
                    handler.endElement("link");
                }
            }
        }
        // The template name is emitted only when stylesheets aren't cached.
        if (!ConfigProperty.cacheXSL)
        {
            handler.startElement("template", new ActionResponse.Atts(new String[] {"name"}, new String[] {m_feature.template}));
            handler.endElement("template");
        }
        handler.endElement("nav");
    }

    /**
     * Returns whether a user without full navigation may see the link. Admins, the
     * showFullNavigation setting and a "full-nav" feature param equal to "true" each bypass the
     * filter. names and vals are the link's attribute arrays, and count is the index of its built
     * path in vals.
     */
    private boolean isUserAuthorized(Link link, int count, String[] names, String[] vals)
    {

        if (!ConfigProperty.showFullNavigation && !m_ctx.isAdmin() && !(m_feature.params.containsKey("full-nav") && m_feature.params.get("full-nav").value.equals("true")))
        {
            boolean addLink = Boolean.TRUE;
            final int indexNav = Arrays.asList(names).indexOf("nav");
            final int indexTitle = Arrays.asList(names).indexOf("title");
            // Tab links with a sco-id parameter need VIEW permission on that object; the id is
            // read from the built path, not from the link definition.
            if (indexNav > -1 && indexTitle > -1 && "tab".equals(vals[indexNav]) && link.params.containsKey("sco-id"))
            {
                String scoId = getScoId(vals[count]);
                try
                {
                    if (scoId != null)
                    {
                        // Wraps the numeric string in an Id whose database id is parsed only when
                        // asked for, so checkPermissions can resolve it.
                        Id id = new Id()
                        {
                            @Override
                            public long getDatabaseId() throws StatusException.Invalid
                            {
                                return Long.parseLong(scoId);
                            }
                        };
                        m_ctx.checkPermissions(Context.Perm.VIEW, id);
                    }
                }
                catch (StatusException.NoAccess e)
                {
                    // A NoAccess failure hides the link.
                    logger.debug("Not allowed to see sco-id: " + scoId);
                    addLink = Boolean.FALSE;
                }
                catch (Exception e)
                {
                    // Any other failure is logged, and the link stays visible.
                    logger.error("Error trying to check for permissions to see sco-id: " + scoId, e);
                }
            }
            if (addLink)
            {
                // Only the part before '?' is compared, so "/admin/administration?x=1" still
                // matches the first case.
                String[] split = vals[count].split("\\?");
                if (split.length > 0)
                {
                    String path = split[0];
                    if ("/admin/administration".equals(path))
                    {
                        // The administration link is shown only to limited admins.
                        addLink = m_ctx.isLimitedAdmin();
                    }
                    else if ("/admin/reportManager".equals(path))
                    {
                        // full admin will not see reports if it doesn't have report permission
                        // limited admin doesn't need report permission and will see Reports Manager
                        addLink = true;
                    }
                }
            }
            return addLink;
        }
        else
        {
            return Boolean.TRUE;
        }
    }

    /**
     * Returns the value of the first sco-id parameter in the URL's query, still URL-encoded as
     * getPath wrote it. It returns null when there is no '?' or no such parameter;
     * "/a?x=1&sco-id=42" gives "42".
     */
    private String getScoId(String url)
    {
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1)
        {
            String query = urlParts[1];
            for (String param : query.split("&"))
            {
                String[] pair = param.split("=");
                if ("sco-id".equals(pair[0]))
                {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /**
     * A configured property matches only when value is non-null and equal to it. An unconfigured
     * property yields defaultValue, so showIfPropertyMissing decides links for absent properties.
     */
    private boolean isCustomPropertyMatch(String property, String value, boolean defaultValue)
    {
        if (ConfigProperty.propertyMap.containsKey(property))
        {
            if (value == null || !ConfigProperty.propertyMap.get(property).equals(value))
            {
                return false;
            }
        }
        else
        {
            return defaultValue;
        }

        return true;
    }

    /**
     * Returns the link's URL, or null when the link must be dropped. The drop checks run first.
     * The base path is the destination path for internal links, while external links get theirs
     * only from a param named "next". Each param is filled from the first of its XPath paths that
     * yields a value, else from its fixed value. A required param with neither drops the link.
     */
    private String getPath(final XSLT.XPathEnv env, final Map cache, final Link link, ActionRequest req) throws Exception
    {
        boolean dropFeature = false;

        if (link.attributes.containsKey("fid"))
        {
            if (null != m_accountId)
            {
                if (FeatureManager.isDisabled(m_accountId, link.attributes.get("fid")))
                {
                    dropFeature = true;
                }
            }
        }

        // Overrides the fid result: the link is kept only when the named feature is disabled, so
        // with both attributes present and both features disabled the link still shows.
        if (link.attributes.containsKey("addIffidDisabled"))
        {
            if (null != m_accountId)
            {
                if (FeatureManager.isDisabled(m_accountId, link.attributes.get("addIffidDisabled")))
                {
                    dropFeature = false;
                }
                else
                {
                    dropFeature = true;
                }
            }
        }

        if (link.attributes.containsKey("addIfMemberOf"))
        {
            // Group membership is checked only when nothing above dropped the link, and a member
            // keeps it.
            if (null != m_accountId && !dropFeature)
            {
                if (!PrincipalManager.isPrincipalMemberOfGroupType( m_ctx, m_ctx.getUser(), m_accountId, link.attributes.get("addIfMemberOf")))
                {
                    dropFeature = true;
                }
                else
                {
                    dropFeature = false;
                }
            }
        }

        if (ConfigProperty.withoutFlashMeetingLaunchDisabled)
        {
            if (link.attributes.containsKey("id"))
            {
                if (link.attributes.get("id").equals("advanced-settings"))
                {
                    dropFeature = true;
                }
            }
        }

        if (!ConfigProperty.htmlClientLaunchEnabled)
        {
            if (link.attributes.containsKey("id"))
            {
                if (link.attributes.get("id").equals("html-client-settings"))
                {
                    dropFeature = true;
                }
            }
        }

        if (dropFeature)
        {
            logger.info("Dropped link '" + link.attributes.get("title") + "' because it is disabled for account ");
            return null;
        }

        // Every custom property must match; the first mismatch drops the link.
        if (link.customProperties.size() > 0)
        {
            for (Iterator i = link.customProperties.values().iterator(); i.hasNext();)
            {
                CustomProperty customProperty = (CustomProperty)i.next();
                if (!isCustomPropertyMatch(customProperty.name, customProperty.expectedValue, customProperty.showIfPropertyMissing))
                {
                    logger.info("Dropped link '" + link.attributes.get("title") + " because the value of custom-property " + customProperty.name + "does not match " + customProperty.expectedValue);
                    return null;
                }
            }
        }

        StringBuffer path = null;

        if (!link.isExternal)
        {
            path = new StringBuffer(link.destination.path);
        }

        StringBuffer extraParams = new StringBuffer();
        for (Iterator i = link.params.values().iterator(); i.hasNext();)
        {
            final Param param = (Param)i.next();
            StringBuffer val = null;
            for (Iterator pathIt = param.paths.iterator(); pathIt.hasNext();)
            {
                final Param.Path xp = (Param.Path)pathIt.next();
                // The cache is skipped for an external "next" param, because that param sets path
                // as a side effect rather than producing a value. A cached null means the
                // expression found nothing earlier, so the next path is tried.
                if (cache.containsKey(xp.path) && !(link.isExternal && param.name.equals("next")))
                {
                    val = (StringBuffer)cache.get(xp.path);
                    if (null == val)
                    {
                        continue;
                    }
                }
                else
                {
                    // Evaluated against the response tree held by env.
                    final Variant res = env.eval(xp.xpath);
                    if (res.isNodeSet())
                    {
                        final NodeIterator nodeIt = res.convertToNodeSet();
                        Node node = nodeIt.next();
                        if (null == node)
                        {
                            // nothing found for this path, try the next one
                            cache.put(xp.path, null);
                            continue;
                        }
                        val = new StringBuffer();
                        do
                        {
                            String nodeVal = null;
                            // Descends through first children until a node with data, such as a
                            // text node, is found; a chain with no data adds nothing.
                            while (null == nodeVal && null != node)
                            {
                                nodeVal = node.getData();
                                node = node.getChildren().next();
                            }
                            if (null != nodeVal)
                            {
                                // For an external link, the first node's text becomes the whole
                                // base URL. val stays empty, so no query pair is added for this
                                // param.
                                if (link.isExternal && param.name.equals("next"))
                                {
                                    path = new StringBuffer(nodeVal);
                                    // With include-params=true, every request parameter is
                                    // appended as "&key=value", adding '?' first when the URL has
                                    // none.
                                    if (path.indexOf("include-params=true") != -1)
                                    {
                                        Map<String, String[]> params = req.getMap();
                                        if (path.indexOf("?") == -1)
                                            path.append("?");
                                        Iterator<String> iter = params.keySet().iterator();
                                        while (iter.hasNext())
                                        {
                                            String key = iter.next();
                                            String[] values = params.get(key);
                                            for (int j = 0; j < values.length; j++)
                                            {
                                                // Keys containing "password" get "xyz" in its place,
                                                // and the value becomes a Base64 SHA-1 digest with a
                                                // fixed prefix. A "-length" pair gives the original
                                                // length, so "password=abc" yields "xyz=..." and
                                                // "xyz-length=3".
                                                if (key != null && key.indexOf("password") != -1)
                                                {
                                                    // sha the password
                                                    MessageDigest sha = MessageDigest.getInstance("SHA-1");
                                                    sha.update(values[j].getBytes());
                                                    byte[] hash = sha.digest();
                                                    String newKey = TextUtil.replace(key, "password", "xyz");
                                                    path.append("&" + URLEncoder.encode(newKey, "utf-8") + "=" + URLEncoder.encode("#V1#" + TextUtil.base64encode(hash), "utf-8"));
                                                    path.append("&" + URLEncoder.encode(newKey + "-length", "utf-8") + "=" + URLEncoder.encode(String.valueOf(values[j].length()), "utf-8"));
                                                }
                                                else
                                                {
                                                    path.append("&" + URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(values[j], "utf-8"));
                                                }
                                            }
                                        }
                                    }
                                    // the path is now complete; stop collecting values
                                    break;
                                }
                                else
                                {
                                	// strip the session parameter from the next url
                                	if(param.name.equals("next")) {
                                		// Removes "session=value" up to the next '&'.
                                		// "/a?session=x&b=1" becomes "/a?&b=1", and
                                		// "/a?b=1&session=x" becomes "/a?b=1&". A missing '?'
                                		// gives -1, which indexOf treats as searching from the
                                		// start.
                                		int queryStartIndex = nodeVal.indexOf("?");
                                		int sessionStartIndex = nodeVal.indexOf("session=", queryStartIndex);
                                		if(sessionStartIndex != -1) {
                                			int sessionEndIndex = nodeVal.indexOf("&", sessionStartIndex);
                                			if(sessionEndIndex == -1) {
                                				nodeVal = nodeVal.substring(0, sessionStartIndex);
                                			} else {
                                				nodeVal = nodeVal.substring(0, sessionStartIndex).concat(nodeVal.substring(sessionEndIndex));
                                			}
                                		}
                                	}
                                    // Each node value is URL-encoded, so two nodes "a b" and "c"
                                    // for param "id" give "id=a+b&id=c".
                                    nodeVal = URLEncoder.encode(nodeVal, "utf-8");
                                    val.append(param.name).append('=').append(nodeVal);
                                }
                            }
                            node = nodeIt.next();
                            if (null != node)
                            {
                                val.append('&');
                            }
                        }
                        while (null != node);
                    }
                    else
                    {
                        // A non-node-set result such as a string or number is appended as
                        // name=value without URL encoding.
                        val = new StringBuffer(param.name).append("=").append(res.convertToString());
                    }
                    cache.put(xp.path, val);
                }
                // Stops at the first path that produced a value or found one in the cache.
                break;
            }
            // Falls back to the param's fixed value, which is also left unencoded.
            if (null == val && null != param.value)
            {
                if (link.isExternal && param.name.equals("next"))
                {
                    path = new StringBuffer(param.value);
                    // Leaves the param loop, so params after an external "next" fixed value are
                    // not added.
                    break;
                }
                else
                {
                    val = new StringBuffer().append(param.name).append('=').append(param.value);
                }
            }
            if (null != val)
            {
                // An empty val, as left by an external "next", adds neither a separator nor text.
                if (val.length() > 0)
                {
                    if (extraParams.length() > 0)
                    {
                        extraParams.append("&");
                    }
                }
                extraParams.append(val);
            }
            else if (!param.isOptional)
            {
                if (ConfigProperty.httpTrace)
                {
                    logger.info("Dropped link '" + link.attributes.get("title") + "' because I can't build parameter '" + param.name + "'.");
                }
                return null;
            }
        }
        if (extraParams.length() > 0)
        {
            // Joins with '?' or '&' depending on whether the base already has a query.
            path.append(path.indexOf("?") == -1 ? "?" : "&");
            path.append(extraParams);
        }

        return path.toString();
    }
}
