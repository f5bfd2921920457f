package com.telberen.mixin;

import com.telberen.TelbeRen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.waypoints.WaypointTransmitter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.util.Optional;

/**
 * Applies TelbeRen's locator-bar rule: a player that the rule hides from a receiver makes no waypoint
 * connection with them, so they do not appear on the receiver's locator bar.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @Inject(method = "makeWaypointConnectionWith", at = @At("HEAD"), cancellable = true)
    private void telberen$applyLocatorBarRule(ServerPlayer receiver,
            CallbackInfoReturnable<Optional<WaypointTransmitter.Connection>> cir) {
        if ((Object) this instanceof ServerPlayer source && !TelbeRen.locatorVisible(source, receiver)) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
