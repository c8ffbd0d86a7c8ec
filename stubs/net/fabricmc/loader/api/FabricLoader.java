// Stand-in for the Fabric loader (net.fabricmc.loader.api), which is not rebuilt here. The game
// folder is `run`, or the folder that the system property fabric.gameDir names; entrypoints are
// read from every fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.gameDir", "run")).resolve("config");
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> mods = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject all = mod.getAsJsonObject("entrypoints");
                JsonArray classes = all == null ? null : all.getAsJsonArray(key);
                if (classes == null) {
                    continue;
                }
                for (JsonElement name : classes) {
                    // Only string entries are read here. Fabric also accepts object entries that
                    // give an adapter and a value, and getAsString fails on those in this stub.
                    Class<?> entrypoint = Class.forName(name.getAsString());
                    entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                }
            }
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create the " + key + " entrypoints", exception);
        }
        return entrypoints;
    }
}
