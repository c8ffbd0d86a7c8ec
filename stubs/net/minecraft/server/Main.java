// The start: a stand-in for the Minecraft server with Fabric and Simple Voice Chat, which are not
// rebuilt here. It does the host's part and no more: it creates the mod's `main` entrypoints,
// registers its commands, starts the voice chat server and ticks until `stop`. Its arguments are
// the online players' names; each line of standard input is `/command` for the console,
// `<player> /command` for an online player, or `stop`. Every message says whom it reached.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.maxhenkel.voicechat.VoicechatServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // Like a real server, the console shows the log at info, whatever level Maven (-q) set.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        List<ServerPlayer> players = new ArrayList<>();
        for (String name : args) {
            players.add(new ServerPlayer(name));
        }
        MinecraftServer server = new MinecraftServer(players);

        for (ModInitializer initializer : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(),
                Commands.CommandSelection.DEDICATED);
        VoicechatServer voicechat = new VoicechatServer(server);
        // The voice chat server starts once the server runs, on its first tick.
        server.execute(voicechat::start);

        Thread console = new Thread(() -> readConsole(server, dispatcher), "Server console handler");
        console.setDaemon(true);
        console.start();
        server.runServer();

        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        voicechat.stop();
        System.exit(0);
    }

    // The end of standard input stops the server as `stop` does.
    private static void readConsole(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    server.execute(() -> runCommand(server, dispatcher, command));
                }
            }
        } catch (IOException exception) {
            System.out.println("[to console] Console input failed: " + exception.getMessage());
        }
        server.execute(server::halt);
    }

    private static void runCommand(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher, String line) {
        ServerPlayer player = null;
        String command = line;
        if (line.startsWith("<") && line.indexOf('>') > 0) {
            String name = line.substring(1, line.indexOf('>'));
            command = line.substring(line.indexOf('>') + 1).trim();
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                if (online.getName().getString().equals(name)) {
                    player = online;
                }
            }
            if (player == null) {
                System.out.println("[to console] No online player is named " + name + ".");
                return;
            }
        }
        CommandSourceStack source = new CommandSourceStack(server, player);
        String error;
        try {
            if (!command.startsWith("/")) {
                throw new CommandSyntaxException("Commands start with /: " + command);
            }
            dispatcher.execute(command.substring(1), source);
            return;
        } catch (CommandSyntaxException exception) {
            error = exception.getMessage();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            error = "An unexpected error occurred trying to execute that command: " + exception;
        }
        String message = error;
        source.sendSuccess(() -> Component.literal(message), false);
    }
}
