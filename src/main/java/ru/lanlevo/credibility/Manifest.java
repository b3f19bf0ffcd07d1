/*
 * Declares the app's own C2D_MESSAGE permission name as a string constant.
 */
package ru.lanlevo.credibility;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "ru.lanlevo.credibility.permission.C2D_MESSAGE";
    }
}
