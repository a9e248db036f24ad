/*
 * Loads, once at class initialization, a table from Presenter build number to patch details read
 * from upgrade-list.xml under the presenter configuration directory, and serves lookups through
 * the single INSTANCE. The static block fills the shared viewerMap and getUpgradeInfo only reads
 * it, so the table does not change after loading, and a missing or unreadable file leaves it empty
 * rather than failing class loading.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ViewerMap {

    public static final ViewerMap INSTANCE;
    private static final Logger logger = LogManager.getLogger(ViewerMap.class);
    private static final File PPT_CONF_DIR = new File(ConfigProperty.basePath + "conf/presenter/");
    private static final String UPGRADE_LIST = "upgrade-list.xml";
    /**
     * Keyed by the upgrade element's presenter-build attribute; each value holds "build", "file"
     * and, when present, "force-build".
     */
    private static HashMap<String, HashMap<String, String>> viewerMap = new HashMap<String, HashMap<String, String>>();

    static {
        INSTANCE = new ViewerMap();

        // map Presenter build number => patch info (build, file, force-build)
        File upgradeConf = new File(PPT_CONF_DIR, UPGRADE_LIST);
        if (!upgradeConf.exists()) {
            logger.error("ViewerMap: File not found: " + upgradeConf);
            logger.error("ViewerMap: Failed to initialize viewer.swf content patcher");
        }
        else {
            SAXBuilder builder = SAXParserFactory.getSAXBuilder();
            try {
                Document upgradeDoc = builder.build(upgradeConf);
                Element root = upgradeDoc.getRootElement();
                List upgrades = root.getChildren("upgrade");
                for (int i = 0; i < upgrades.size(); i++) {
                    Element upgrade = (Element)upgrades.get(i);
                    String presenterBuild = upgrade.getAttributeValue("presenter-build");
                    HashMap<String, String> patchInfo = new HashMap<String, String>();
                    // The patch element's text is a file name resolved against the presenter
                    // configuration directory.
                    File patchPath = new File(PPT_CONF_DIR, upgrade.getChildText("patch"));

                    // Upgrades whose patch file is absent are skipped with a warning, so they get
                    // no map entry.
                    if (!patchPath.exists()) {
                        logger.warn("ViewerMap: Patch for Presenter version '" + presenterBuild + "' not found: " + patchPath);
                    }
                    else {
                        patchInfo.put("build", upgrade.getChild("patch").getAttributeValue("presenter-build"));
                        patchInfo.put("file", patchPath.getPath());
                        if (upgrade.getChild("patch").getAttributeValue("force-presenter-build") != null) {
                            patchInfo.put("force-build", upgrade.getChild("patch").getAttributeValue("force-presenter-build"));
                        }
                        // A repeated presenter-build value replaces the earlier entry.
                        viewerMap.put(presenterBuild, patchInfo);
                    }
                }
            }
            catch (Exception e) {
                // Any exception stops the loop at that entry; entries added before it stay in the
                // map.
                logger.error("ViewerMap: Error parsing " + upgradeConf + " " + e.getMessage());
                logger.error("ViewerMap: Failed to initialize viewer.swf content patcher");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("ViewerMap: Read Presenter viewer.swf upgrade map: " + viewerMap);
            }
            // Logged also after a parse error, since it runs after the catch.
            logger.info("ViewerMap: Initialization of viewer.swf upgrade mapping complete");
        }

    }

    private ViewerMap() {}

    /**
     *
     * returns info about a patch file indexed by Presenter version
     *
     * @param buildNum the Presenter build number
     * @return the patch info, or null if none is known
     * @throws Exception
     */
    public HashMap<String, String> getUpgradeInfo(String buildNum) throws Exception {
        // Returns the stored map itself, not a copy; an unknown build, including one skipped for a
        // missing patch file, gives null.
        if (viewerMap.containsKey(buildNum)) {
            return viewerMap.get(buildNum);
        }
        else
            return null;
    }

}
