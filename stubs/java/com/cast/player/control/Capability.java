// Stand-in for the cast player-control library (not served): the priority a player control reports.
package com.cast.player.control;

public class Capability {
    public enum Priority { HIGH }
}
