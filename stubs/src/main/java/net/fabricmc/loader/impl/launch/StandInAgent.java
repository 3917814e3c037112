// Stand-in for Fabric Loader's launcher: a Java agent that weaves the mods' mixins with the real Mixin library as classes load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import net.fabricmc.loader.api.FabricLoader;

public final class StandInAgent {
	private static final String[] LIBRARY_PREFIXES = {
			"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "com/google/",
			"org/slf4j/", "io/netty/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/", "net/fabricmc/loader/"
	};

	private StandInAgent() {
	}

	public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
		MixinBootstrap.init();
		for (String config : FabricLoader.getInstance().mixinConfigs()) {
			Mixins.addConfiguration(config);
		}
		// The stand-in game is a client with its own integrated server, so the client list applies.
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		// Added configurations are selected only once the environment has passed INIT and reached
		// DEFAULT, and the phase change is not public.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
		// Mixin generates the anonymous classes of a mixin under new names; they are defined on the
		// application class loader, which needs java.lang opened to this agent.
		instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
				Map.of("java.lang", Set.of(StandInAgent.class.getModule())), Set.of(), Map.of());
		Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
		defineClass.setAccessible(true);
		instrumentation.addTransformer(new Weaver(transformer, defineClass));
	}

	private static final class Weaver implements ClassFileTransformer {
		private final IMixinTransformer transformer;
		private final Method defineClass;
		private final Set<String> generated = ConcurrentHashMap.newKeySet();

		Weaver(IMixinTransformer transformer, Method defineClass) {
			this.transformer = transformer;
			this.defineClass = defineClass;
		}

		@Override
		public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
			if (loader != ClassLoader.getSystemClassLoader() || className == null || isLibrary(className)) {
				return null;
			}
			try {
				String name = className.replace('/', '.');
				byte[] woven = this.transformer.transformClassBytes(name, name, bytes);
				if (woven != bytes) {
					this.defineGeneratedClasses(loader, woven);
				}
				return woven;
			} catch (Throwable failure) {
				// The JVM would swallow this and load the class unwoven, so the run stops here.
				System.err.println("[StandInLoader] Weaving " + className + " failed");
				failure.printStackTrace();
				Runtime.getRuntime().halt(1);
				return null;
			}
		}

		/**
		 * Defines each class that the woven class creates and that exists nowhere on the class path,
		 * which is the class Mixin generated for an anonymous class inside a mixin.
		 */
		private void defineGeneratedClasses(ClassLoader loader, byte[] woven) throws ReflectiveOperationException {
			ClassNode node = new ClassNode();
			new ClassReader(woven).accept(node, ClassReader.SKIP_FRAMES);
			for (MethodNode method : node.methods) {
				for (AbstractInsnNode instruction : method.instructions) {
					if (instruction.getOpcode() != Opcodes.NEW) {
						continue;
					}
					String type = ((TypeInsnNode) instruction).desc;
					if (loader.getResource(type + ".class") != null || !this.generated.add(type)) {
						continue;
					}
					String name = type.replace('/', '.');
					byte[] bytes = this.transformer.transformClassBytes(name, name, null);
					if (bytes != null) {
						this.defineClass.invoke(loader, name, bytes, 0, bytes.length);
					}
				}
			}
		}

		private static boolean isLibrary(String className) {
			for (String prefix : LIBRARY_PREFIXES) {
				if (className.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}
	}
}
