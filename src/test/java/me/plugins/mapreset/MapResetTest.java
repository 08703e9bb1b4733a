/*
 * Runs the plugin end to end: each test gets a fresh data directory and a Server whose constructor
 * reads plugin.yml, builds the plugin and enables it, so maps are loaded and the once-a-second
 * check is scheduled before a test starts. Lines sent through run reach Server.handle, which
 * either runs a command as the op admin or changes a block and fires the matching event. ticks
 * advances the scheduler so that countdowns and resets spread over ticks can progress. heard
 * checks a player's messages and then clears them, so each check sees only what arrived since the
 * previous one.
 */
package me.plugins.mapreset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.plugins.mapreset.managers.MapManager;
import me.plugins.mapreset.models.BlockPos;
import me.plugins.mapreset.models.MapRegion;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the plugin as the stand-in server loads it. */
class MapResetTest {

    /**
     * A 10 by 11 by 10 box with no interval given; the tests expect it to announce every 30m and
     * to restart at 1800 seconds.
     */
    private static final String CREATE = "/mapreset create arena 0 60 0 9 70 9";

    File dir;
    Server server;
    MapManager manager;

    /** Under target/: an asynchronous save may still write when a test ends. */
    @BeforeEach
    void start() throws Exception {
        dir = Files.createTempDirectory(Path.of("target"), "server").toFile();
        server = new Server(dir);
        // Taken after the constructor has enabled the plugin; a test that builds another Server
        // must fetch it again, because the old manager belongs to the earlier plugin instance.
        manager = ((MapReset) server.plugin).getMapManager();
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
    }

    /**
     * Each pass is one scheduler tick; MapReset schedules its check with a 20-tick delay and
     * period, so 20 ticks separate countdown checks.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.getScheduler().tick();
        }
    }

    /**
     * The value is saved to config.yml because the reload command re-reads that file, so a value
     * set only in memory would be lost; the reload also replies to the admin, which is why later
     * heard calls expect reloaded.
     */
    private void configure(String path, Object value) throws Exception {
        server.plugin.getConfig().set(path, value);
        server.plugin.getConfig().save(new File(server.plugin.getDataFolder(), "config.yml"));
        run("/mapreset reload");
    }

    /**
     * The block on the diagonal where z equals x: at(3, 64) is 3,64,3.
     */
    private Block at(int x, int y) {
        return server.world.getBlockAt(x, y, x);
    }

    private String saved() throws Exception {
        return Files.readString(new File(server.plugin.getDataFolder(), "maps.yml").toPath());
    }

