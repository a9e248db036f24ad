/*
 * Builds the feature tree for the UI from the feature.xml files under the apps directory.
 * initialize parses each file, keys it by its order attribute or else its name in a sorted map,
 * and merges them into one JDOM tree under the "/" feature. parse walks that tree recursively and
 * fills one Feature per element, passing down an env Feature that collects whatever is marked
 * propagate="true". resolveLinks then gives each Feature an id, binds links and status routes to
 * target features through findFeature, and flattens the tree into a list. The static action and
 * template sets are rebuilt on every initialize and only feed the summary text.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.RedirectHandler;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ConfigReader {
    private static final Logger logger = LogManager.getLogger(ConfigReader.class);

    private static final String FEATURE_FILE = "feature.xml";
    private static final String FEATURE_BASE = "apps/";

    /**
     * Sorted names of the actions seen in the last load; within this class it is read only for the
     * count and list in the info summary.
     */
    private static Set<String> m_actions = new TreeSet<String>();
    private static Set m_templates = new TreeSet();

    /**
     * Reads only the top-level apps/feature.xml: languages are taken from it and its nested
     * feature elements, imports only from its own direct import children.
     */
    public static void initializeRootImportsAndLanguages() throws Exception {
        String path = ConfigProperty.basePath + FEATURE_BASE + FEATURE_FILE;
        SAXBuilder builder = SAXParserFactory.getSAXBuilder();
        Element root = (Element)builder.build(new File(path)).getRootElement().detach();

        parseLanguages(root);
        parseImports(root);
    }

    /**
     * When loadFeatures is false, the files are merged and languages registered, info is not
     * touched, and an empty list is returned.
     */
    public static List<Feature> initialize(boolean loadFeatures, StringBuilder info) throws Exception {
        // Both sets are replaced so a repeated load reports only what this load saw.
        m_actions = new TreeSet<String>();
        m_templates = new TreeSet();

        String path = ConfigProperty.basePath + FEATURE_BASE;
        List<File> files = ShellUtil.searchFiles(new File(path), FEATURE_FILE);
        Element root = null;
        Map elemList = new TreeMap();
        SAXBuilder builder = SAXParserFactory.getSAXBuilder();
        Iterator i = files.iterator();
        Element ele, prev = null;
        while (i.hasNext()) {
            File file = (File)i.next();
            // The root is detached from its Document because JDOM will not add an element that
            // still has a parent, as root.addContent does below.
            ele = (Element)builder.build(file).getRootElement().detach();
            String order = ConfigReader.getAttributeValue(ele, "name");
            if (null != ele.getAttributeValue("order")) {
                order = ele.getAttributeValue("order");
            }
            // TreeMap keys compare as strings, so order "10" sorts before "9". Two files with the
            // same key, for example two named "reports" with no order, fail here.
            if (null != elemList.put(order, ele)) {
                throw new Exception("Each instance of feature '" +
                        ConfigReader.getAttributeValue(ele, "name") +
                        "' must have a unique 'order' attribute.");
            }
        }
        
        // The "/" element must come first in key order: any other feature met before it throws
        // "Must define a root".
        i = elemList.values().iterator();
        while (i.hasNext()) {
            ele = (Element)i.next();
            String name = ConfigReader.getAttributeValue(ele, "name");
            if (name.equals("/")) {
                root = ele;
                continue;
            }
            // A feature with the same name as the one attached just before gets its child elements
            // cloned into that one instead of being attached again. Only adjacent keys merge: keys
            // "reports1", "reports2" with the name "reports" merge, but "reports1", "settings",
            // "reports2" attach "reports" twice, and parse later fails with a duplicate feature
            // name.
            if (prev != null && name.equals(ConfigReader.getAttributeValue(prev, "name"))) {
                Iterator i2 = ele.getChildren().iterator();
                while (i2.hasNext()) {
                    Object child = i2.next();
                    if (child instanceof Element) {
                        // Each child is cloned because it still belongs to ele and cannot be added
                        // elsewhere as is.
                        prev.addContent((Element)((Element)child).clone());
                    }
                }
                continue;
            }
            if (root == null) {
                throw new Exception("Must define a root (/) feature.");
            }
            root.addContent(ele);
            prev = ele;
        }
        // Reached when no files were found or none was named "/".
        if (null == root)
            throw new Exception("No feature.xml files found.");

        parseLanguages(root);

        List<Feature> list = new LinkedList<Feature>();
        if (loadFeatures) {
            // The root Feature has an empty truePath, so child paths start with "/name"; a blank
            // Feature is the first env, so nothing is inherited at the top.
            Feature rootFeature = new Feature();
            rootFeature.truePath = "";
            parse(path, root, rootFeature, new Feature());
            resolveLinks(rootFeature, list);
            info.append("\nActions (" + m_actions.size() + "):\n");
            // TreeSet.toString gives "[a, b]"; replacing commas puts each name on its own line.
            info.append(m_actions.toString().replaceAll(",", "\n"));
            info.append("\n\nTemplates (" + m_templates.size() + "):\n");
            info.append(m_templates.toString().replaceAll(",", "\n"));
            info.append("\n\n" + list.size() + " features loaded.");
        }
        return list;
    }

    /**
     * Fills me from myEle. env holds what descendants inherit: each item marked propagate="true"
     * is also written into env, and each child receives its own copy of env. Inherited items are
     * copied into me before me's own ones are parsed, so its own declarations replace inherited
     * ones with the same name, id or status.
     */
    private static void parse(String path, Element myEle, Feature me, Feature env) throws Exception {
        try {
            Iterator i = myEle.getChildren("attribute").iterator();
            while (i.hasNext()) {
                Element ele = (Element)i.next();
                String name = getAttributeValue(ele, "name");
                String value = getAttributeValue(ele, "value");
                me.attributes.put(name, value);
                if (getBoolean(ele, "propagate"))
                    env.attributes.put(name, value);
            }

            String clone = myEle.getAttributeValue("clone");
            Element ele;
            if (null != clone) {
                // The twin is looked up relative to me, so it must already be a child somewhere on
                // me's ancestor chain. Its element is then parsed into me, children included.
                Feature twin = findFeature(me, me, clone, myEle);
                if (twin == me) throw new Exception("Tried to clone self at:\n" + parseElement(myEle));
                ConfigReader.parse(path, twin.ele, me, env);
            }
            // This runs after the twin is parsed, so a cloning feature keeps its own title or
            // "none", never the twin's.
            if (null != myEle.getChild("title")) {
                me.attributes.put("title", myEle.getChild("title").getTextTrim());
            } else if (null != myEle.getAttributeValue("title")) {
                me.attributes.put("title", getAttributeValue(myEle, "title"));
            } else {
                me.attributes.put("title", "none");
            }
            // A cloning element contributes only its own attributes and title; everything else
            // came from the twin.
            if (null != clone) return;

            i = myEle.getChildren("map-url").iterator();
            // URL mappings are registered only while Main.initialized is false.
            while (i.hasNext() && !Main.initialized) {
                ele = (Element)i.next();
                BaseServlet.registerHandler(getAttributeValue(ele, "src"),
                    new RedirectHandler(getAttributeValue(ele, "dest"),
                    getBoolean(ele, "secure")
                ));
            }

            parseImports(myEle);

            ele = myEle.getChild("template");
            if (null != ele) {
                // The template path is the apps base path plus the name attribute.
                me.template = path + getAttributeValue(ele, "name");
                m_templates.add(me.template);
                XSLT.getStylesheetProcessor(me.template, ConfigProperty.cacheXSL); //make sure it exists
            }
            // With isEnv false, inherited actions are copied only when me already has a template,
            // so this must follow the template step.
            copy(me, env, false);
            parseParams(myEle, me.params, env.params);
            parseCustomProperties(myEle, me.customProperties, env.customProperties);

            i = myEle.getChildren("action").iterator();
            boolean hasUpdate = false;
            while (i.hasNext()) {
                ele = (Element)i.next();
                Feature.Action action = parseAction(ele);
                m_actions.add(action.name);
                boolean isUpdate = false;
                // Features under /system are never treated as update features here.
                isUpdate = ActionDispatcher.isUpdateAction(action.name) && !me.truePath.startsWith("/system");
                if (isUpdate && null != me.template)
                    throw new Exception("Cannot use update action \"" +
                        action.name + "\" because feature " + me.truePath + " uses a template.");
                // actionMap is keyed by name: a repeated name removes the older Action from the
                // list and appends the new one, so the list keeps one entry per name.
                Feature.Action old = me.actionMap.put(action.name, action);
                if (null != old) me.actions.remove(old);
                me.actions.add(action);

                if (getBoolean(ele, "propagate")) {
                    if (isUpdate)
                        throw new Exception("Update action \"" + action.name + "\" cannot be inherited.");
                    old = env.actionMap.put(action.name, action);
                    if (null != old) env.actions.remove(old);
                    env.actions.add(action);
                }
                // hasUpdate is true if at least one action of this feature is an update.
                hasUpdate |= isUpdate;
            }

            if (null != myEle.getAttributeValue("protocol")) {
                me.protocol = myEle.getAttributeValue("protocol");
            } else {
                me.protocol = "html";
            }

            // skin is only ever set here, never cleared, and env carries it to all descendants.
            if (getBoolean(myEle, "skin")) env.skin = me.skin = true;

            i = myEle.getChildren().iterator();
            while (i.hasNext()) {
                ele = (Element)i.next();
                // Any child element with a nav or id attribute becomes a link, feature elements
                // included. A link with an id replaces an earlier link with that id, including an
                // inherited one.
                if ((null != ele.getAttributeValue("nav")) ||
                    (null != ele.getAttributeValue("id"))) {
                    Link link = parseLink(ele, me);
                    if (null != link.id) {
                        Link old = me.linkMap.put(link.id, link);
                        if (null != old) me.links.remove(old);
                        if (getBoolean(ele, "propagate")) {
                            old = env.linkMap.put(link.id, link);
                            if (null != old) env.links.remove(old);
                        }
                    }
                    me.links.add(link);
                    if (getBoolean(ele, "propagate")) env.links.add(link);
                }
                // goto and render elements are routes keyed by status; a later one with the same
                // status replaces the earlier.
                if ((ele.getName().equals("goto")) || (ele.getName().equals("render"))) {
                    Link link = parseLink(ele, me);
                    link.status = getAttributeValue(ele, "status");
                    me.status.put(link.status, link);
                    if (getBoolean(ele, "propagate"))
                        env.status.put(link.status, link);
                 }
            }

            // An html feature with no "ok" route must have a template and no update action. For
            // example, a feature with only an update action and no goto for "ok" fails on the
            // first check.
            if (!me.status.containsKey("ok") && me.protocol.equals("html")) {
                if (hasUpdate)
                    throw new Exception("Update feature " + me.truePath + " goes nowhere on status ok.");
                if (null == me.template)
                    throw new Exception("Feature " + me.truePath + " does nothing.  It has no update actions and no template.");
            }

            // Children are parsed only after this feature is complete; copy with isEnv true gives
            // each child inherited actions whether or not it has a template.
            i = myEle.getChildren("feature").iterator();
            while (i.hasNext()) {
                Feature child = new Feature();
                ele = (Element)i.next();
                child.name = getAttributeValue(ele, "name");
                child.truePath = me.truePath + "/" + child.name;
                child.ele = ele;
                child.parent = me;
                if (me.children.containsKey(child.name))
                    throw new Exception("Duplicate feature name: " + child.truePath);
                me.children.put(child.name, child);
                parse(path, ele, child, copy(new Feature(), env, true));
            }
        } catch (Exception e) {
            // The message is logged at every level while the exception unwinds, from the failing
            // feature up to the root.
            logger.info("Cannot parse feature " + me.truePath);
            throw e;
        }
    }

    /**
     * A param with a value adds to that name's values, so two params x=a and x=b give ["a","b"]. A
     * param without a value must have a from attribute and becomes a mapping; a repeated mapping
     * name replaces the earlier one.
     */
    private static Feature.Action parseAction(Element ele) throws Exception {
        Feature.Action action = new Feature.Action();
        action.name = getAttributeValue(ele, "name");
        action.updateRequest = getBoolean(ele, "update-request");

        Iterator i = ele.getChildren("param").iterator();
        while (i.hasNext()) {
            Element pele = (Element)i.next();
            String name = getAttributeValue(pele, "name");
            String val = pele.getAttributeValue("value");
            if (null != val) {
                String[] v = action.values.get(name);
                if (null != v) {
                    List<String> list = new LinkedList<String>(Arrays.asList(v));
                    list.add(val);
                    action.values.put(name, list.toArray(new String[0]));
                } else {
                    action.values.put(name, new String[] {val});
                }
            } else {
                action.mappings.put(name, getAttributeValue(pele, "from"));
            }
        }

        return action;
    }

    /**
     * Builds a Link from a link element or route. An application element sets no featureName; a
     * feature element targets its own child by absolute path; every other element must name its
     * target in a feature attribute.
     */
    private static Link parseLink(Element ele, Feature parent) throws Exception {
        Link link = new Link();

        link.ele = ele;
        if (ele.getName().equals("application")) {
            // Do nothing.
        } else if (ele.getName().equals("feature")) {
            link.featureName = parent.truePath + "/" + getAttributeValue(ele, "name");
            link.feature = true;
        } else {
            link.featureName = getAttributeValue(ele, "feature");
        }

        if (null != ele.getAttributeValue("nav"))
            link.attributes.put("nav", ele.getAttributeValue("nav"));
        link.id = ele.getAttributeValue("id");
        if (null != link.id)
            link.attributes.put("id", link.id);
        if (null != ele.getAttributeValue("fid"))
            link.attributes.put("fid", ele.getAttributeValue("fid"));
        if (null != ele.getAttributeValue("type"))
            link.attributes.put("type", ele.getAttributeValue("type"));
        if (null != ele.getAttributeValue("img"))
            link.attributes.put("img", ele.getAttributeValue("img"));
        // Any value of disabled, including "false", is stored as "disabled".
        if (null != ele.getAttributeValue("disabled"))
            link.attributes.put("disabled", "disabled");
        if (null != ele.getAttributeValue("title"))
	    link.attributes.put("title", ele.getAttributeValue("title"));
        // A title child element is checked after the title attribute, so its trimmed text wins
        // when both exist; target, scrollbar, width, height and the tooltip entries follow the
        // same rule.
        if (null != ele.getChild("title"))
	    link.attributes.put("title", ele.getChild("title").getTextTrim());
        if (null != ele.getChild("addIfMemberOf"))
            link.attributes.put("addIfMemberOf", ele.getChild("addIfMemberOf").getTextTrim());
        else if (null != ele.getAttributeValue("addIfMemberOf"))
            link.attributes.put("addIfMemberOf", getAttributeValue(ele, "addIfMemberOf"));
        if (null != ele.getChild("addIffidDisabled"))
            link.attributes.put("addIffidDisabled", ele.getChild("addIffidDisabled").getTextTrim());
        else if (null != ele.getAttributeValue("addIffidDisabled"))
            link.attributes.put("addIffidDisabled", getAttributeValue(ele, "addIffidDisabled"));
        if (null != ele.getAttributeValue("target"))
            link.attributes.put("target", ele.getAttributeValue("target"));
        if (null != ele.getChild("target"))
            link.attributes.put("target", ele.getChild("target").getTextTrim());
        if (null != ele.getAttributeValue("scrollbar"))
            link.attributes.put("scrollbar", ele.getAttributeValue("scrollbar"));
        if (null != ele.getChild("scrollbar"))
            link.attributes.put("scrollbar", ele.getChild("scrollbar").getTextTrim());
        if (null != ele.getAttributeValue("width"))
            link.attributes.put("width", ele.getAttributeValue("width"));
        if (null != ele.getChild("width"))
            link.attributes.put("width", ele.getChild("width").getTextTrim());
        if (null != ele.getAttributeValue("height"))
            link.attributes.put("height", ele.getAttributeValue("height"));
        if (null != ele.getChild("height"))
            link.attributes.put("height", ele.getChild("height").getTextTrim());
        if (null != ele.getAttributeValue("tooltip"))
            link.attributes.put("tooltip", ele.getAttributeValue("tooltip"));
        if (null != ele.getChild("tooltip"))
            link.attributes.put("tooltip", ele.getChild("tooltip").getTextTrim());
        if (null != ele.getAttributeValue("tooltip-autowrap"))
            link.attributes.put("tooltip-autowrap", ele.getAttributeValue("tooltip-autowrap"));
        if (null != ele.getChild("tooltip-autowrap"))
            link.attributes.put("tooltip-autowrap", ele.getChild("tooltip-autowrap").getTextTrim());

        link.isSelectable = !getBoolean(ele, "never-select");
        link.isInternal = ele.getName().equals("render");
        // A null env means link params and custom properties are never propagated.
        parseParams(ele, link.params, null);
        parseCustomProperties(ele, link.customProperties, null);

        return link;
    }

    /**
     * Merges param elements into params, reusing an entry of the same name. Elements are handled
     * last to first, so for scalar fields the first element in the document wins: values "1" then
     * "2" leave "1". Paths are inserted at the front, so after the loop they appear in document
     * order ahead of any paths already in the entry.
     */
    private static void parseParams(Element ele, Map<String, Param> params, Map<String, Param> env) throws Exception {
        Iterator i = ele.getChildren("param").iterator();
        List list = new LinkedList();
        Param param, envParam;
        while (i.hasNext()) list.add(0, i.next());
        i = list.iterator();
        while (i.hasNext()) {
            Element pele = (Element)i.next();
            String name = getAttributeValue(pele, "name");
            param = params.get(name);
            if (null == param) {
                param = new Param();
                param.name = name;
                params.put(name, param);
            }
            envParam = null;
            if ((null != env) && getBoolean(pele, "propagate")) {
                envParam = env.get(name);
                if (null == envParam) {
                    envParam = new Param();
                    envParam.name = name;
                    env.put(name, envParam);
                }
            }
            if (null != pele.getAttributeValue("path")) {
                Param.Path xp = new Param.Path();
                xp.path = pele.getAttributeValue("path");
                xp.xpath = XSLT.XPathEnv.compile(xp.path);
                // path is rewritten to "name=expression" after compiling, so the compiled XPath
                // uses the bare expression.
                xp.path = name + "=" + xp.path;
                param.paths.add(0, xp);
                if (null != envParam)
                    envParam.paths.add(0, xp);
            }
            if (null != pele.getAttributeValue("value")) {
                param.value = pele.getAttributeValue("value");
                if (null != envParam) envParam.value = param.value;
            }
            param.isOptional = getBoolean(pele, "optional");
            if (null != envParam)
                envParam.isOptional = param.isOptional;
        }
    }


    /**
     * Same reversed merge as parseParams: the first custom-property element of a name decides its
     * expected value and flag.
     */
    private static void parseCustomProperties(Element ele, Map<String, CustomProperty> customProperties, Map<String, CustomProperty> env) throws Exception {
        Iterator i = ele.getChildren("custom-property").iterator();
        List list = new LinkedList();
        CustomProperty custom, envCustom;
        while (i.hasNext()) list.add(0, i.next());
        i = list.iterator();
        while (i.hasNext()) {
            Element pele = (Element)i.next();
            String name = getAttributeValue(pele, "name");
            custom = customProperties.get(name);
            if (null == custom) {
                custom = new CustomProperty();
                custom.name = name;
                customProperties.put(name, custom);
            }
            envCustom = null;
            if ((null != env) && getBoolean(pele, "propagate")) {
                envCustom = env.get(name);
                if (null == envCustom) {
                    envCustom = new CustomProperty();
                    envCustom.name = name;
                    env.put(name, envCustom);
                }
            }
            if (null != pele.getAttributeValue("expected-value")) {
                custom.expectedValue = pele.getAttributeValue("expected-value");
                if (null != envCustom) envCustom.expectedValue = custom.expectedValue;
            }
            custom.showIfPropertyMissing = getBoolean(pele, "show-if-property-missing");
            if (null != envCustom)
                envCustom.showIfPropertyMissing = custom.showIfPropertyMissing;
        }
    }


    /**
     * Walks the tree in pre-order, appending each feature to list. The position after the append
     * is 1-based, so the root is "feature=1" unencrypted, and its first child 2.
     */
    private static void resolveLinks(Feature me, List<Feature> list) throws Exception {
        list.add(me);
    	if (ConfigProperty.encryptFeatureIDs) {
        	String base64Encoded = CryptoUtil.encryptAESString(ConfigProperty.version + me.name + String.valueOf(list.size()), CryptoUtil.defaultInitializationVector);
        	// substitute the characters that interfere with URLs and HTML form fields
        	me.id = "feature=" + base64Encoded.replace("+","-").replace("/","$").replace("=", "_");
    	}
    	else me.id = "feature=" + list.size();
        Iterator<Link> i;
        Link l;
        // The root, whose truePath is empty, skips link resolution, the internal-error check and
        // path setup.
        if (me.truePath.length() > 0) {
            i = me.links.iterator();
            while (i.hasNext())
                ConfigReader.resolveLink(me, i.next());
            Iterator<Link> iS = me.status.values().iterator();
            while (iS.hasNext()) {
                l = iS.next();
                resolveLink(me, l);
            }
            l = me.status.get(new StatusException.InternalError(null).getCode());
            // Every non-root feature needs an internal-error route whose destination has a
            // template, which also serves as its template when it has none.
            if ((null == l) || (null == l.destination) || (null == l.destination.template))
                throw new Exception("Feature '" + me.truePath + "' must have a valid <goto> or <render> for internal errors.");

            me.isConsole = false;
            if (me.truePath.indexOf("/console/") != -1)
                me.isConsole = true;

            if (me.name != null)
                logger.info("feature ID=" + me.id + ", name=" + me.name + ", isConsole=" + me.isConsole);

            if (null == me.template) me.template = l.destination.template;

            // With skin set, the first path segment is dropped: "/a/b" becomes "/b", while "/a"
            // stays as is because no second slash exists.
            if (me.skin && me.truePath.indexOf('/', 1) > 0) {
                me.path = me.truePath.substring(me.truePath.indexOf('/', 1));
            } else {
                me.path = me.truePath;
            }
        }

        Iterator<Feature> i2 = me.children.values().iterator();
        while (i2.hasNext())
            resolveLinks(i2.next(), list);
        // The element is dropped only after the whole subtree is resolved.
        me.ele = null;
    }

    private static void resolveLink(Feature context, Link link) throws Exception {
        // The name "redirect" marks an external link with no destination feature.
        if (link.featureName.equals("redirect")) {
            link.isExternal = true;
            link.isInternal = false;
            link.isSelectable = false;
            link.ele = null;
            return;
        }

        link.destination = findFeature(context, context, link.featureName, link.ele);

        // Params of the destination that the link lacks are added; the destination's Param objects
        // are shared, not cloned.
        Iterator<Param> i = link.destination.params.values().iterator();
        while (i.hasNext()) {
            Param src = i.next();
            if (!link.params.containsKey(src.name)) link.params.put(src.name, src);
        }
        link.ele = null;
    }

    /**
     * Copies inheritable state from src into dest and returns dest. Actions are copied when isEnv
     * is true or dest has a template; links, routes, params and custom properties are cloned so
     * later changes to dest do not reach src. dest.skin is overwritten by src.skin.
     */
    private static Feature copy(Feature dest, Feature src, boolean isEnv) {
        if (isEnv || (null != dest.template)) {
            dest.actions.addAll(src.actions);
            dest.actionMap.putAll(src.actionMap);
        }
        dest.attributes.putAll(src.attributes);
        Iterator i = src.links.iterator();
        Iterator iS;
        while (i.hasNext()) {
            Link l = (Link)((Link)i.next()).clone();
            dest.links.add(l);
            if (null != l.id) dest.linkMap.put(l.id, l);
        }
        iS = src.status.values().iterator();
        while (iS.hasNext()) {
            Link link = (Link)iS.next();
            dest.status.put(link.status, (Link)link.clone());
        }

        i = src.params.values().iterator();
        while (i.hasNext()) {
            Param param = (Param)i.next();
            dest.params.put(param.name, (Param)param.clone());
        }

        i = src.customProperties.values().iterator();
        while (i.hasNext()) {
            CustomProperty custom = (CustomProperty)i.next();
            dest.customProperties.put(custom.name, (CustomProperty)custom.clone());
        }

        dest.skin = src.skin;
        return dest;
    }

    /**
     * Resolves a path from context. "//" restarts at the topmost ancestor, a single leading "/" is
     * dropped so "/x" acts like "x", ".." moves to the parent (staying put at the top), "." is
     * dropped, and an empty name yields context. The first segment is searched in context's
     * children, then each ancestor's; the rest is resolved from the match by the same search. For
     * example, "../b" becomes "/b", then "b", looked up from the parent. root is used only in the
     * error message.
     */
    private static Feature findFeature(Feature context, Feature root, String name, Element ele) throws Exception {
        if (name.startsWith("//")) {
            while (null != context.parent) context = context.parent;
            return findFeature(context, root, name.substring(2), ele);
        }
        if (name.startsWith("/")) name = name.substring(1);
        if (name.startsWith("..")) return findFeature(null == context.parent ? context : context.parent, root, name.substring(2), ele);
        if (name.startsWith(".")) name = name.substring(1);
        if (name.equals("")) return context;

        String leftovers = null;
        if (name.indexOf('/') > 0) {
            leftovers = name.substring(name.indexOf('/') + 1);
            name = name.substring(0, name.indexOf('/'));
        }

        while (null != context) {
            Feature match = context.children.get(name);
            if (null != match) {
                if (null != leftovers)
                    return findFeature(match, root, leftovers, ele);
                return match;
            }
            context = context.parent;
        }

        throw new Exception("Cannot find feature \"" + name + "\" in \"" + root.truePath + "\":\n" + parseElement(ele));
    }

    private static String getAttributeValue(Element ele, String name) throws Exception {
        String result = ele.getAttributeValue(name);
        if (result == null) {
            throw new Exception("Missing attribute \"" + name + "\":\n" + parseElement(ele));
        }
        return result;
    }

    /**
     * An absent attribute is false and "true" is true; any other value, "false" included, throws.
     */
    private static boolean getBoolean(Element ele, String name) throws Exception {
        String result = ele.getAttributeValue(name);
        if (result == null) {
            return false;
        }
        if (result.equals("true")) {
            return true;
        }
        throw new Exception("Attribute \"" + name + "\" can only be true:\n" + parseElement(ele));
    }

    /**
     * Serializes the element to XML text for error messages.
     */
    private static String parseElement(Element ele) throws Exception {
        StringWriter sw = new StringWriter();
        XMLOutputter out = new XMLOutputter();
        out.output(ele, sw);
        return sw.toString();
    }

    private static void parseImports(Element feature) throws Exception {
        Iterator i = feature.getChildren("import").iterator();
        Element ele;
        while (i.hasNext()) {
            ele = (Element)i.next();
            String classPath = getAttributeValue(ele, "class");
            ActionDispatcher.install(classPath);
        }
    }

    /**
     * Language paths are relative to the apps directory; nested feature elements are searched
     * recursively.
     */
    private static void parseLanguages(Element feature) throws Exception {
        String base = ConfigProperty.basePath + FEATURE_BASE;
        Iterator i = feature.getChildren("language").iterator();
        Element ele;
        while (i.hasNext()) {
            ele = (Element)i.next();
            String src = base + getAttributeValue(ele, "src");
            LocalizedMessages.addLanguage(src);
        }
        i = feature.getChildren("feature").iterator();
        while (i.hasNext()) {
            parseLanguages((Element)i.next());
        }
    }
}
