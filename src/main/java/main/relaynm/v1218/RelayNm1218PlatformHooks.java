/*
 * Supplies the platform name for this version range; everything else is inherited from
 * AbstractNameBasedPlatformHooks.
 */
package main.relaynm.v1218;

import main.relaynm.common.platform.AbstractNameBasedPlatformHooks;

public final class RelayNm1218PlatformHooks extends AbstractNameBasedPlatformHooks {
	@Override
	public String platformName() {
		return "Fabric 1.21.8 - 1.21.11";
	}
}
