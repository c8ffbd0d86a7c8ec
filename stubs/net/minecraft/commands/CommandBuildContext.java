// Stand-in for Minecraft's CommandBuildContext (net.minecraft.commands): only the type handed to
// the command registration callback.
package net.minecraft.commands;

public class CommandBuildContext {
}
