// Example host, a stand-in for the Fabric launcher and Minecraft's dedicated server: not the game.
// It does the host's part for ATLAS and no more: entrypoints, events, ticks and console commands.
package com.qualevel.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * Loads the entrypoints that fabric.mod.json names, fires command registration, then runs a
 * dedicated server of about 20 ticks a second with one player travelling east one block a tick.
 * Each line of standard input is a console command; "stop" or the end of input stops the server.
 * The arguments are the ids of other mods to report as loaded.
 */
public final class ExampleHost {

    private static final long TICK_NANOS = 50_000_000L;

    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final class_3222 player = new class_3222(UUID.randomUUID(), "Traveller");
    private int ticks;

    private ExampleHost() {
        server.method_3760().method_14571().add(player);
    }

    /** Loads the mod as Fabric does (preLaunch, then main) and registers its commands. */
    public static ExampleHost start(String... loadedMods) throws IOException, ReflectiveOperationException {
        FabricLoader.getInstance().addLoadedMods(loadedMods);
        String modJson;
        try (InputStream in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Object entrypoint : entrypoints(modJson, "preLaunch")) {
            ((PreLaunchEntrypoint) entrypoint).onPreLaunch();
        }
        for (Object entrypoint : entrypoints(modJson, "main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        ExampleHost host = new ExampleHost();
        CommandRegistrationCallback.EVENT.invoker().register(host.dispatcher, new class_7157(),
                class_2170.class_5364.field_25420);
        return host;
    }

    private static List<Object> entrypoints(String modJson, String key) throws ReflectiveOperationException {
        List<Object> created = new ArrayList<>();
        Matcher list = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(modJson);
        if (list.find()) {
            Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (name.find()) {
                created.add(Class.forName(name.group(1)).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }

    /** One server tick: the player moves on, then END_SERVER_TICK fires and the tick is timed. */
    public void tick() {
        long start = System.nanoTime();
        ticks++;
        player.method_5814(ticks, 64.0, 0.0);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        server.recordTickTime(System.nanoTime() - start);
    }

    /** Runs a command as a source of the given permission level and returns what it printed. */
    public List<String> execute(String command, int permissionLevel) {
        List<String> output = new ArrayList<>();
        try {
            dispatcher.execute(command, new class_2168(permissionLevel, output::add));
        } catch (CommandSyntaxException e) {
            output.add(e.getMessage());
        }
        return output;
    }

    /** Fires SERVER_STOPPING. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = start(args);
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            console.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (String line; (line = console.poll()) != null; ) {
                if (line.equals("stop")) {
                    host.stop();
                    System.exit(0);
                }
                if (!line.isEmpty()) {
                    host.execute(line, 4).forEach(System.out::println);
                }
            }
            host.tick();
            nextTick += TICK_NANOS;
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
    }
}
