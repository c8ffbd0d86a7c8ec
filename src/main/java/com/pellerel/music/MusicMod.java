/*
 * Registers a server-side "/music" command tree with Brigadier and routes each subcommand to one
 * shared MusicService instance. That instance also gets every end-of-tick event and a shutdown
 * call when the server stops. Each handler calls the service and sends its reply text to the
 * sender. It then announces the action to other listeners, leaving out the sender by UUID. Calls
 * that finish later on other threads report back through Consumer callbacks, which post onto the
 * server thread before sending chat.
 */
package com.pellerel.music;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MusicMod implements ModInitializer {
	public static final String MOD_ID = "music";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Single service instance shared by every command handler, the tick hook and the shutdown
	 * hook, so queue, targets, volume and playback state are common to all of them.
	 */
	private static final MusicService MUSIC = MusicService.getInstance();

	@Override
	public void onInitialize() {
		// Both get() results are discarded, so these calls run MusicConfig and MusicPlaylists
		// before any command or tick handler is registered and before their paths are logged
		// below.
		MusicConfig.get();
		MusicPlaylists.get();

		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommands(dispatcher));
		// The service is ticked at the end of every server tick, after the tick's other work.
		ServerTickEvents.END_SERVER_TICK.register(MUSIC::onServerTick);
		// Shutdown is tied to SERVER_STOPPING, so the service is told to stop while the server is
		// still running.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> MUSIC.shutdown());
		LOGGER.info("Music mod initialized with config {}", MusicConfig.path());
		LOGGER.info("Music playlists initialized with config {}", MusicPlaylists.path());
	}

	/**
	 * Builds the whole tree in one register call. Arguments read with greedyString take the rest
	 * of the input, so they always come last on their branch. Index arguments have a minimum of 1,
	 * so the service gets 1-based positions. Volume is limited to 1-100 by the argument type. The
	 * bare "/music" and "/music help" both open page "1". The help page is a single word, so names
	 * such as "queue" work as well as numbers. Forward and backward share seekRelative; backward
	 * passes a negated count.
	 */
	private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("music")
				.executes(context -> help(context, "1"))
				.then(Commands.literal("help")
						.executes(context -> help(context, "1"))
						.then(Commands.argument("page", StringArgumentType.word())
								.executes(context -> help(context, StringArgumentType.getString(context, "page")))))
				.then(Commands.literal("now").executes(MusicMod::now))
				.then(Commands.literal("leave").executes(MusicMod::leave))
				.then(Commands.literal("join").executes(MusicMod::join))
				.then(Commands.literal("queue")
						.then(Commands.literal("list").executes(MusicMod::queueList))
						.then(Commands.literal("add")
								.then(Commands.argument("url", StringArgumentType.greedyString())
										.executes(context -> queueAdd(context, StringArgumentType.getString(context, "url")))))
						.then(Commands.literal("remove")
								.then(Commands.argument("index", IntegerArgumentType.integer(1))
										.executes(context -> queueRemove(context, IntegerArgumentType.getInteger(context, "index")))))
						.then(Commands.literal("clear").executes(MusicMod::queueClear)))
				.then(Commands.literal("play")
						.then(Commands.argument("url", StringArgumentType.greedyString())
								.executes(context -> play(context, StringArgumentType.getString(context, "url")))))
				.then(Commands.literal("playlist")
						.then(Commands.literal("list").executes(MusicMod::playlistList))
						.then(Commands.literal("create")
								.then(Commands.argument("name", StringArgumentType.word())
										.executes(context -> playlistCreate(context, StringArgumentType.getString(context, "name")))))
						.then(Commands.literal("delete")
								.then(Commands.argument("name", StringArgumentType.word())
										.executes(context -> playlistDelete(context, StringArgumentType.getString(context, "name")))))
						.then(Commands.literal("show")
								.then(Commands.argument("name", StringArgumentType.word())
										.executes(context -> playlistShow(context, StringArgumentType.getString(context, "name")))))
						.then(Commands.literal("add")
								.then(Commands.argument("name", StringArgumentType.word())
										.then(Commands.argument("url", StringArgumentType.greedyString())
												.executes(context -> playlistAdd(context,
														StringArgumentType.getString(context, "name"),
														StringArgumentType.getString(context, "url"))))))
						.then(Commands.literal("remove")
								.then(Commands.argument("name", StringArgumentType.word())
										.then(Commands.argument("index", IntegerArgumentType.integer(1))
												.executes(context -> playlistRemove(context,
														StringArgumentType.getString(context, "name"),
														IntegerArgumentType.getInteger(context, "index"))))))
						.then(Commands.literal("play")
								.then(Commands.argument("name", StringArgumentType.word())
										.executes(context -> playlistPlay(context, StringArgumentType.getString(context, "name")))))
						.then(Commands.literal("queue")
								.then(Commands.argument("name", StringArgumentType.word())
										.executes(context -> playlistQueue(context, StringArgumentType.getString(context, "name"))))))
				.then(Commands.literal("target")
						.then(Commands.literal("all").executes(MusicMod::targetAll))
						.then(Commands.literal("only")
								.then(Commands.argument("players", EntityArgument.players())
										.executes(context -> targetOnly(context, EntityArgument.getPlayers(context, "players")))))
						.then(Commands.literal("add")
								.then(Commands.argument("players", EntityArgument.players())
										.executes(context -> targetAdd(context, EntityArgument.getPlayers(context, "players")))))
						.then(Commands.literal("remove")
								.then(Commands.argument("players", EntityArgument.players())
										.executes(context -> targetRemove(context, EntityArgument.getPlayers(context, "players")))))
						.then(Commands.literal("show").executes(MusicMod::targetShow)))
				.then(Commands.literal("exclude")
						.then(Commands.literal("add")
								.then(Commands.argument("players", EntityArgument.players())
										.executes(context -> excludeAdd(context, EntityArgument.getPlayers(context, "players")))))
						.then(Commands.literal("remove")
								.then(Commands.argument("players", EntityArgument.players())
										.executes(context -> excludeRemove(context, EntityArgument.getPlayers(context, "players")))))
						.then(Commands.literal("clear").executes(MusicMod::excludeClear)))
				.then(Commands.literal("skip").executes(MusicMod::skip))
				.then(Commands.literal("forward")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(1))
								.executes(context -> seekRelative(context, IntegerArgumentType.getInteger(context, "seconds")))))
				.then(Commands.literal("backward")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(1))
								.executes(context -> seekRelative(context, -IntegerArgumentType.getInteger(context, "seconds")))))
				.then(Commands.literal("stop").executes(context -> stop(context, false)))
				.then(Commands.literal("pause").executes(MusicMod::pause))
				.then(Commands.literal("resume").executes(MusicMod::resume))
				.then(Commands.literal("repeat")
						.then(Commands.literal("off").executes(context -> repeat(context, "off")))
						.then(Commands.literal("one").executes(context -> repeat(context, "one")))
						.then(Commands.literal("queue").executes(context -> repeat(context, "queue"))))
				.then(Commands.literal("shuffle")
						.then(Commands.literal("on").executes(context -> shuffle(context, true)))
						.then(Commands.literal("off").executes(context -> shuffle(context, false))))
				.then(Commands.literal("volume")
						.then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
								.executes(context -> setVolume(context, IntegerArgumentType.getInteger(context, "level"))))));
	}

	/**
	 * Volume, if given, is set on the service before playNow is called. The broadcast goes out
	 * right away and does not wait for the load result, which arrives later through
	 * playbackFeedback.
	 */
	private static int play(CommandContext<CommandSourceStack> context, String url) {
		var server = context.getSource().getServer();
		PlayInput input = parsePlayInput(url);
		if (input.volume != null) {
			MUSIC.setVolume(input.volume);
		}
		MUSIC.playNow(server, input.url, context.getSource().getPlayer(), playbackFeedback(context));
		String volumeText = input.volume == null ? "" : " at volume " + input.volume;
		broadcastAction(context, "[Music] " + actor(context) + " started playback" + volumeText + ": " + input.url);
		return 1;
	}

	// Splits an optional trailing volume (1-100) off the URL; otherwise the whole input is the URL.
	private static PlayInput parsePlayInput(String input) {
		// Worked cases. "u 50" splits into url "u" and volume 50. "u 150" is out of range and "u
		// abc" throws NumberFormatException; both keep the whole text "u 150" or "u abc" as the
		// URL. A single token with no space has lastIndexOf -1, so it returns at the first check.
		String trimmed = input.trim();
		int split = trimmed.lastIndexOf(' ');
		if (split <= 0 || split + 1 >= trimmed.length()) {
			return new PlayInput(trimmed, null);
		}
		String url = trimmed.substring(0, split).trim();
		String possibleVolume = trimmed.substring(split + 1).trim();
		if (url.isEmpty()) {
			return new PlayInput(trimmed, null);
		}
		try {
			int volume = Integer.parseInt(possibleVolume);
			if (volume >= 1 && volume <= 100) {
				return new PlayInput(url, volume);
			}
		} catch (NumberFormatException ignored) {
			return new PlayInput(trimmed, null);
		}
		return new PlayInput(trimmed, null);
	}

	/**
	 * Result of parsePlayInput; a null volume means no trailing volume was recognised and the
	 * current global volume is left alone.
	 */
	private static final class PlayInput {
		private final String url;
		private final Integer volume;

		private PlayInput(String url, Integer volume) {
			this.url = url;
			this.volume = volume;
		}
	}

	/**
	 * The track is queued through the service with plain feedback, so outcome messages go only to
	 * the sender. The broadcast here is sent before that outcome is known.
	 */
	private static int queueAdd(CommandContext<CommandSourceStack> context, String url) {
		MUSIC.queueTrack(context.getSource().getServer(), url, context.getSource().getPlayer(), feedback(context));
		broadcastAction(context, "[Music] " + actor(context) + " queued a track.");
		return 1;
	}

	private static int queueList(CommandContext<CommandSourceStack> context) {
		sendLines(context, MUSIC.describeQueue());
		return 1;
	}

	/**
	 * The removal result goes to the sender, but the broadcast is sent whatever the message says,
	 * including when the index is beyond the queue.
	 */
	private static int queueRemove(CommandContext<CommandSourceStack> context, int index) {
		String message = MUSIC.removeQueuedTrack(index);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " removed queue item #" + index + ".");
		return 1;
	}

	private static int queueClear(CommandContext<CommandSourceStack> context) {
		String message = MUSIC.clearQueue();
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " cleared the queue.");
		return 1;
	}

	/**
	 * The broadcast is sent before skip is called. Any "now playing" or failure text from the next
	 * track arrives later through playbackFeedback, which also rebroadcasts it.
	 */
	private static int skip(CommandContext<CommandSourceStack> context) {
		broadcastAction(context, "[Music] " + actor(context) + " skipped the current track.");
		MUSIC.skip(context.getSource().getServer(), playbackFeedback(context));
		return 1;
	}

	/**
	 * Positive seconds seek forward and negative seconds seek backward. For example, -15 gives
	 * "seeked backward 15 second(s)".
	 */
	private static int seekRelative(CommandContext<CommandSourceStack> context, int seconds) {
		String message = MUSIC.seekRelativeSeconds(seconds);
		send(context, message);
		// The broadcast depends on the service's reply containing "Seeked", so rewording that
		// reply in seekRelativeSeconds would silently stop this announcement.
		if (message.contains("Seeked")) {
			String direction = seconds >= 0 ? "forward" : "backward";
			broadcastAction(context, "[Music] " + actor(context) + " seeked " + direction + " " + Math.abs(seconds) + " second(s).");
		}
		return 1;
	}

	private static int playlistList(CommandContext<CommandSourceStack> context) {
		sendLines(context, MUSIC.listPlaylists());
		return 1;
	}

	private static int playlistCreate(CommandContext<CommandSourceStack> context, String name) {
		String message = MUSIC.createPlaylist(name);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " created playlist " + name + ".");
		return 1;
	}

	private static int playlistDelete(CommandContext<CommandSourceStack> context, String name) {
		String message = MUSIC.deletePlaylist(name);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " deleted playlist " + name + ".");
		return 1;
	}

	private static int playlistShow(CommandContext<CommandSourceStack> context, String name) {
		sendLines(context, MUSIC.showPlaylist(name));
		return 1;
	}

	/**
	 * Adding to a playlist reports through plain feedback, so load results reach only the sender;
	 * the broadcast is sent right away.
	 */
	private static int playlistAdd(CommandContext<CommandSourceStack> context, String name, String url) {
		MUSIC.addToPlaylist(context.getSource().getServer(), name, url, context.getSource().getPlayer(), feedback(context));
		broadcastAction(context, "[Music] " + actor(context) + " added music to playlist " + name + ".");
		return 1;
	}

	private static int playlistRemove(CommandContext<CommandSourceStack> context, String name, int index) {
		String message = MUSIC.removeFromPlaylist(name, index);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " removed item #" + index + " from playlist " + name + ".");
		return 1;
	}

	/**
	 * Uses playbackFeedback rather than feedback, so playback start or failure messages are also
	 * rebroadcast to other listeners.
	 */
	private static int playlistPlay(CommandContext<CommandSourceStack> context, String name) {
		MUSIC.playPlaylist(context.getSource().getServer(), name, playbackFeedback(context));
		broadcastAction(context, "[Music] " + actor(context) + " started playlist " + name + ".");
		return 1;
	}

	/**
	 * Queueing a playlist takes no server argument and reports through plain feedback only.
	 */
	private static int playlistQueue(CommandContext<CommandSourceStack> context, String name) {
		MUSIC.queuePlaylist(name, feedback(context));
		broadcastAction(context, "[Music] " + actor(context) + " queued playlist " + name + ".");
		return 1;
	}

	private static int targetAll(CommandContext<CommandSourceStack> context) {
		String message = MUSIC.targetAll();
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " changed music targets to all players.");
		return 1;
	}

	/**
	 * players comes from an EntityArgument selector, so it holds every player the selector matched
	 * when the command ran.
	 */
	private static int targetOnly(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players) {
		String message = MUSIC.targetOnly(players);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " changed music targets.");
		return 1;
	}

	private static int targetAdd(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players) {
		String message = MUSIC.addTargets(players);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " added music target players.");
		return 1;
	}

	private static int targetRemove(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players) {
		String message = MUSIC.removeTargets(players);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " removed music target players.");
		return 1;
	}

	private static int targetShow(CommandContext<CommandSourceStack> context) {
		sendLines(context, MUSIC.describeTargets());
		return 1;
	}

	private static int excludeAdd(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players) {
		String message = MUSIC.addExclusions(players);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " excluded players from music.");
		return 1;
	}

	private static int excludeRemove(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players) {
		String message = MUSIC.removeExclusions(players);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " removed music exclusions.");
		return 1;
	}

	private static int excludeClear(CommandContext<CommandSourceStack> context) {
		String message = MUSIC.clearExclusions();
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " cleared music exclusions.");
		return 1;
	}

	private static int repeat(CommandContext<CommandSourceStack> context, String mode) {
		String message = MUSIC.setRepeat(mode);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " set repeat to " + mode + ".");
		return 1;
	}

	private static int shuffle(CommandContext<CommandSourceStack> context, boolean enabled) {
		String message = MUSIC.setShuffle(enabled);
		send(context, message);
		broadcastAction(context, "[Music] " + actor(context) + " turned shuffle " + (enabled ? "on" : "off") + ".");
		return 1;
	}

	/**
	 * Every caller in this tree passes silent as false. With true, the sender reply is skipped but
	 * a successful stop is still broadcast.
	 */
	private static int stop(CommandContext<CommandSourceStack> context, boolean silent) {
		boolean stopped = MUSIC.stop();
		if (!silent) {
			send(context, stopped ? "[Music] Stopped playback." : "[Music] Nothing is playing.");
		}
		if (stopped) {
			broadcastAction(context, "[Music] " + actor(context) + " stopped playback.");
		}
		return 1;
	}

	/**
	 * Pause and resume announce only when the service reports the state actually changed;
	 * otherwise only the sender sees the reply.
	 */
	private static int pause(CommandContext<CommandSourceStack> context) {
		boolean paused = MUSIC.pause();
		send(context, paused ? "[Music] Paused playback." : "[Music] Nothing is playing.");
		if (paused) {
			broadcastAction(context, "[Music] " + actor(context) + " paused playback.");
		}
		return 1;
	}

	private static int resume(CommandContext<CommandSourceStack> context) {
		boolean resumed = MUSIC.resume();
		send(context, resumed ? "[Music] Resumed playback." : "[Music] Nothing is paused.");
		if (resumed) {
			broadcastAction(context, "[Music] " + actor(context) + " resumed playback.");
		}
		return 1;
	}

	/**
	 * The argument type already limits level to 1-100, so no range check is needed before the
	 * service call.
	 */
	private static int setVolume(CommandContext<CommandSourceStack> context, int level) {
		MUSIC.setVolume(level);
		send(context, "[Music] Global volume set to " + level + ".");
		broadcastAction(context, "[Music] " + actor(context) + " set global music volume to " + level + ".");
		return 1;
	}

	/**
	 * Leaving and joining act on the sender, so a source with no player, such as the console, gets
	 * an error reply and result 0.
	 */
	private static int leave(CommandContext<CommandSourceStack> context) {
		var player = context.getSource().getPlayer();
		if (player == null) {
			send(context, "[Music] Only players can leave or join the music stream.");
			return 0;
		}
		// Here the broadcast is sent before MUSIC.leave, while in join it is sent after
		// MUSIC.join.
		broadcastAction(context, "[Music] " + player.getName().getString() + " left the music stream.");
		send(context, MUSIC.leave(player));
		return 1;
	}

	private static int join(CommandContext<CommandSourceStack> context) {
		var player = context.getSource().getPlayer();
		if (player == null) {
			send(context, "[Music] Only players can leave or join the music stream.");
			return 0;
		}
		send(context, MUSIC.join(player));
		broadcastAction(context, "[Music] " + player.getName().getString() + " joined the music stream.");
		return 1;
	}

	private static int now(CommandContext<CommandSourceStack> context) {
		send(context, MUSIC.describeNowPlaying());
		return 1;
	}

	private static int help(CommandContext<CommandSourceStack> context, String page) {
		sendLines(context, helpLines(page));
		return 1;
	}

	/**
	 * The page is lowercased, so "Queue" and "queue" match the same case; each page has a number
	 * and a name alias. Anything else, including "6", falls to the default line.
	 */
	private static List<String> helpLines(String page) {
		return switch (page.toLowerCase()) {
			case "1", "play" -> List.of(
					"[Music] Help 1/5 - Playback",
					"/music now, /music queue list",
					"/music leave | join - opt out/in yourself",
					"/music play <url> [volume], stop, pause, resume, skip",
					"/music forward <seconds>, backward <seconds>",
					"/music volume <1-100> sets global volume"
			);
			case "2", "queue" -> List.of(
					"[Music] Help 2/5 - Queue",
					"/music queue list",
					"/music queue add <url> imports YouTube playlist links",
					"/music queue remove <index>",
					"/music queue clear"
			);
			case "3", "playlist" -> List.of(
					"[Music] Help 3/5 - Playlists",
					"/music playlist list/create/delete/show <name>",
					"/music playlist add <name> <url> imports YouTube playlist links",
					"/music playlist remove <name> <index>",
					"/music playlist play <name>, queue <name>"
			);
			case "4", "target" -> List.of(
					"[Music] Help 4/5 - Targets",
					"/music target all | show",
					"/music target only/add/remove <players>",
					"/music exclude add/remove <players>",
					"/music exclude clear"
			);
			case "5", "volume" -> List.of(
					"[Music] Help 5/5 - Volume",
					"/music volume <1-100> changes global stream volume",
					"/music play <url> [volume] starts with volume 1-100",
					"Personal volume: use Simple Voice Chat's Music slider",
					"Personal opt-out: /music leave",
					"Listen again: /music join"
			);
			default -> List.of("[Music] Unknown help page. Use /music help 1, queue, playlist, target, or volume.");
		};
	}

	/**
	 * Name used in broadcasts; sources that are not players are shown as "server".
	 */
	private static String actor(CommandContext<CommandSourceStack> context) {
		var player = context.getSource().getPlayer();
		return player == null ? "server" : player.getName().getString();
	}

	/**
	 * Wraps each message in server.execute so callbacks fired from worker threads send chat on the
	 * server thread. The captured context keeps replies going to the original sender.
	 */
	private static Consumer<String> feedback(CommandContext<CommandSourceStack> context) {
		MinecraftServer server = context.getSource().getServer();
		return message -> server.execute(() -> send(context, message));
	}

	/**
	 * Same thread hand-off as feedback. In addition, messages matching one of four phrases,
	 * compared in lowercase, are also sent to the other listeners, so everyone learns of track
	 * starts and load failures. Other messages go only to the sender.
	 */
	private static Consumer<String> playbackFeedback(CommandContext<CommandSourceStack> context) {
		MinecraftServer server = context.getSource().getServer();
		return message -> server.execute(() -> {
			send(context, message);
			String lower = message.toLowerCase();
			if (lower.contains("now playing")
					|| lower.contains("playback failed")
					|| lower.contains("could not load")
					|| lower.contains("produced no audio frames")) {
				// actorUuid is read inside the posted task, when the message is delivered, and
				// leaves out the sender, who already got the message through send above.
				MUSIC.broadcastToListenersExcept(server, actorUuid(context), message);
			}
		});
	}

	/**
	 * Used for action announcements; the sender is left out by UUID because they get their own
	 * direct reply from the handler.
	 */
	private static void broadcastAction(CommandContext<CommandSourceStack> context, String message) {
		MUSIC.broadcastToListenersExcept(context.getSource().getServer(), actorUuid(context), message);
	}

	/**
	 * Returns null for sources that are not players, and that null is passed unchanged to
	 * broadcastToListenersExcept.
	 */
	private static UUID actorUuid(CommandContext<CommandSourceStack> context) {
		var player = context.getSource().getPlayer();
		return player == null ? null : player.getUUID();
	}

	private static void send(CommandContext<CommandSourceStack> context, String message) {
		// Passing false to sendSuccess stops the reply from also being sent to other operators, so
		// only the sender sees it.
		context.getSource().sendSuccess(() -> Component.literal(message), false);
	}

	/**
	 * Each line is sent as its own chat message, in list order.
	 */
	private static void sendLines(CommandContext<CommandSourceStack> context, List<String> lines) {
		for (String line : lines) {
			send(context, line);
		}
	}

}
