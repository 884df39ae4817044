package dk.solmevia.mixin;

import dk.solmevia.sharing.SharingFeature;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Makes share codes in each line added to the chat clickable, before the line is stored. */
@Mixin(ChatComponent.class)
public class ChatComponentMixin {

    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true)
    private Component architect$decorateLine(Component line) {
        return SharingFeature.decorateChatLine(line);
    }
}