    /**
     * The count must match exactly and each message must contain its fragment in order; since the
     * list is then cleared, a call with no fragments asserts that nothing new arrived.
     */
    private void heard(Player player, String... fragments) {
        assertEquals(fragments.length, player.received().size(), player.received().toString());
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(player.received().get(i).contains(fragments[i]), player.received().get(i));
        }
        player.received().clear();
    }

    @Test
    void startLoadsMapsAndShutdownSavesThem() throws Exception {
        // The entry x=stone has a key that BlockPos.deserialize rejects, and far names world
        // nether, while the server's only world is named world.
        Files.writeString(new File(server.plugin.getDataFolder(), "maps.yml").toPath(), """
                maps:
                  arena: {world: world, min: [0, 60, 0], max: [9, 70, 9], pending: ['1,64,1=minecraft:stone', 'x=stone']}
                  lobby: {world: world, min: [0, 0, 0], max: [1, 1, 1], running: false, remaining: 42}
                  far: {world: nether, min: [0, 0, 0], max: [1, 1, 1]}
                """);
        server = new Server(dir);
        manager = ((MapReset) server.plugin).getMapManager();
        // far is expected to be missing here yet kept in the save checked below, with world:
        // nether.
        assertEquals(List.of("arena", "lobby"), manager.getMaps().stream().map(MapRegion::getName).toList());
        // Lookup ignores case, and only the readable pending entry counts.
        assertEquals(1, manager.getMap("ARENA").getTrackedCount());
        assertTrue(manager.getMap("arena").isRunning() && !manager.getMap("lobby").isRunning());
        // Disabling runs onDisable, which saves maps.yml for the checks below.
        server.plugin.setEnabled(false);
        assertTrue(saved().contains("- 1,64,1=minecraft:stone") && saved().contains("remaining: 42")
                && saved().contains("running: false") && saved().contains("world: nether"), saved());
    }

    @Test
    void commandsManageMapsAndRefuseBadInput() throws Exception {
        // Places get no reply, so every other line gets exactly one, in order. The place at 2,64,2
        // comes while arena is stopped, and list reports 1 edit, so it is not recorded. The last
        // create asks for 10000 by 256 by 10000 blocks, which is 25600000000, beyond an int.
        run(CREATE + " 5m", "place 1 64 1 stone", "/mapreset stop arena", "place 2 64 2 stone", "/mapreset list",
                "/mapreset bake arena", "/mapreset start arena", "/mapreset delete arena", "/mapreset list",
                CREATE, CREATE, "/mapreset create b 0 x 0 1 1 1", "/mapreset create b 0 0 0 1 1 1 soon",
                "/mapreset create b 0 0 0 9999 255 9999", "/mapreset reset b", "/mapreset");
        // stop keeps the rounded-up seconds, so 299990 ms left gives 300, shown as 5m.
        heard(server.admin, "every 5m", "stopped", "5m left, 1 edits", "1 changes", "started", "deleted", "No maps",
                "every 30m", "already exists", "x is not", "soon is not", "25600000000", "no map b", "create");
        // A non-op: Player.hasPermission returns op, so dispatchCommand refuses before the
        // executor runs.
        Player guest = server.join(server.world, 0, 64, 0, false);
        server.dispatchCommand(guest, "mapreset list");
        heard(guest, "no permission");
    }

    @Test
    void tracksTheFirstStateOfEachEnabledCategory() throws Exception {
        // Re-placing 1,64,1 keeps its first state, air; 50,64,50 lies outside the box, and the
        // break is not recorded while player-break tracking is off.
        run(CREATE, "place 1 64 1 stone", "place 1 64 1 dirt", "place 50 64 50 stone", "break 2 64 2");
        MapRegion arena = manager.getMap("arena");
        assertEquals("{BlockPos[x=1, y=64, z=1]=minecraft:air}", arena.getPending().toString());
        // Only set in memory; the configure call below saves them together with the limit in one
        // reload.
        for (String key : List.of("player-break", "buckets", "explosions", "fire", "liquid-flow", "physics", "entity-change")) {
            server.plugin.getConfig().set("track." + key, true);
        }
        configure("max-tracked-blocks", 1000);
        // The replaced state at 3,64,3 is stone, so stone is expected as that position's original.
        BlockState stone = new BlockState(at(3, 64), Bukkit.createBlockData("stone"));
        for (Event event : List.of(new BlockMultiPlaceEvent(at(2, 64), List.of(new BlockState(at(2, 64), stone.getBlockData()), stone)),
                new BlockBreakEvent(at(4, 64)), new PlayerBucketEmptyEvent(at(5, 64)), new EntityExplodeEvent(List.of(at(6, 64))),
                new BlockBurnEvent(at(7, 64)), new BlockFromToEvent(at(8, 64)), new EntityChangeBlockEvent(at(9, 64)),
                new BlockPistonExtendEvent(List.of(at(1, 65)), BlockFace.UP))) {
            server.getPluginManager().callEvent(event);
        }
        // The earlier 1,64,1 plus the positions the eight events touch make 11.
        assertEquals(11, arena.getTrackedCount());
        assertEquals("minecraft:stone", arena.getPending().get(new BlockPos(3, 64, 3)));
        // The 1100 places cover each block of the box once: i = 123 gives x 3, y 61, z 2. With the
        // limit at 1000, 100 positions stay unrecorded.
        for (int i = 0; i < 1100; i++) {
            run("place " + i % 10 + " " + (60 + i / 100) + " " + i / 10 % 10 + " glass");
        }
        assertEquals(1000, arena.getTrackedCount());
        // A single limit warning, although 100 positions went past the limit.
        heard(server.admin, "created", "reloaded", "max-tracked-blocks");
    }

    @Test
    void resetRestoresOverTicksAndTellsWhoShouldHear() throws Exception {
        // One block per tick lets the checks see a reset half done.
        configure("blocks-per-tick", 1);
        Player inside = server.join(server.world, 5, 64, 5, false);
        Player outside = server.join(server.world, 50, 64, 50, false);
        // In another world, so only the server scope reaches this player.
        Player elsewhere = server.join(new World("nether"), 5, 64, 5, false);
        run(CREATE, "/mapreset reset arena", "place 1 64 1 stone", "place 2 64 2 oak_stairs[facing=north]");
        // Three entries are now pending, yet the finished reset is expected to report 2 blocks.
        manager.getMap("arena").track(new BlockPos(4, 64, 4), "minecraft:unobtainium");
        run("break 5 64 5", "break 50 64 50", "/mapreset reset arena", "/mapreset reset arena");
        // One tick writes one block, in recording order, so 1,64,1 goes first and the stairs at
        // 2,64,2 still stand.
        ticks(1);
        assertEquals("minecraft:oak_stairs[facing=north]", at(2, 64).getBlockData().getAsString());
        ticks(2);
        assertTrue(at(1, 64).getType().isAir() && at(2, 64).getType().isAir());
        // Only the item dropped outside the box is left; the one dropped at 5,64,5 is expected
        // gone.
        assertEquals(List.of(50), server.world.getEntitiesByClass(Item.class).stream().map(i -> i.getLocation().getBlockX()).toList());
        heard(server.admin, "reloaded", "created", "Nothing to reset", "Resetting", "already resetting", "reset: 2 blocks");
        heard(inside, "arena has been reset");
        heard(outside);
        // Scope world reaches outside but not elsewhere; scope server reaches both, hence two
        // messages for outside and one for elsewhere.
        for (String scope : List.of("world", "server")) {
            configure("announce.scope", scope);
            run("place 1 64 1 stone", "/mapreset reset arena");
            ticks(2);
        }
        heard(outside, "has been reset", "has been reset");
        heard(elsewhere, "has been reset");
        configure("track.player-break", true);
        for (boolean restore : new boolean[] {false, true}) {
            configure("restore-broken-blocks", restore);
            // Set without an event, so only the break below records stone as the original state.
            at(1, 64).setBlockData(Bukkit.createBlockData("stone"), false);
            run("break 1 64 1", "/mapreset reset arena");
            ticks(2);
            // restore-broken-blocks decides whether a broken block comes back: air when false,
            // stone when true.
            assertEquals(restore, !at(1, 64).getType().isAir());
        }
    }

    @Test
    void countdownWarnsOnceResetsWhenDueAndRestartsAfresh() throws Exception {
        configure("announce.warn-seconds", List.of(5));
        run(CREATE, "place 1 64 1 stone");
        MapRegion arena = manager.getMap("arena");
        arena.setRemainingSeconds(5);
        arena.start(true);
        // Two checks run, yet the warning for 5 is expected once, since markWarned admits each
        // value only until the timer restarts.
        ticks(40);
        heard(server.admin, "reloaded", "created", "arena resets in 5s");
        arena.stop();
        assertEquals(5, arena.getSecondsRemaining());
        arena.setRemainingSeconds(0);
        // A resumed 0 is due at once; 21 ticks cover at least one 20-tick check.
        arena.start(true);
        ticks(21);
        assertTrue(at(1, 64).getType().isAir());
        heard(server.admin, "arena has been reset");
        // Both hold only after restartTimer: warned is empty again and a full 1800-second interval
        // runs.
        assertTrue(arena.markWarned(5) && arena.getSecondsRemaining() == 1800);
        // contains compares world names first, so a nether block within the coordinates is
        // outside.
        assertFalse(arena.contains(new World("nether").getBlockAt(5, 65, 5)));
    }

    @Test
    void shutdownDuringResetKeepsUnwrittenBlocks() throws Exception {
        configure("blocks-per-tick", 1);
        run(CREATE, "place 1 64 1 stone", "place 2 64 2 stone", "place 3 64 3 stone", "/mapreset reset arena");
        ticks(1);
        Thread.sleep(500);
        // onDisable aborts the reset before saving: 1,64,1 is already written and is not saved,
        // while the two unwritten entries are kept.
        server.plugin.setEnabled(false);
        assertEquals(2, manager.getMap("arena").getTrackedCount());
        assertTrue(saved().contains("2,64,2=minecraft:air") && saved().contains("3,64,3=") && !saved().contains("1,64,1"));
    }
}
