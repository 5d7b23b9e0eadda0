import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What kills leave in a wave: the kill-award bonuses and the clouds of the debris. */
public class WaveEffectsTest {
    @Test
    public void sixGhostKillsGiveOneAwardAndDebrisLeavesCloudsWhereItLies() throws Exception {
        Emulator.newGame();
        // Six ghosts killed at once and no zombie: MEGA GHOST (+900) alone, not MULTI GHOST too.
        Emulator.onEventThread(new Runnable() {
            public void run() {
                int score = GameCanvas.score;
                GameCanvas.zombieKills = 0;
                GameCanvas.ghostKills = 6;
                GameCanvas.achievementPending = true;
                Emulator.paint();
                assertEquals(score + 900, GameCanvas.score);
            }
        });
        // A debris particle in the last of the 150 slots expires into three clouds at its place.
        Emulator.onEventThread(new Runnable() {
            public void run() {
                ParticleSystem.clearParticles();
                ParticleSystem.clearPopups();
                // The 149 fillers take slots 0 to 148, so the next emit gets slot 149, the last of
                // 150.
                for (int i = 0; i < 149; i++) {
                    ParticleSystem.emit(10, 10, 10, 0, 0, 0, 0, 1, 0, 0);
                }
                // This particle differs from the fillers only in its place and last argument, so
                // clouds at x 50 can only come from it.
                assertEquals(149, ParticleSystem.emit(50, 60, 60, 0, 0, 0, 0, 1, 0, 1));
                // Eleven updates, ticks 0 to 10, are run for the particle to expire.
                for (int tick = 0; tick <= 10; tick++) {
                    ParticleSystem.update();
                }
                int[] popupXs = (int[]) Emulator.field(ParticleSystem.class, "curPopupXs");
                int clouds = 0;
                for (int i = 0; i < popupXs.length; i++) {
                    if (popupXs[i] == 50) {
                        clouds++;
                    }
                }
                assertEquals(3, clouds);
            }
        });
    }
}
