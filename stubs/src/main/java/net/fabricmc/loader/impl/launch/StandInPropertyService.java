// Stand-in for Fabric Loader's global property service, which the Mixin library keeps its shared settings in.
package net.fabricmc.loader.impl.launch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class StandInPropertyService implements IGlobalPropertyService {
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		return (T) this.properties.get(((Key) key).name());
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		if (value == null) {
			this.properties.remove(((Key) key).name());
		} else {
			this.properties.put(((Key) key).name(), value);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		return (T) this.properties.getOrDefault(((Key) key).name(), defaultValue);
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = this.properties.get(((Key) key).name());
		return value == null ? defaultValue : value.toString();
	}

	private record Key(String name) implements IPropertyKey {
	}
}
