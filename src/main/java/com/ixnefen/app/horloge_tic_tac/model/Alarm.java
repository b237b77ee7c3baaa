/*
 * Plain data holder for one alarm: the constructor sets every field, and only the active value can
 * be changed afterwards.
 */
package com.ixnefen.app.horloge_tic_tac.model;

public class Alarm {

    int active;
    int heure;
    int[] repete;
    String motif;
    long id;

    /**
     * The int id is widened into the long field.
     */
    public Alarm(int id, int active, int heure, int[] repete, String motif) {
        this.id = id;
        this.active = active;
        this.heure = heure;
        this.repete = repete;
        this.motif = motif;
    }

    public int getActive() {
        return active;
    }

    public int getHeure() {
        return heure;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it reach this object.
     */
    public int[] getRepete() {
        return repete;
    }

    public String getMotif() {
        return motif;
    }

    public long getId() {
        return id;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
