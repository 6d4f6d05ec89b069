package nl.gartelix.eventapp.Model;

import java.util.ArrayList;

/**
 * Programma met bijbehorende dag.
 */
public class DayProgram {

    /**
     * Dagnaam.
     */
    public String name;

    /**
     * Programma van die dag.
     */
    public ArrayList<Program> programs;
}
