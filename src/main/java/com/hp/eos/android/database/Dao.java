package com.hp.eos.android.database;

/** Marker interface for database access objects. */
public interface Dao {

}
