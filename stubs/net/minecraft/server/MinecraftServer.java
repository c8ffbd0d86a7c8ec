// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): the game is not rebuilt here.
// It keeps the online players and a server thread that runs queued tasks and then the end-of-tick
// event, 20 times a second, until it is halted.
package net.minecraft.server;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running = true;

    public MinecraftServer(List<ServerPlayer> players) {
        this.playerList = new PlayerList(players);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /**
     * Runs the ticks on the calling thread, which becomes the server thread, until halt().
     */
    public void runServer() {
        serverThread = Thread.currentThread();
        long nextTick = System.nanoTime();
        while (running) {
            Runnable task;
            while (running && (task = tasks.poll()) != null) {
                task.run();
            }
            if (!running) {
                break;
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            nextTick += TICK_NANOS;
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
    }

    public void halt() {
        running = false;
    }
}
