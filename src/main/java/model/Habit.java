/*
 * Holds one habit as parsed from the stored JSON and only exposes it through getters, with nothing
 * here setting or checking a value, so a key missing from the JSON leaves that field null or 0.
 */
package model;

import java.util.List;

/**
 * One habit as the app's Flutter screen stores it in the JSON list under "habits"; Gson fills the
 * fields by name.
 */
public final class Habit {

    private String id;
    private String name;
    private String goal;
    // -1 marks a day off.
    private int totalSessions;
    private int sessionsDoneToday;
    // Entries "<epoch millis>:<state>", oldest first.
    private List<String> chain;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGoal() {
        return goal;
    }

    public int getTotalSessions() {
        return totalSessions;
    }

    public int getSessionsDoneToday() {
        return sessionsDoneToday;
    }

    /**
     * Returns the field itself rather than a copy, so changes a caller makes reach this habit;
     * null when the JSON has no chain.
     */
    public List<String> getChain() {
        return chain;
    }
}
