// Stand-in for Fabric's ModInitializer (net.fabricmc.api): the `main` entrypoint type.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
