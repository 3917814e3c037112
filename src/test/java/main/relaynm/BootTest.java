/*
 * Checks the one-time boot: Game.boot writes the default relay.toml and registers the commands and
 * the payload type in both directions, and running the initializers again keeps the same
 * bootstrap. The second test joins a player and follows the HELLO the client sends, plus the
 * per-connection runtime state that lasts until disconnect.
 */
package main.relaynm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.payload.RelayOpcodes;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.v1218.RelayNm1218;
import main.relaynm.v1218.RelayNm1218Client;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

class BootTest {
    @Test
    void serverBootWritesConfigRegistersCommandsAndPayloadTypeOnce() {
        Game.boot();
        // The file captured right after launch is exactly what RelayConfigLoader writes for a
        // missing file, because boot deletes the config directory before launching.
        assertEquals("schema_version = 3\nmode = \"vanilla_safe\"\n", Game.configAtBoot);
        // Joining with the boot text itself shows that the written file loads and that status runs
        // at permission level 0.
        Game.join(Game.configAtBoot);
        assertEquals("RelayNM status", Game.run("relay status", 0).get(0));
        // The mod registered the payload type both ways, so a second registration fails.
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playC2S().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC));

        final RelayNmCommon.RelayBootstrap before = RelayNmCommon.bootstrap();
        new RelayNm1218().onInitialize();
        new RelayNm1218Client().onInitializeClient();
        // The later initializer calls reuse the existing bootstrap instead of building a second
        // one, which keeps the payload types registered once.
        assertSame(before, RelayNmCommon.bootstrap());
    }

    @Test
    void clientBootSendsHelloOnJoinAndDropsItsStateOnDisconnect() {
        Game.join("mode = \"vanilla_safe\"\n");
        final var hello = Game.relayPayloads(Game.serverConnection()).get(0);
        assertEquals(RelayOpcodes.HELLO, hello.opcode());
        assertEquals("1.21.8 - 1.21.11", hello.bodyAsUtf8());
        final var connection = Game.clientConnection();
        // State is looked up by the client's connection object, and existingStateFor gives null
        // once disconnect has removed it.
        assertNotNull(RelayNmCommon.bootstrap().runtime().existingStateFor(connection));
        Game.client().disconnect();
        assertNull(RelayNmCommon.bootstrap().runtime().existingStateFor(connection));
    }
}
