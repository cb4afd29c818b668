package com.melritia.remoteextension;

import static org.junit.Assert.assertEquals;

import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remoteextension.proto.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Computer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** Job 5: each player control reaches the computer, which acts and answers. */
    @Test
    public void controlsReachTheComputer() throws Exception {
        Rig.start();
        Computer computer = new Computer("alice");
        Rig.pair(computer, "Desk");

        ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
        Rig.await(() -> Rig.playerState().m_playerState == PlayerState.PlayerStatePlaying);
        assertEquals(Remote.RPlayerStatus.RPlayerPlaying.getNumber(), computer.state().getStatus());
    }
}
