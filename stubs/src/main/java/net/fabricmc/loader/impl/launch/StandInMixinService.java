// Stand-in for Fabric Loader's Mixin service: it gives the real Mixin library the application class loader's classes and bytecode.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class StandInMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
	@Override
	public String getName() {
		return "StandInLoader";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(this.getName());
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return ClassLoader.getSystemResourceAsStream(name);
	}

	/**
	 * The default logger drops everything; this one writes to standard error, since standard
	 * output is the test runner's channel.
	 */
	@Override
	protected ILogger createLogger(String name) {
		return new StderrLogger(name);
	}

	IMixinTransformer createTransformer() {
		return this.getInternal(IMixinTransformerFactory.class).createTransformer();
	}

	@Override
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		// Classes come from the application class loader, where the real Fabric service asks the
		// launcher's own game class loader.
		return Class.forName(name, true, ClassLoader.getSystemClassLoader());
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return this.findClass(name, initialize);
	}

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return this.getClassNode(name, true);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return this.getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		// runTransformers is ignored here: the node is always built from the unmodified class
		// file, whereas the real service can hand back transformed bytes.
		try (InputStream in = this.getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			ClassNode node = new ClassNode();
			new ClassReader(in).accept(node, readerFlags);
			return node;
		}
	}

	private static final class StderrLogger extends LoggerAdapterAbstract {
		StderrLogger(String name) {
			super(name);
		}

		@Override
		public String getType() {
			return "Standard error";
		}

		@Override
		public void catching(Level level, Throwable throwable) {
			this.log(level, "Catching", throwable);
		}

		@Override
		public void log(Level level, String message, Object... params) {
			FormattedMessage formatted = new FormattedMessage(message, params);
			this.log(level, formatted.getMessage(), formatted.getThrowable());
		}

		@Override
		public void log(Level level, String message, Throwable throwable) {
			if (level == Level.DEBUG || level == Level.TRACE) {
				return;
			}
			System.err.println("[Mixin/" + level + "] " + message);
			if (throwable != null) {
				throwable.printStackTrace();
			}
		}

		@Override
		public <T extends Throwable> T throwing(T throwable) {
			this.log(Level.ERROR, "Throwing", throwable);
			return throwable;
		}
	}
}
