/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.common.DHInterface.AbsMgr: the feature manager
 * handed to IFeature.init.
 */
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {
}
