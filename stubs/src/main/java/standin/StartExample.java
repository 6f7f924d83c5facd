// Stand-in of the Paper API and server for this project, not the real one.
package standin;

import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Does the server's part for one run of the plug-in: a server in the current folder with an
 * overworld named "world", the plug-in from the jar or classes folder named by the argument, and
 * one new player who joins, dies, waits a second on the death screen, respawns and quits.
 */
public final class StartExample {
    private StartExample() {
    }

    public static void main(final String[] args) throws InterruptedException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        final Server server = new Server(Path.of(""));
        server.createWorld("world", World.Environment.NORMAL);
        server.loadPlugin(Path.of(args[0]));
        final Player player = server.join("Alex");
        System.out.println("Alex joined at " + player.getLocation());
        player.kill();
        Thread.sleep(1000L);
        player.respawn();
        System.out.println("Alex respawned at " + player.getLocation());
        player.quit();
        server.stop();
    }
}
