/*
 * Injects an empty handler at the tail of class_2535.method_10754; it adds no behavior.
 */
package main.relaynm.v1218.mixin;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class ConnectionServerboundMixin {
	@Inject(method = "method_10754", at = @At("TAIL"))
	private void relaynm$noopTick(CallbackInfo ci) {
	}
}
