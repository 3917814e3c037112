/*
 * Client entry point that passes initialization to a RelayNet1218Client; that class's static flag
 * stops a second call from registering anything again.
 */
package main.relaynm.v1218;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class RelayNm1218Client implements ClientModInitializer {
	private final RelayNet1218Client delegate = new RelayNet1218Client();

	@Override
	public void onInitializeClient() {
		this.delegate.onInitializeClient();
	}
}
