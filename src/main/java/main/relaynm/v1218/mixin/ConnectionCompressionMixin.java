/*
 * Replaces the first boolean argument of class_2535.method_10760 on entry with the configured
 * compression rejectBadPackets value, so whatever value the caller passed is ignored.
 */
package main.relaynm.v1218.mixin;

import main.relaynm.common.RelayNmCommon;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_2535.class)
public abstract class ConnectionCompressionMixin {
	@ModifyVariable(method = "method_10760", at = @At("HEAD"), ordinal = 0, argsOnly = true)
	private boolean relaynm$overrideValidateDecompressed(boolean original) {
		return RelayNmCommon.bootstrap().config().compression().rejectBadPackets();
	}
}
