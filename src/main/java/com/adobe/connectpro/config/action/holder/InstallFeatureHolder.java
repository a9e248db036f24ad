package com.adobe.connectpro.config.action.holder;

import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * InstallFeatureHolder is used to store features that you'd like to be installed on a particular machine.
 */
public class InstallFeatureHolder implements IInstallFeatureHolder {

    /**
     * Insertion order is kept, which fixes the order of the -D flags that writeFeatures emits.
     */
    private List<String> features = new ArrayList<String>();
    private boolean hasFMGInCluster = false;

    @Override
    public String toString() {
        return features.toString();
    }

    /**
     * This is a setter for features.
     * @param feature a single feature
     */
    @Override
    public void addFeature(String feature) {
		// A name starting with "pgi" has every "pgi" occurrence replaced, so "pgi_x" is stored as
		// "premiere_x". A null feature throws NullPointerException here.
		if(feature.startsWith("pgi"))
			feature = feature.replace("pgi", "premiere");
        // Duplicates are dropped, so adding the same feature twice yields one flag.
        if (!features.contains(feature)) {
            features.add(feature);
        }
    }

    /**
     * For each entry in features field in InstallFeatureHolder it will write the appropriately formated values for
     * the antproperties file as inputted via the configurator.
     * @return a formated string for the antproperties file
     */
    public String writeFeatures() {
        // Each feature becomes a flag with a leading space; for ["cps","fmg"] the result is "
        // -Dinstall_cps=true -Dinstall_fmg=true". An empty list gives "".
        StringBuilder build = new StringBuilder();
        for (String feature : this.features) {
            build.append(" -Dinstall_").append(feature).append("=true");
        }
        return build.toString();
    }

    /**
     * Checks is a feature is in the features field.
     * @param feature a particular feature
     * @return true if feature is in feature field, false if not
     */
    @Override
    public boolean hasFeature(String feature) {
        // This does not apply the pgi rename, so hasFeature("pgi") is false after
        // addFeature("pgi").
        return features.contains(feature);
    }

    /**
     * Deletes a feature from the feature list.
     * @param feature a particular feature
     * @return true if feature could be removed, false if not
     */
    @Override
    public boolean deleteFeature(String feature) {
        // Only the first matching entry is removed, and with no duplicates stored that is the only
        // one. The pgi rename is not applied here either.
        return features.remove(feature);
    }

    /**
     * Checks if FMG is aware of the Cluster
     * @return true if hasFMG, false otherwise
     */
    @Override
    public boolean hasFMGInCluster() {
        return hasFMGInCluster;
    }

    /**
     * Sets if FMG is aware of the Cluster.
     * @param hasFMG true if has FMG, false if not.
     */
    @Override
    public void setFMGInCluster(boolean hasFMG) {
        hasFMGInCluster = hasFMG;
    }
}
