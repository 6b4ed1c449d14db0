/*
 * Pins down PlayerInfo's range rules with JUnit 4: level is clamped to the rank table, head values
 * outside the accepted range become 0, and the runaway rate is a percentage string.
 */
package com.game.chess;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PlayerInfo;

public class PlayerInfoTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // rankNames lives in MainChess, whose statics need the MIDP host.
        Phone.start();
    }

    @Test
    public void levelIsClampedToTheRankTable() {
        PlayerInfo p = new PlayerInfo();
        p.setLevel(0);
        assertEquals(MainChess.rankNames[0], p.getLevelName());
        p.setLevel(19);
        // Level 19 is past the top, so the name stays at index 17, the last one this test relies
        // on.
        assertEquals(MainChess.rankNames[17], p.getLevelName());
        p.setLevel(5);
        // Level 5 reads index 4, so a level maps to the rank at one less than its number.
        assertEquals(MainChess.rankNames[4], p.getLevelName());
    }

    @Test
    public void headOutsideOneToSevenBecomesZero() {
        PlayerInfo p = new PlayerInfo();
        p.setHead(7);
        assertEquals(7, p.head);
        p.setHead(8);
        assertEquals(0, p.head);
        p.setHead(-1);
        assertEquals(0, p.head);
    }

    @Test
    public void runawayRateIsRunawaysOverGames() {
        PlayerInfo p = new PlayerInfo();
        // With no games played the rate is 0% and no division by zero occurs.
        assertEquals("0%", p.getRunawayRate());
        p.numPlayed = 8;
        p.numRunaways = 3;
        // 3 of 8 is 37.5 percent, and the expected 37% shows the fraction is truncated, not
        // rounded.
        assertEquals("37%", p.getRunawayRate());
    }
}
