/*
 * Entry point: it initializes the common core with this version range and its platform hooks, then
 * registers the relay networking.
 */
package main.relaynm.v1218;

import main.relaynm.common.RelayNmCommon;

import net.fabricmc.api.ModInitializer;

public final class RelayNm1218 implements ModInitializer {
	@Override
	public void onInitialize() {
		RelayNmCommon.init("1.21.8 - 1.21.11", new RelayNm1218PlatformHooks());
		RelayNet1218.init();
	}
}
