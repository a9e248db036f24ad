package com.adobe.connectpro.config.action.holder.interfaces;

/**
 * InstallFeatureHolder is used to store features that you'd like to be installed on a particular machine.
 */
public interface IInstallFeatureHolder {

    /**
     * Feature names that addFeature stores and writeFeatures turns into install_<name> flags.
     */
    public static final String CPS = "cps";
    public static final String BAMA = "bama";
    public static final String CQ_AUTH = "cqauthor";
    /**
     * The master and slave values are separate features from CQ_AUTH, so each must be added on its
     * own.
     */
    public static final String CQ_AUTH_MASTER = "cqauthor_master";
    public static final String CQ_AUTH_SLAVE = "cqauthor_slave";
    public static final String CQ_PUB = "cqpub";
    public static final String WEBINAR = "webinar";
    public static final String FMSS = "fmss";
    public static final String SALESDASHBOARD = "salesdashboard";
    public static final String FMG = "fmg";
    /**
     * <p>Represents Presence Connector for FMG.</p>
     */
    public static final String PRESENCE = "presence";
    public static final String ACTS = "acts";

    /**
     * This is a setter for features.
     * @param feature a single feature
     */
    public void addFeature(String feature);

    /**
     * Checks is a feature is in the features field.
     * @param feature a particular feature
     * @return true if feature is in feature field, false if not
     */
    public boolean hasFeature(String feature);

    /**
     * Deletes a feature from the feature list.
     * @param feature a particular feature
     * @return true if feature could be removed, false if not
     */
    public boolean deleteFeature(String feature);

    /**
     * Checks if FMG is aware of the Cluster
     * @return true if hasFMG, false otherwise
     */
    public boolean hasFMGInCluster();

    /**
     * Sets if FMG is aware of the Cluster.
     * @param hasFMG true if has FMG, false if not.
     */
    public void setFMGInCluster(boolean hasFMG);

}
